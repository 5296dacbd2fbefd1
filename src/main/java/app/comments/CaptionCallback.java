package app.comments;

import android.content.Context;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import api.ApiRequest;

import org.json.JSONObject;

/**
 * Applies a caption edit to the page after the server confirms it.
 */
class CaptionCallback implements ApiRequest.ResultCallback {

    final String value;
    final PageFragment fragment;

    CaptionCallback(PageFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override public void onSuccess(int responseCode, JSONObject result) {
        // Only 200 writes locally; other success codes show a thanks and leave the page unchanged.
        if (responseCode == 200) {
            fragment.adapter.page.instagram = value;
            // An empty string is stored as null, so "no caption" has one form. A null value would
            // throw here.
            if (fragment.adapter.page.instagram.equals("")) {
                fragment.adapter.page.instagram = null;
            }
            fragment.adapter.page.save();
            final Context context = fragment.getHostContext();
            // The page is already saved, so a missing host only skips the refresh.
            if (context == null) return;
            ((BottomNavigationActivity) context).refreshOnUiThread();
        } else {
            TorteTor.showMessageDialog(fragment.getHostContext(),
                "ThanksForContribution");
        }
    }

    @Override public void onError(String message,
        int responseCode, JSONObject result)
    {
        // 405 asks for email verification; other errors show a generic message.
        if (responseCode == 405) {
            TorteTor.showTitledDialog(fragment.getHostContext(),
                "VerifyEmailNagTitle",
                "EmailVerificationError");
        } else {
            TorteTor.showMessageDialog(fragment.getHostContext(),
                "ThereWasAnError");
        }
    }

}
