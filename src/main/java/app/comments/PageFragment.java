/*
 * Shows one page (a profile, a business or a locality) as a single RecyclerView list, and lets the
 * viewer follow, block, flag, share to, edit and moderate it. PageAdapter turns the loaded Page
 * and three paged id lists (the page's own posts, posts others wrote about a business, and
 * locations) into RowItem rows in buildItems, and bindItem fills each row by its view type and
 * section name. Loading runs loadById or loadByGoogleId, then loadPage, then the list loaders;
 * each loader fetches a page of ids and then batch-fetches whatever the cache lacks, and every
 * step ends in postRebuild so rows are recomputed on the main thread. Text edits go through input
 * dialogs whose save methods check the text, post it and pass the result to a callback object.
 * Image edits run through a chain of activity result launchers that exist only after onCreateView
 * has registered them. Native ads are requested once enough rows have arrived and are spliced into
 * the id lists as "AD:" entries.
 */
package app.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import api.ApiRequest;

import app.resources.R;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.AdView;
import com.tortetor.community.AddTourActivity;
import com.tortetor.community.ClaimBusinessActivity;
import com.tortetor.community.FeatureView;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.PostView;
import com.tortetor.community.SearchFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.media.PhotoEditActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.ColorUtils;
import com.tortetor.utils.TorteTor;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import androidx.appcompat.content.res.AppCompatResources;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.gms.ads.nativead.NativeAdOptions;

import session.SessionManager;

public class PageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Handed to every bound PostView; results come back through onMediaPostResultStatic to
     * onCommentsResult. All seven launchers stay null until onCreateView registers them, so
     * nothing may launch one before the view has been created.
     */
    ActivityResultLauncher postMediaLauncher;
    /**
     * Launched by shareExperience and sharePost; its results reach onPostResult through
     * onCommentsResultStatic.
     */
    ActivityResultLauncher shareLauncher;
    /**
     * The add-tour screen's result only causes a rebuild, whatever its result code.
     */
    ActivityResultLauncher addTourLauncher;
    /**
     * Avatar chain, step one: the gallery pick, whose result goes to onAvatarPicked and from there
     * to avatarEditLauncher.
     */
    ActivityResultLauncher avatarPickLauncher;
    /**
     * Avatar chain, step two: the photo editor, whose result onAvatarEdited caches and uploads.
     */
    ActivityResultLauncher avatarEditLauncher;
    /**
     * Banner chain, step one: the gallery pick, whose result goes to onBannerPicked and from there
     * to bannerEditLauncher.
     */
    ActivityResultLauncher bannerPickLauncher;
    /**
     * Banner chain, step two: the photo editor, whose result onBannerEdited uploads.
     */
    ActivityResultLauncher bannerEditLauncher;

    /**
     * Pull-to-refresh calls onRefresh, which resets the adapter; loadPage and reset stop the
     * spinner once a load ends.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Created only when null in onCreateView and kept when the view is rebuilt, so the loaded
     * page, id lists and cursors outlive the view and onCreateView can restore the scroll position
     * instead of reloading.
     */
    PageAdapter adapter;
    /**
     * Kept as a field so onSaveInstanceState can save its scroll state under LIST_STATE and
     * onCreateView can restore it.
     */
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Id the page was opened with. After a network fetch loadPage overwrites it with the server's
     * page id, which matters when the page was opened by an external id. subscribe, showMoreSheet,
     * showEditSheet and flagPage read the cached Page by this value.
     */
    public String pageId = null;
    /**
     * Set only by openPage; tells onCreateView to load through loadByGoogleId rather than
     * loadById.
     */
    private boolean openedFromLink = false;
    /**
     * Built in onCreateView; the list loaders call loadAd on it when adCounter passes its
     * threshold, and guard against it still being null.
     */
    private AdLoader adLoader = null;
    /**
     * While false a business page lists only its first two posts; showMorePosts sets it on the
     * first tap and pages further on later taps.
     */
    boolean expandAllPosts = false;

    /**
     * Hides the keyboard when the dialog goes away, undoing the ALWAYS_VISIBLE soft input mode
     * showBlurbDialog sets before show. Every field dialog in this class pairs its show method
     * with a dismiss helper of this exact form.
     */
    private static void blurbDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reached from the edit sheet's more button, which showEditSheet shows only to privileged
     * users on an owned page that is not their own.
     */
    private void onMoreClick(View view) {
        showMoreSheet();
    }

    /**
     * Rules shared by all social link savers: more than 250 characters shows TooLong, an empty
     * field skips the URL check so saving it clears the link, and any other text must parse as a
     * URL and convert to a URI. For example text with no scheme, such as a bare host name, makes
     * new URL throw, so InvalidURL is shown and no request is sent.
     */
    private void saveFacebook(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        // Only non-empty text is checked; an empty string goes to the server as the url.
        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        // If put throws, the method just returns and nothing is sent.
        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        // The dialog is closed without waiting for the reply; SubtitleCallback receives this
        // fragment and the entered url, so whatever it does with the page runs once the server
        // answers.
        TorteTor.post("/page/" + adapter.page.pageId + "/facebook", data, null, getContext(), new SubtitleCallback(this, url));
        di.dismiss();
    }

    /**
     * Yes handler of confirmRelinquish: deletes the page's owner and hands the reply to
     * ResetCallback.
     */
    private void relinquishPage(DialogInterface dialog, int which) {
        TorteTor.delete("/page/" + adapter.page.pageId + "/owner", null, getContext(), new ResetCallback(this));
    }

    private static void cancelFacebookDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissOwnerSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    private static void facebookDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Maps the tapped add-socials button to its editor dialog by view id and then closes the
     * sheet; an unmatched id only closes it.
     */
    private void onChangeSheetClick(BottomSheetDialog sheet, View v) {

        if (v.getId() == R.id.facebookButton) {
            showFacebookDialog();
        }
        else if (v.getId() == R.id.tiktokButton) {
            showTiktokDialog();
        }
        else if (v.getId() == R.id.instagramButton) {
            showInstagramDialog();
        }
        else if (v.getId() == R.id.twitterButton) {
            showTwitterDialog();
        }
        else if (v.getId() == R.id.youtubeButton) {
            showYoutubeDialog();
        }
        else if (v.getId() == R.id.websiteButton) {
            showWebsiteDialog();
        }
        else if (v.getId() == R.id.phoneButton) {
            showPhoneDialog();
        }

        sheet.dismiss();
    }

    /**
     * Registered in onCreateView as the shareLauncher result handler; forwards share-screen
     * results to onPostResult.
     */
    public static void onCommentsResultStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onPostResult(result);
    }

    /**
     * Same length and URL rules as saveFacebook, posting to the instagram path with
     * CaptionCallback.
     */
    private void saveInstagram(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/instagram", data, null, getContext(), new CaptionCallback(this, url));
        di.dismiss();
    }

    /**
     * Starts the login screen from the given activity; reached only through postStartLogin.
     */
    private void startLogin(Activity a) {
        a.startActivity(new Intent(getContext(), LoginActivity.class));
    }

    private static void cancelInstagramDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Used as the after-alert action in toggleSaved; runOnUiThread runs the start at once when
     * already on the main thread and otherwise queues it there.
     */
    private void postStartLogin(Activity a) {
        a.runOnUiThread(() -> this.startLogin(a));
    }

    private static void instagramDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Accepts names of 4 to 50 characters: "abc" has length 3, meets the length <= 3 test and
     * shows TooShort, while "abcd" passes. Unlike the link savers, an empty field is rejected
     * rather than clearing the value.
     */
    private void saveName(EditText field, DialogInterface di, int which) {

        String name = field.getText().toString();

        if (name.length() > 50) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (name.length() <= 3) {
            TorteTor.showAlert(getContext(), "TooShort");
            return;
        }

        // The request carries only the new name; SecondaryNameCallback receives it together with
        // this fragment.
        JSONObject data = new JSONObject();

        try {
            data.put("name", name);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/name", data, null, getContext(), new SecondaryNameCallback(this, name));
        di.dismiss();
    }

    private static void cancelNameDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void nameDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Only an upper bound of 1000 characters is checked; empty text is sent as it is.
     * AliasCallback receives the text after the reply.
     */
    private void saveOverview(EditText field, DialogInterface di, int which) {

        String text = field.getText().toString();

        if (text.length() > 1000) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("overview", text);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/overview", data, null, getContext(), new AliasCallback(this, text));
        di.dismiss();
    }

    private static void cancelOverviewDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void overviewDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Accepts at most 15 characters; non-empty input must match Patterns.PHONE as a whole, and an
     * empty field is sent so the number can be cleared. The reply goes to DescriptionCallback with
     * the number.
     */
    private void savePhone(EditText field, DialogInterface di, int which) {

        String number = field.getText().toString();

        if (number.length() > 15) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        // matches() needs the whole string to fit the pattern, so digits followed by trailing
        // words are rejected with InvalidData.
        if (number.length() > 0 && !Patterns.PHONE.matcher(number).matches()) {
            TorteTor.showAlert(getContext(), "InvalidData");
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("phone", number);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/phone", data, null, getContext(), new DescriptionCallback(this, number));
        di.dismiss();
    }

    private static void cancelPhoneDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void phoneDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Same length and URL rules as saveFacebook, posting to the tiktok path with FooterCallback.
     */
    private void saveTiktok(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/tiktok", data, null, getContext(), new FooterCallback(this, url));
        di.dismiss();
    }

    /**
     * Registered in onCreateView as the bannerEditLauncher result handler; forwards the editor's
     * result to onBannerEdited.
     */
    public static void onBannerEditedStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onBannerEdited(result);
    }

    private static void cancelTiktokDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void tiktokDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Same length and URL rules as saveFacebook, posting to the twitter path with HintCallback.
     */
    private void saveTwitter(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/twitter", data, null, getContext(), new HintCallback(this, url));
        di.dismiss();
    }

    private static void cancelTwitterDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void twitterDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Same length and URL rules as saveFacebook, posting to the website path with NoteCallback.
     * The website is also what claimBusiness requires before it will open.
     */
    private void saveWebsite(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/website", data, null, getContext(), new NoteCallback(this, url));
        di.dismiss();
    }

    private static void cancelWebsiteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Registered in onCreateView as the addTourLauncher result handler; forwards to
     * onAddTourResult.
     */
    public static void onAddTourResultStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onAddTourResult(result);
    }

    private static void websiteDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Same length and URL rules as saveFacebook, posting to the youtube path with LabelCallback.
     */
    private void saveYoutube(EditText field, DialogInterface di, int which) {

        String url = field.getText().toString();

        if (url.length() > 250) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        if (url.length() > 0) {
            try {
                new URL(url).toURI();
            } catch (Exception ex) {
                TorteTor.showAlert(getContext(), "InvalidURL");
                return;
            }
        }

        JSONObject data = new JSONObject();

        try {
            data.put("url", url);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/youtube", data, null, getContext(), new LabelCallback(this, url));
        di.dismiss();
    }

    private static void cancelYoutubeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void youtubeDialogDismiss(Dialog dialog, DialogInterface di) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private static void dismissDetailsSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * Turns the tapped reason button into the reason key that flagPage puts into the flag path;
     * any id not listed becomes "other". flagPage pops this fragment, and the sheet is dismissed
     * after it returns.
     */
    private void onFlagReasonClick(BottomSheetDialog sheet, View v) {

        if (v.getId() == R.id.nudityButton) {
            flagPage("nudity");
        }
        else if (v.getId() == R.id.illegalActivitiesButton) {
            flagPage("illegalActivities");
        }
        else if (v.getId() == R.id.violenceButton) {
            flagPage("violence");
        }
        else if (v.getId() == R.id.harassmentButton) {
            flagPage("harassment");
        }
        else if (v.getId() == R.id.suicideButton) {
            flagPage("suicideOrSelfHarm");
        }
        else if (v.getId() == R.id.racismButton) {
            flagPage("racism");
        }
        else if (v.getId() == R.id.spamButton) {
            flagPage("spam");
        }
        else if (v.getId() == R.id.copyrightButton) {
            flagPage("copyright");
        }
        else {
            flagPage("other");
        }

        sheet.dismiss();
    }

    /**
     * Action of the thanks alert that follows a non-privileged flag: offers to block the page
     * unless it is already blocked; blockUserAction then asks for its own confirmation.
     */
    private void onFeedbackThanks(Page page) {

        if (!page.blocked) {
            blockUserAction();
        }
    }

    private void startLoginSession(Activity a) {
        a.startActivity(new Intent(getContext(), LoginActivity.class));
    }

    /**
     * Used as the after-alert action in toggleFollow; queues the login start on the main thread.
     */
    private void postLoginSession(Activity a) {
        a.runOnUiThread(() -> this.startLoginSession(a));
    }

    private static void dismissAddSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * After-alert action of openLink when the user is not logged in.
     */
    private void openLoginFlow() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Closes the app picker first, then opens the duration sheet for the chosen app key; subscribe
     * later sends that key as the app query parameter.
     */
    private void onDetailsClick(BottomSheetDialog sheet, View v) {

        sheet.dismiss();

        if (v.getId() == R.id.bundleButton) {
            showSubscribeSheet("bundle");
        }
        else if (v.getId() == R.id.originalButton) {
            showSubscribeSheet("original");
        }
        else if (v.getId() == R.id.slsButton) {
            showSubscribeSheet("sls");
        }
        else if (v.getId() == R.id.voxButton) {
            showSubscribeSheet("vox");
        }
        else if (v.getId() == R.id.seerButton) {
            showSubscribeSheet("seer");
        }
    }

    /**
     * Called by the AdLoader built in onCreateView. When the fragment has no context or its
     * activity is destroyed, the ad is destroyed here because nothing would ever display it;
     * otherwise the adapter stores it and places it in a list.
     */
    private void onAdLoaded(NativeAd nativeAd) {

        if (getContext() != null && !((Activity) getContext()).isDestroyed()) {
            adapter.onAdLoaded(nativeAd);
            return;
        }

        nativeAd.destroy();
    }

    private static void dismissMoreSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * Handles results from post screens opened by PostView through postMediaLauncher. needsRefresh
     * triggers a rebuild, and that read sits in a try because missing extras throw;
     * openCommentsForPost opens CommentsFragment for that post with the input focused.
     */
    private void onCommentsResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {

            Intent data = result.getData();

            try {
                if (data.getExtras().getBoolean("needsRefresh")) {
                    adapter.postRebuild();
                }
            } catch (Exception ex) {
            }

            String postId = data.getExtras().getString("openCommentsForPost");

            if (postId != null) {
                CommentsFragment fragment = new CommentsFragment();
                fragment.setPostId(postId);
                fragment.focusInputOnCreate = true;
                ((BottomNavigationActivity) getContext()).showFragment(fragment, true, "", true);
            }
        }
    }

    /**
     * Months sent per button: 1, 3, 6, 12, and 120 for the ten-year option; an id that matches
     * none sends nothing. The sheet closes before the request.
     */
    private void onSubscribeClick(BottomSheetDialog sheet, String app, View v) {

        sheet.dismiss();

        if (v.getId() == R.id.oneMonthButton) {
            subscribe(app, 1);
        }
        else if (v.getId() == R.id.threeMonthsButton) {
            subscribe(app, 3);
        }
        else if (v.getId() == R.id.sixMonthsButton) {
            subscribe(app, 6);
        }
        else if (v.getId() == R.id.oneYearButton) {
            subscribe(app, 12);
        }
        else if (v.getId() == R.id.tenYearsButton) {
            subscribe(app, 120);
        }
    }

    /**
     * Rebuilds whatever the result code; tour rows come from page.tours, so a new tour shows only
     * once the page object holds it.
     */
    private void onAddTourResult(ActivityResult result) {
        adapter.postRebuild();
    }

    private static void dismissModerationSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * On success the new post id goes to the head of postIds, so it shows first without reloading;
     * a missing or empty id is skipped. The rebuild runs on every result, cancel included.
     */
    private void onPostResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            String postId = result.getData().getExtras().getString("post_id");

            if (postId != null && !postId.equals("")) {
                adapter.postIds.add(0, postId);
            }
        }

        adapter.postRebuild();
    }

    /**
     * Moderation action from showMoreSheet: posts a ban of the owner's account with 100000 as the
     * last path segment and lets QuietSuccessCallback handle the reply.
     */
    private void banAccount(Page page, View v) {
        TorteTor.post("/account/" + page.owner + "/ban/100000", null, null, getContext(), new QuietSuccessCallback(this));
    }

    /**
     * Avatar chain, step two: the picked image's content URI goes to startAvatarEdit; a cancelled
     * pick does nothing.
     */
    private void onAvatarPicked(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            startAvatarEdit(result.getData().getData());
        }
    }

    /**
     * Lifts the account ban through a DELETE on the same path minus the number; the reply goes to
     * QuietSuccessAltCallback.
     */
    private void unbanAccount(Page page, View v) {
        TorteTor.delete("/account/" + page.owner + "/ban", null, getContext(), new QuietSuccessAltCallback(this));
    }

    /**
     * Avatar chain, last step. The edited file is decoded and stored in the image cache under the
     * avatar's load key, and the page is marked hasAvatar and saved before the upload, so the next
     * bind shows the new picture at once. If decoding, caching or saving throws, the method
     * returns and nothing is uploaded.
     */
    private void onAvatarEdited(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {

            String filePath = result.getData().getExtras().getString("file_path");

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                TorteTor.getInstance().imageCache.putBitmap("/page/" + adapter.page.pageId + "/avatar", bitmap);

                adapter.page.hasAvatar = true;

                adapter.page.save();

            } catch (Exception e) {
                return;
            }

            // The edited file is the single attachment, sent with empty params; RefreshCallback
            // handles the reply.
            String[] files = {filePath};
            JSONObject params = new JSONObject();

            TorteTor.post("/page/" + adapter.page.pageId + "/avatar", params, files, getContext(), new RefreshCallback(this));
        }
    }

    /**
     * Admin-only action from showMoreSheet: posts a ban of the page itself;
     * QuietSuccessOtherCallback handles the reply.
     */
    private void banPage(Page page, View v) {
        TorteTor.post("/page/" + page.pageId + "/ban", null, null, getContext(), new QuietSuccessOtherCallback(this));
    }

    /**
     * Banner chain, last step. Unlike the avatar step, nothing is cached or saved here: the
     * decoded bitmap goes to BannerUploadCallback along with the upload request.
     */
    private void onBannerEdited(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {

            String filePath = result.getData().getExtras().getString("file_path");
            Bitmap bitmap;

            try {
                bitmap = BitmapFactory.decodeFile(filePath);
            } catch (Exception e) {
                return;
            }

            String[] files = {filePath};
            JSONObject params = new JSONObject();

            TorteTor.post("/page/" + adapter.page.pageId + "/banner", params, files, getContext(), new BannerUploadCallback(this, bitmap));
        }
    }

    /**
     * Admin-only action from showMoreSheet: deletes the page ban; SuccessNoticeCallback handles
     * the reply.
     */
    private void unbanPage(Page page, View v) {
        TorteTor.delete("/page/" + page.pageId + "/ban", null, getContext(), new SuccessNoticeCallback(this));
    }

    /**
     * Banner chain, step two: the picked URI goes to startBannerEdit; a cancelled pick does
     * nothing.
     */
    private void onBannerPicked(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            startBannerEdit(result.getData().getData());
        }
    }

    /**
     * Registered in onCreateView as the postMediaLauncher result handler; forwards to
     * onCommentsResult.
     */
    public static void onMediaPostResultStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onCommentsResult(result);
    }

    private void loginFlowNow() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * After-alert action of openSearch for logged-out users.
     */
    private void loginFromSearch() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    public static void onBannerPickedStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onBannerPicked(result);
    }

    /**
     * After-alert action of blockUserAction; getActivity must still be non-null when the alert
     * completes.
     */
    private void postLoginFlow() {
        getActivity().runOnUiThread(() -> this.loginFlowNow());
    }

    private void loginFlowFromMain() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(intent);
    }

    /**
     * Yes handler of the block confirmation in blockUserAction: posts the block, and
     * FlagEnableCallback receives the reply.
     */
    private void blockUser(DialogInterface dialog, int which) {
        TorteTor.post("/page/" + adapter.page.pageId + "/block", null, null, getContext(), new FlagEnableCallback(this));
    }

    /**
     * After-alert action of showEditSheet for logged-out users.
     */
    private void postLoginFlowMain() {
        getActivity().runOnUiThread(() -> this.loginFlowFromMain());
    }

    private static void dismissPageMenu(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    private static void dismissEditProfileSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * A public page is made private by posting the private flag and a private page made public by
     * deleting it; FlagSetCallback and FlagClearCallback handle the replies, and the sheet closes
     * straight away without waiting.
     */
    private void togglePrivacy(BottomSheetDialog sheet, View v) {

        if (!adapter.page.isPrivate) {
            TorteTor.post("/page/" + adapter.page.pageId + "/private", null, null, getContext(), new FlagSetCallback(this));
        }
        else {
            TorteTor.delete("/page/" + adapter.page.pageId + "/private", null, getContext(), new FlagClearCallback(this));
        }

        sheet.dismiss();
    }

    /**
     * Edit mode makes bindItem show the pencil buttons and buildItems add the editing rows; reset,
     * which pull-to-refresh calls, is the shown way back out.
     */
    private void enterEditMode(BottomSheetDialog sheet, View v) {
        PageAdapter adapter = this.adapter;
        adapter.editMode = true;
        adapter.postRebuild();
        sheet.dismiss();
    }

    /**
     * A failure to start the viewer, for example no app able to open the link, is swallowed; the
     * sheet closes either way.
     */
    private void openPrivacyPolicy(BottomSheetDialog sheet, View v) {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/privacy")));
        } catch (Exception e) {
        }

        sheet.dismiss();
    }

    /**
     * The claim button is shown only for business pages without an owner; claimBusiness still
     * checks for a website.
     */
    private void onClaimClick(BottomSheetDialog sheet, View v) {
        claimBusiness();
        sheet.dismiss();
    }

    private void openLoginIntent() {
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    /**
     * The sheet closes right after the confirmation dialog is shown; the dialog stays up on its
     * own.
     */
    private void onRelinquishClick(BottomSheetDialog sheet, View v) {
        confirmRelinquish();
        sheet.dismiss();
    }

    /**
     * After-alert action of shareExperience for logged-out users.
     */
    private void postLoginIntent() {
        getActivity().runOnUiThread(() -> this.openLoginIntent());
    }

    /**
     * The block button is shown only for other users' profiles and only to non-privileged viewers;
     * blockUserAction decides between block and unblock.
     */
    private void onBlockClick(BottomSheetDialog sheet, View v) {
        blockUserAction();
        sheet.dismiss();
    }

    /**
     * Registered in onCreateView as the avatarPickLauncher result handler; forwards to
     * onAvatarPicked.
     */
    public static void onAvatarPickedStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onAvatarPicked(result);
    }

    /**
     * Registered in onCreateView as the avatarEditLauncher result handler; forwards to
     * onAvatarEdited.
     */
    public static void onAvatarEditedStatic(PageFragment pageFragment, ActivityResult result) {
        pageFragment.onAvatarEdited(result);
    }

    /**
     * Accepts up to 50 characters and an empty field; the reply goes to TertiaryNameCallback with
     * the blurb.
     */
    private void saveBlurb(EditText field, DialogInterface di, int which) {

        String blurb = field.getText().toString();

        if (blurb.length() > 50) {
            TorteTor.showAlert(getContext(), "TooLong");
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("blurb", blurb);
        } catch (Exception ex) {
            return;
        }

        TorteTor.post("/page/" + adapter.page.pageId + "/blurb", data, null, getContext(), new TertiaryNameCallback(this, blurb));
        di.dismiss();
    }

    /**
     * Flag button of the edit sheet, hidden for the viewer's own page, owned pages and admins.
     */
    private void onFlagClick(View view) {
        showFlagSheet();
    }

    private static void cancelBlurbDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Add button of the edit sheet, shown only to admins on pages with an owner.
     */
    private void onAddClick(View view) {
        showAddSheet();
    }

    /**
     * Banned accounts get an alert; otherwise the tour screen opens with the page id as its
     * location extra, and its result through addTourLauncher only rebuilds the list.
     */
    public void openAddTour() {

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        Intent intent = new Intent(getContext(), AddTourActivity.class);
        intent.putExtra("location", adapter.page.pageId);

        addTourLauncher.launch(intent);
    }

    /**
     * Login is required before the page's blog opens; with no page or no blog nothing happens, and
     * a start that throws is ignored.
     */
    public void openLink() {

        if (getContext() == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> openLoginFlow());
            return;
        }

        if (adapter.page != null && adapter.page.blog != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.page.blog)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reached from the edit sheet's add button. Every app button shares one listener, and
     * onDetailsClick tells them apart by view id.
     */
    public void showAddSheet() {

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.app_picker_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);

        closeButton.setOnClickListener((v) -> dismissAddSheet(dialog, v));

        View.OnClickListener listener = (v) -> onDetailsClick(dialog, v);

        Button button = dialog.findViewById(R.id.bundleButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.originalButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.slsButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.voxButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.seerButton);
        button.setOnClickListener(listener);

        dialog.show();
    }

    /**
     * In edit mode the social icon opens the editor instead of the link; openInstagram,
     * openTiktok, openTwitter, openWebsite and openYoutube follow the same rule.
     */
    public void openFacebook() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showFacebookDialog();
            return;
        }

        openUrl(adapter.page.facebook);
    }

    /**
     * The app key is captured in the listener so onSubscribeClick knows which app the chosen
     * duration applies to.
     */
    public void showSubscribeSheet(String app) {

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.duration_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);

        closeButton.setOnClickListener((v) -> dismissMoreSheet(dialog, v));

        View.OnClickListener listener = (v) -> onSubscribeClick(dialog, app, v);

        Button button = dialog.findViewById(R.id.oneMonthButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.threeMonthsButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.sixMonthsButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.oneYearButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.tenYearsButton);
        button.setOnClickListener(listener);

        dialog.show();
    }

    public void openInstagram() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showInstagramDialog();
            return;
        }

        openUrl(adapter.page.instagram);
    }

    /**
     * Reads the page from the Page cache by pageId rather than from the adapter, and stops if it
     * is missing or has no owner. For example app "vox" and months 3 give the path
     * /account/<owner>/subscription?months=3&app=vox.
     */
    public void subscribe(String app, int months) {

        Page page = Page.fetchPage(pageId);
        if (page == null) return;
        if (page.owner == null) return;

        String uri = "/account/" + page.owner + "/subscription?months=" + months + "&app=" + app;

        TorteTor.post(uri, null, null, getContext(), new ApiRequest.ResultCallback() {

            @Override
            public void onSuccess(int statusCode, JSONObject responseField) {
                // The reply can arrive after the fragment has been detached; the null check skips
                // the alert then.
                if (PageFragment.this.getContext() == null) {
                    return;
                }
                TorteTor.showAlert(PageFragment.this.getContext(), "Success");
            }

            @Override
            public void onError(String errorString, int statusCode, JSONObject responseField) {
                TorteTor.showAlert(PageFragment.this.getContext(), "Error");
            }
        });
    }

    /**
     * The formatted address wins: the page name and address are joined with a comma, URL-encoded
     * and sent as a geo query at 0,0, so the maps app searches for the place. Without an address
     * the raw latitude and longitude are used, and with neither the method returns.
     */
    public void openMaps() {

        Uri gmmIntentUri;

        if (adapter.page.formattedAddress != null) {
            try {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(adapter.page.name + ", " + adapter.page.formattedAddress, "utf-8"));
            } catch (UnsupportedEncodingException ex) {
                return;
            }
        }
        else {
            if (adapter.page.longitude == null || adapter.page.latitude == null) {
                return;
            }
            gmmIntentUri = Uri.parse("geo:" + adapter.page.latitude + "," + adapter.page.longitude);
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // setPackage limits the intent to the Google Maps app instead of letting the user pick any
        // map app.
        mapIntent.setPackage("com.google.android.apps.maps");

        startActivity(mapIntent);
    }

    /**
     * Moderation sheet, reached from the edit sheet's more button. It acts on the page read from
     * the cache by pageId, and shows nothing when that page is missing or has no owner.
     */
    public void showMoreSheet() {

        Page page = Page.fetchPage(pageId);
        if (page == null) {
            return;
        }
        if (page.owner == null) {
            return;
        }

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.more_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener((v) -> dismissModerationSheet(dialog, v));

        // The account ban and unban buttons are wired for everyone who reaches this sheet.
        Button button = dialog.findViewById(R.id.banAccountButton);

        button.setOnClickListener((v) -> banAccount(page, v));

        button = dialog.findViewById(R.id.unbanAccountButton);
        button.setOnClickListener((v) -> unbanAccount(page, v));

        button = dialog.findViewById(R.id.banPageButton);
        Button button2 = dialog.findViewById(R.id.unbanPageButton);

        // The page ban and unban buttons appear only for admins and get listeners only then.
        if (TorteTor.isAdmin()) {
            button.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button.setOnClickListener((v) -> banPage(page, v));
            button2.setOnClickListener((v) -> unbanPage(page, v));
        }
        else {
            button.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }

        dialog.show();
    }

    public void openTiktok() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showTiktokDialog();
            return;
        }

        openUrl(adapter.page.tiktok);
    }

    /**
     * Works as a toggle. A blocked page is unblocked directly with a DELETE; on success the flag
     * is cleared, saved and the adapter reset so the page reloads. An unblocked page gets a
     * non-cancellable confirmation whose Yes runs blockUser.
     */
    public void blockUserAction() {

        if (getActivity() == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> postLoginFlow());
            return;
        }

        if (adapter.page == null) {
            return;
        }

        if (adapter.page.blocked) {

            TorteTor.delete("/page/" + adapter.page.pageId + "/block", null, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    adapter.page.blocked = false;
                    adapter.page.save();
                    adapter.reset();
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    TorteTor.showAlert(PageFragment.this.getContext(), "ThereWasAnError");
                }
            });
        }
        else {
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(TorteTor.localized(TorteTor.getInstance(), "BlockUser"))
                    .setPositiveButton(TorteTor.localized(TorteTor.getInstance(), "Yes"), (di, which) -> { blockUser(di, which); })
                    .setNegativeButton(TorteTor.localized(TorteTor.getInstance(), "No"), null)
                    .create().show();
        }
    }

    public void openTwitter() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showTwitterDialog();
            return;
        }

        openUrl(adapter.page.twitter);
    }

    /**
     * Uses ACTION_VIEW with a tel: URI rather than placing a call directly; a start that throws is
     * ignored. Outside edit mode both the page and its phone must be set.
     */
    public void callPhone() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showPhoneDialog();
            return;
        }

        if (adapter.page != null && this.adapter.page.phone != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("tel:" + this.adapter.page.phone));
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public void openWebsite() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showWebsiteDialog();
            return;
        }

        openUrl(adapter.page.website);
    }

    /**
     * Reached from the privacy row's action button; the toggle text names the state the page would
     * move to, for example ChangeToPublic on a private page.
     */
    public void showPageMenu() {

        if (adapter.page == null) {
            return;
        }

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.page_menu_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener((v) -> dismissPageMenu(dialog, v));

        Button button = dialog.findViewById(R.id.privacyToggleButton);
        button.setText(TorteTor.localized(getContext(), adapter.page.isPrivate ? "ChangeToPublic" : "ChangeToPrivate"));
        button.setOnClickListener((v) -> togglePrivacy(dialog, v));

        button = dialog.findViewById(R.id.privacyPolicyButton);
        button.setOnClickListener((v) -> openPrivacyPolicy(dialog, v));

        dialog.show();
    }

    /**
     * Needs a loaded page and a non-null url; an activity start that throws, for example when
     * nothing can handle the link, is swallowed.
     */
    public void openUrl(String url) {

        if (adapter.page != null && url != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the list, ad loader and launchers on every view creation while the adapter lives on.
     * If the retained adapter already has a page and posts, only the saved scroll position is
     * restored; otherwise the page is loaded by the id set through openPage or setPageIdOnly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.page_layout, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Keeps up to 10 rows that have scrolled off bound, so scrolling back to them does not
        // rebind.
        recyclerView.setItemViewCacheSize(10);

        // Lets the recycle pool hold 10 spare views of type 13, the post row, rather than the
        // default 5.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(13, 10);

        LinearLayoutManager manager = (LinearLayoutManager) (layoutManager = new LinearLayoutManager(getContext()));
        recyclerView.setLayoutManager(manager);

        // Only the first view creation makes an adapter; later ones attach the old adapter with
        // its data.
        if (adapter == null) {
            adapter = new PageAdapter();
        }

        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        // The ad unit id comes from apiClientId; loaded ads go to onAdLoaded and the empty failure
        // handler drops failed loads.
        adLoader = new AdLoader.Builder(getContext(), TorteTor.apiClientId)
                .forNativeAd(nativeAd -> onAdLoaded(nativeAd))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // Each result lambda goes through a static forwarder that calls the instance handler;
        // these launchers are what pickAvatar, pickBanner, openAddTour and the share methods
        // launch.
        postMediaLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onMediaPostResultStatic(this, (ActivityResult) result));

        addTourLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onAddTourResultStatic(this, (ActivityResult) result));

        shareLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onCommentsResultStatic(this, (ActivityResult) result));

        avatarPickLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onAvatarPickedStatic(this, (ActivityResult) result));

        avatarEditLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onAvatarEditedStatic(this, (ActivityResult) result));

        bannerEditLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onBannerEditedStatic(this, (ActivityResult) result));

        bannerPickLauncher = registerForActivityResult(
                new StartActivityForResult(),
                result -> onBannerPickedStatic(this, (ActivityResult) result));

        // Restoring scroll applies only when the retained adapter has both posts and a page; a
        // page with no posts goes to the else branch and loads again.
        if (adapter.postIds.size() != 0 && adapter.page != null) {
            if (savedInstanceState != null) {
                Parcelable listState = savedInstanceState.getParcelable("LIST_STATE");
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                }
            }
        }
        else {
            String pageId = this.pageId;
            if (pageId != null) {
                // openedFromLink means pageId holds an external id, which loadByGoogleId sends to
                // the google lookup path.
                if (openedFromLink) {
                    adapter.loadByGoogleId(pageId);
                }
                else {
                    adapter.loadById(pageId);
                }
            }
        }

        // Attaches the session manager to the host activity each time the view is built.
        SessionManager.Companion.getInstance().attach(requireActivity());

        return rootView;
    }

    /**
     * Claiming requires the page to have a website; without one PageHasNoWebsiteError is shown and
     * nothing opens.
     */
    public void claimBusiness() {

        if (adapter.page.website == null) {
            TorteTor.showAlert(getContext(), "PageHasNoWebsiteError");
            return;
        }

        Intent intent = new Intent(requireContext(), ClaimBusinessActivity.class);
        intent.putExtra("page", adapter.page.pageId);

        requireActivity().startActivity(intent);
    }

    public void openYoutube() {

        PageAdapter adapter = this.adapter;

        if (adapter.editMode) {
            showYoutubeDialog();
            return;
        }

        openUrl(adapter.page.youtube);
    }

    /**
     * Requires login and an unbanned account. For business pages the page id goes as the location
     * extra; the result returns through shareLauncher to onPostResult.
     */
    public void shareExperience() {

        if (getActivity() == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> postLoginIntent());
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        Intent intent = new Intent(getContext(), ShareExperienceActivity.class);

        if (adapter.page.type.equals("business")) {
            intent.putExtra("location", adapter.page.pageId);
        }

        shareLauncher.launch(intent);
    }

    public void openSearch() {

        if (getContext() == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> loginFromSearch());
            return;
        }

        SearchFragment fragment = new SearchFragment();
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, "", true);
    }

    /**
     * Unlike shareExperience this has no login check; business pages send their id and name as
     * alias extras instead of a location.
     */
    public void sharePost() {

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        Intent intent = new Intent(getContext(), ShareExperienceActivity.class);

        if (adapter.page.type.equals("business")) {
            intent.putExtra("aliasId", adapter.page.pageId);
            intent.putExtra("aliasName", adapter.page.name);
        }

        shareLauncher.launch(intent);
    }

    /**
     * Builds the page options sheet, deciding each button's visibility from the viewer's relation
     * to the page: own page, owner, admin, privileged user, or other. Login is required, and the
     * page is read from the cache by pageId.
     */
    public void showEditSheet() {

        if (getActivity() == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> postLoginFlowMain());
            return;
        }

        Page page = Page.fetchPage(pageId);
        if (page == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.edit_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);
        Button actionButton = dialog.findViewById(R.id.actionButton);
        Button claimButton = dialog.findViewById(R.id.claimButton);
        Button relinquishButton = dialog.findViewById(R.id.relinquishButton);
        Button blockButton = dialog.findViewById(R.id.blockSheetButton);
        Button flagButton = dialog.findViewById(R.id.flagOptionButton);
        Button addButton = dialog.findViewById(R.id.addOptionButton);
        Button moreButton = dialog.findViewById(R.id.moreOptionButton);

        closeButton.setOnClickListener((v) -> dismissEditProfileSheet(dialog, v));

        // The edit button appears only when the page allows editing; its text then depends on who
        // is viewing.
        actionButton.setVisibility(page.canEdit ? View.VISIBLE : View.GONE);

        // EditProfile for the viewer's own page, for admins and for the owner; everyone else is
        // offered SuggestEdits, and both enter edit mode.
        if (page.pageId.equals(TorteTor.getMyPageId()) || TorteTor.isAdmin()) {
            actionButton.setText(TorteTor.localized(getContext(), "EditProfile"));
        }
        else {
            if (page.owner != null && page.owner.equals(TorteTor.getMyAccountId())) {
                actionButton.setText(TorteTor.localized(getContext(), "EditProfile"));
            }
            else {
                actionButton.setText(TorteTor.localized(getContext(), "SuggestEdits"));
            }
        }

        actionButton.setOnClickListener((v) -> enterEditMode(dialog, v));

        // Claim is offered only on business pages that nobody owns yet.
        if (page.type.equals("business") && page.owner == null) {
            claimButton.setVisibility(View.VISIBLE);
            claimButton.setOnClickListener((v) -> onClaimClick(dialog, v));
        }
        else {
            claimButton.setVisibility(View.GONE);
        }

        // Relinquish is offered only to the owner of a business page.
        if (page.type.equals("business") && page.owner != null && page.owner.equals(TorteTor.getMyAccountId())) {
            relinquishButton.setVisibility(View.VISIBLE);
            relinquishButton.setOnClickListener((v) -> onRelinquishClick(dialog, v));
        }
        else {
            relinquishButton.setVisibility(View.GONE);
        }

        // Block is offered on other users' profiles to viewers who are not privileged; its text
        // follows the page's blocked flag.
        if (!page.pageId.equals(TorteTor.getMyPageId()) && !TorteTor.isPrivileged() && page.type.equals("profile")) {
            blockButton.setVisibility(View.VISIBLE);
            if (page.blocked) {
                blockButton.setText(TorteTor.localized(getContext(), "UnblockUser"));
            }
            else {
                blockButton.setText(TorteTor.localized(getContext(), "BlockUser"));
            }
            blockButton.setOnClickListener((v) -> onBlockClick(dialog, v));
        }
        else {
            blockButton.setVisibility(View.GONE);
        }

        // Flagging is hidden for the viewer's own page, for admins and for the page owner.
        if (page.pageId.equals(TorteTor.getMyPageId()) || TorteTor.isAdmin()) {
            flagButton.setVisibility(View.GONE);
        }
        else if (page.owner != null && page.owner.equals(TorteTor.getMyAccountId())) {
            flagButton.setVisibility(View.GONE);
        }
        else {
            flagButton.setVisibility(View.VISIBLE);
            flagButton.setOnClickListener((v) -> onFlagClick(v));
        }

        // The add button, which leads to the app picker and subscriptions, needs an admin viewer
        // and a page with an owner.
        if (!TorteTor.isAdmin() || page.owner == null) {
            addButton.setVisibility(View.GONE);
        }
        else {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener((v) -> onAddClick(v));
        }

        // The more button, which leads to the moderation sheet, needs a privileged viewer, an
        // owned page, and a page that is not the viewer's own.
        if (!TorteTor.isPrivileged() || page.owner == null) {
            moreButton.setVisibility(View.GONE);
        }
        else {
            if (page.pageId.equals(TorteTor.getMyPageId())) {
                moreButton.setVisibility(View.GONE);
            }
            else {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener((v) -> onMoreClick(v));
            }
        }

        dialog.show();
    }

    /**
     * Pattern shared by the field dialogs: return with no page, alert banned accounts, fill
     * input_dialog with the current value or an empty string, route Save to the matching save
     * method, and open the keyboard; the dismiss listener hides it again.
     */
    public void showBlurbDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeShortDescription"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.blurb != null ? adapter.page.blurb : "");
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveBlurb(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelBlurbDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> blurbDialogDismiss(dialog, di));
        // The soft input mode is set on the created dialog's window before show so the keyboard
        // opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Yes runs relinquishPage; No has no listener, so it only closes the dialog.
     */
    public void confirmRelinquish() {
        new AlertDialog.Builder(getContext())
                .setTitle(TorteTor.localized(getContext(), "AreYouSure?"))
                .setMessage(TorteTor.localized(getContext(), "RelinquishWarning"))
                .setPositiveButton(TorteTor.localized(getContext(), "Yes"), (dialog, which) -> relinquishPage(dialog, which))
                .setNegativeButton(TorteTor.localized(getContext(), "No"), null)
                .create().show();
    }

    public void showFacebookDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeFacebook"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.facebook != null ? adapter.page.facebook : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveFacebook(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelFacebookDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> facebookDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Recomputes rows from the data already held; no request is made. Safe to call before the view
     * exists because of the null check.
     */
    public void refreshPage() {

        PageAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.postRebuild();
        }
    }

    public void showInstagramDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeInstagram"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.instagram != null ? adapter.page.instagram : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveInstagram(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelInstagramDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> instagramDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Banned accounts are stopped here; otherwise the gallery pick starts the avatar chain.
     */
    public void pickAvatar() {

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        avatarPickLauncher.launch(pickPhotoIntent);
    }

    public void showNameDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeName"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.name != null ? adapter.page.name : "");
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveName(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelNameDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> nameDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Banned accounts are stopped here; otherwise the gallery pick starts the banner chain.
     */
    public void pickBanner() {

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        bannerPickLauncher.launch(pickPhotoIntent);
    }

    /**
     * Uses overview_dialog rather than input_dialog, so there is no hint view to hide and no input
     * hint.
     */
    public void showOverviewDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.overview_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);

        dialogTitle.setText(TorteTor.localized(getContext(), "EditOverview"));
        field.setText(adapter.page.overview != null ? adapter.page.overview : "");
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveOverview(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelOverviewDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> overviewDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Records an external id. If the adapter already exists the load starts now; otherwise
     * onCreateView starts it through loadByGoogleId because openedFromLink is set.
     */
    public void openPage(String id) {

        pageId = id;
        openedFromLink = true;

        PageAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.loadByGoogleId(id);
        }
    }

    public void showPhoneDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangePhone"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.phone != null ? adapter.page.phone : "");
        field.setHint(TorteTor.localized(getContext(), "EnterPhone"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> savePhone(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelPhoneDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> phoneDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Counterpart of openPage for an internal page id; openedFromLink keeps whatever value it had.
     */
    public void setPageIdOnly(String id) {

        pageId = id;

        PageAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.loadById(id);
        }
    }

    /**
     * Sends the picked URI as text in EXTRA_STREAM plus limits for the editor; the avatar asks for
     * a smaller max_file_size (50000) and max_image_size (200) than startBannerEdit (150000 and
     * 1024).
     */
    public void startAvatarEdit(Uri uri) {

        Intent intent = new Intent(getContext(), PhotoEditActivity.class);

        intent.putExtra(Intent.EXTRA_STREAM, uri.toString());
        intent.putExtra("max_file_size", 50000);
        intent.putExtra("max_image_size", 200);
        intent.putExtra("fixed_resolution", 1.0F);

        avatarEditLauncher.launch(intent);
    }

    /**
     * Offers only networks the page does not have yet: each button is hidden once that link is
     * set. The phone button is wired only for business pages without a number and hidden in every
     * other case.
     */
    public void showAddSocialsSheet() {

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.add_socials_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener((v) -> dismissOwnerSheet(dialog, v));

        View.OnClickListener listener = (v) -> onChangeSheetClick(dialog, v);
        Button button = dialog.findViewById(R.id.facebookButton);

        button.setOnClickListener(listener);

        button.setVisibility(adapter.page.facebook == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.tiktokButton);
        button.setOnClickListener(listener);
        button.setVisibility(adapter.page.tiktok == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.instagramButton);
        button.setOnClickListener(listener);
        button.setVisibility(adapter.page.instagram == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.twitterButton);
        button.setOnClickListener(listener);
        button.setVisibility(adapter.page.twitter == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.youtubeButton);
        button.setOnClickListener(listener);
        button.setVisibility(adapter.page.youtube == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.websiteButton);
        button.setOnClickListener(listener);
        button.setVisibility(adapter.page.website == null ? View.VISIBLE : View.GONE);

        button = dialog.findViewById(R.id.phoneButton);
        // Phone gets its own branch because it also depends on the page type, unlike the link
        // buttons above.
        if (adapter.page.phone != null) {
            button.setVisibility(View.GONE);
        }
        else if (!adapter.page.type.equals("business")) {
            button.setVisibility(View.GONE);
        }
        else {
            button.setOnClickListener(listener);
        }

        dialog.show();
    }

    /**
     * Same flow as startAvatarEdit with the banner's larger limits and a different
     * fixed_resolution value, and the result goes to onBannerEdited.
     */
    public void startBannerEdit(Uri uri) {

        Intent intent = new Intent(getContext(), PhotoEditActivity.class);

        intent.putExtra(Intent.EXTRA_STREAM, uri.toString());
        intent.putExtra("max_file_size", 150000);
        intent.putExtra("max_image_size", 1024);
        intent.putExtra("fixed_resolution", 1.7776F);

        bannerEditLauncher.launch(intent);
    }

    /**
     * Requires login; the star is toggled on the loaded Page by toggleStar and the list rebuilt so
     * the bookmark icon on the name row updates.
     */
    public void toggleSaved() {

        final Activity a = getActivity();

        if (a == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> postStartLogin(a));
            return;
        }

        if (adapter.page == null) {
            return;
        }

        adapter.page.toggleStar();
        adapter.postRebuild();
    }

    public void showTiktokDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeTiktok"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.tiktok != null ? adapter.page.tiktok : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveTiktok(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelTiktokDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> tiktokDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    public void showTwitterDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeTwitter"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.twitter != null ? adapter.page.twitter : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveTwitter(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelTwitterDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> twitterDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    public void showWebsiteDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeWebsite"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.website != null ? adapter.page.website : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveWebsite(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelWebsiteDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> websiteDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    public void showYoutubeDialog() {

        if (adapter.page == null) {
            return;
        }

        if (TorteTor.isBanned()) {
            TorteTor.showAlert(getContext(), "YourAccountIsBanned");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.input_dialog, (ViewGroup) getView(), false);
        EditText field = dialogView.findViewById(R.id.inputField);
        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitleText);
        TextView hintText = dialogView.findViewById(R.id.dialogHintView);

        dialogTitle.setText(TorteTor.localized(getContext(), "ChangeYoutube"));
        hintText.setVisibility(View.GONE);
        field.setText(adapter.page.youtube != null ? adapter.page.youtube : "");
        field.setHint(TorteTor.localized(getContext(), "EnterURL"));
        field.requestFocus();
        builder.setView(dialogView);

        builder.setPositiveButton(TorteTor.localized(getContext(), "Save"), (dialog, which) -> saveYoutube(field, dialog, which));
        builder.setNegativeButton(TorteTor.localized(getContext(), "Cancel"), (dialog, which) -> cancelYoutubeDialog(dialog, which));

        Dialog dialog = builder.create();
        dialog.setOnDismissListener((di) -> youtubeDialogDismiss(dialog, di));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    /**
     * Two-stage: the first tap reveals the posts already loaded for a business page, which
     * buildItems caps at two; each later tap fetches the next page through loadPosts.
     */
    public void showMorePosts() {

        if (!expandAllPosts) {
            expandAllPosts = true;
            refreshPage();
        }
        else {
            adapter.loadPosts();
        }
    }

    /**
     * Each reason button shares one listener; onFlagReasonClick maps the view id to the reason
     * key.
     */
    public void showFlagSheet() {

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.flag_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetTheme);
        dialog.setContentView(sheetView);

        Button closeButton = dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener((v) -> dismissDetailsSheet(dialog, v));

        View.OnClickListener listener = (v) -> onFlagReasonClick(dialog, v);
        Button button = dialog.findViewById(R.id.nudityButton);

        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.illegalActivitiesButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.violenceButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.harassmentButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.suicideButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.racismButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.spamButton);
        button.setOnClickListener(listener);

        button = dialog.findViewById(R.id.copyrightButton);
        button.setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Privileged users ban the owner's account instead of flagging, with no reason sent and no
     * thanks alert; others post the reason and then get the thanks alert, whose action may offer a
     * block. Replies are ignored in both cases, and the fragment is popped straight away.
     */
    public void flagPage(String reason) {

        Page page = Page.fetchPage(pageId);

        if (page == null) {
            return;
        }

        if (page.owner == null) {
            return;
        }

        if (TorteTor.isPrivileged()) {

            String uri = "/account/" + page.owner + "/ban";

            TorteTor.post(uri, null, null, getContext(), new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                }
            });
        }
        else {

            String uri = "/page/" + page.pageId + "/flag/" + reason;

            TorteTor.post(uri, null, null, getContext(), new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                }
            });
        }

        // Only non-privileged users reach the feedback path, which can lead on to blockUserAction.
        if (!TorteTor.isPrivileged()) {
            TorteTor.showAlertThen(getContext(), "ThanksForFeedback", () -> onFeedbackThanks(page));
        }

        ((BottomNavigationActivity) requireContext()).popFragment();
    }

    /**
     * The list state saved here is read back in onCreateView, but only when the retained adapter
     * still has a page and posts.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("LIST_STATE", layoutManager.onSaveInstanceState());
    }

    /**
     * Optimistic: the followed flag and follower count change and are saved before the server
     * answers, and onError undoes both and rebuilds.
     */
    public void toggleFollow() {

        final Activity a = getActivity();

        if (a == null) {
            return;
        }

        if (!TorteTor.isLoggedIn()) {
            TorteTor.showAlertThen(getContext(), "YouNeedToLogIn", () -> postLoginSession(a));
            return;
        }

        if (adapter.page == null) {
            return;
        }

        adapter.page.isFollowed = !adapter.page.isFollowed;

        if (adapter.page.isFollowed) {
            // A private page's count is left alone because the follow becomes a pending request,
            // which the alert below reports.
            if (!adapter.page.isPrivate) {
                adapter.page.totalFollowers++;
            }
            TorteTor.post("/page/" + adapter.page.pageId + "/follow", null, null, getContext(), new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    TorteTor.showAlert(PageFragment.this.getContext(), "CheckInternetConnection");
                    if (!adapter.page.isPrivate) {
                        adapter.page.totalFollowers--;
                    }
                    adapter.page.isFollowed = !adapter.page.isFollowed;
                    adapter.page.save();
                    adapter.postRebuild();
                }
            });
            if (adapter.page.isPrivate) {
                TorteTor.showAlert(getContext(), "YourRequestIsPendingApproval");
            }
        }
        else {
            if (!adapter.page.isPrivate) {
                adapter.page.totalFollowers--;
            }
            // Clamped so a count that was already 0 never shows -1.
            if (adapter.page.totalFollowers < 0) {
                adapter.page.totalFollowers = 0;
            }
            TorteTor.delete("/page/" + adapter.page.pageId + "/follow", null, getContext(), new ApiRequest.ResultCallback() {

                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    adapter.page.save();
                    adapter.postRebuild();
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    TorteTor.showAlert(PageFragment.this.getContext(), "CheckInternetConnection");
                    if (!adapter.page.isPrivate) {
                        adapter.page.totalFollowers++;
                    }
                    adapter.page.isFollowed = !adapter.page.isFollowed;
                    adapter.page.save();
                    adapter.postRebuild();
                }
            });
        }

        // Saves and rebuilds for both branches right away, before any reply arrives.
        adapter.page.save();
        adapter.postRebuild();
    }

    /**
     * Pull-to-refresh: outside edit mode this clears cached entries and reloads everything; in
     * edit mode it only leaves edit mode.
     */
    @Override
    public void onRefresh() {
        adapter.reset();
    }

    /**
     * The hosting BottomNavigationActivity, or null once the fragment is detached.
     */
    Context getHostContext() {
        return getContext();
    }

    /**
     * Owns the page being shown, the paged id lists and the flat RowItem list the RecyclerView
     * displays. Network results only change fields and call postRebuild; buildItems then
     * recomputes every row from scratch, so no row is updated in place.
     */
    class PageAdapter extends RecyclerView.Adapter {

        /**
         * Rows loaded since the last ad request. Batches of 6 or more add their size, and going
         * past 15 requests an ad and resets to 0. Starting at 7, a first batch of 10 gives 17 and
         * requests an ad; the next batch of 10 gives 10 and waits; a third gives 20 and requests
         * again.
         */
        public int adCounter = 7;
        Page page = null;
        /**
         * Key the page is loaded by: an external id while fromGoogleId is set, replaced with the
         * real page id after a successful fetch.
         */
        public String pageKey = null;
        public boolean editMode = false;
        public boolean fromGoogleId = false;
        /**
         * Each flag stops a second request for the same list while one is running, and makes
         * buildItems add a loading row for that list.
         */
        public boolean loadingPage = false;
        public boolean loadingPosts = false;
        public boolean loadingUserPosts = false;
        public boolean loadingLocalities = false;
        /**
         * Bumped by reset. Every request captures it and drops its reply if it has changed, so
         * replies issued before a refresh cannot add stale ids to the cleared lists.
         */
        private int loadGeneration = 0;
        /**
         * "0" asks for the first page; null means there is no next page, because next_page was
         * missing or a request failed, and that list stops loading.
         */
        public String postsCursor = "0";
        public String userPostsCursor = "0";
        public String localitiesCursor = "0";
        /**
         * Ordered ids of the page's own posts; may hold "AD:<responseId>" entries that insertAd
         * splices in and bindItem resolves through nativeAds.
         */
        public final ArrayList<String> postIds = new ArrayList<>();
        public final ArrayList<String> userPostIds = new ArrayList<>();
        public final ArrayList<String> locationIds = new ArrayList<>();
        public final ArrayList<String> extraItems = new ArrayList<>();
        public boolean loadFailed = false;
        /**
         * Loaded ads by response id, matching the "AD:" entries in the id lists; cleared on reset.
         */
        final Map<String, NativeAd> nativeAds = new HashMap<>();
        /**
         * Rows built by buildItems; getItemCount and getItemViewType read it, and bindItem indexes
         * it by position.
         */
        final ArrayList<RowItem> items = new ArrayList<>();
        final PageFragment fragment = PageFragment.this;

        public PageAdapter() {
        }

        /**
         * Picks the one list that grows for this page type when the user nears the end: user posts
         * for businesses, own posts for profiles, locations for localities; other types load
         * nothing.
         */
        private void loadMoreForType() {
            switch (page.type) {

                case "business":
                    loadUserPosts();
                    break;

                case "profile":
                    loadPosts();
                    break;

                case "locality":
                    loadLocalities();
                    break;

                default:
                    break;
            }
        }

        private void onTiktokClick(View view) {
            PageFragment.this.openTiktok();
        }

        private void onYoutubeClick(View view) {
            PageFragment.this.openYoutube();
        }

        private void onTwitterClick(View view) {
            PageFragment.this.openTwitter();
        }

        /**
         * The unblock button on the socials row shows only for blocked pages, so blockUserAction
         * takes its unblock branch.
         */
        private void onUnblockClick(View view) {
            PageFragment.this.blockUserAction();
        }

        /**
         * Blog link under the overview; openLink requires login.
         */
        private void onReadMoreClick(View view) {
            PageFragment.this.openLink();
        }

        private void onEditOverviewClick(View view) {
            PageFragment.this.showOverviewDialog();
        }

        private void onPostSomethingClick(View view) {
            PageFragment.this.sharePost();
        }

        private void onShareExperienceClick(View view) {
            PageFragment.this.shareExperience();
        }

        /**
         * Bound to the see-more row below business posts; showMorePosts decides between expanding
         * and paging.
         */
        private void onRetryClick(View view) {
            PageFragment.this.showMorePosts();
        }

        private void onUserShareClick(View view) {
            PageFragment.this.shareExperience();
        }

        private void onMapsClick(View view) {
            PageFragment.this.openMaps();
        }

        private void onAddTourClick(View view) {
            PageFragment.this.openAddTour();
        }

        /**
         * Opens the tour's website; item.index points into page.tours. Any failure, including a
         * missing or malformed URL, is swallowed.
         */
        private void openEventLink(RowItem item, View view) {
            try {
                PageFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.tours[item.index].website)));
            } catch (Exception ex) {
            }
        }

        /**
         * Deletes by the tour's event id; ContributionCallback receives this adapter.
         */
        private void removeEvent(RowItem item, DialogInterface dialog, int which) {
            TorteTor.delete("/event/" + page.tours[item.index].id, null, PageFragment.this.getContext(), new ContributionCallback(this));
        }

        /**
         * Remove button of a tour row, visible only in edit mode; Yes runs removeEvent and No only
         * closes.
         */
        private void confirmEventRemoval(RowItem item, View view) {
            new AlertDialog.Builder(PageFragment.this.getContext())
                    .setTitle(TorteTor.localized(PageFragment.this.getContext(), "AreYouSure?"))
                    .setPositiveButton(TorteTor.localized(PageFragment.this.getContext(), "Yes"), (di, which) -> { removeEvent(item, di, which); })
                    .setNegativeButton(TorteTor.localized(PageFragment.this.getContext(), "No"), null)
                    .create().show();
        }

        private void onLocalityAddClick(View view) {
            PageFragment.this.openSearch();
        }

        /**
         * Bookmark toggle on a location card; the rebuild updates the icon.
         */
        private void activatePage(Page location, View view) {
            location.toggleStar();
            postRebuild();
        }

        /**
         * Opens the in-app map centred on the locality at zoom 10; without both coordinates
         * nothing happens. Coordinates are held as strings and parsed here.
         */
        private void onLocalityMapClick(View view) {

            if (page.latitude == null || page.longitude == null) {
                return;
            }

            MapsFragment mapsFragment = new MapsFragment();

            mapsFragment.setCenter(new LatLng(Double.parseDouble(page.latitude), Double.parseDouble(page.longitude)));

            float zoom = 10.0F;

            mapsFragment.setCameraPosition(CameraPosition.builder().zoom(zoom).target(mapsFragment.getCenter()).build());

            ((BottomNavigationActivity) PageFragment.this.getContext()).showFragment(mapsFragment, true, "", true);
        }

        /**
         * Bound to the banner row's action button and starts the banner pick, not the avatar one.
         */
        private void onAvatarEditClick(View view) {
            PageFragment.this.pickBanner();
        }

        /**
         * Bound to the banner row's secondary button; starts the avatar pick.
         */
        private void onPhotoClick(View view) {
            PageFragment.this.pickAvatar();
        }

        private void onNameEditClick(View view) {
            PageFragment.this.showNameDialog();
        }

        /**
         * Bound to the name row's bookmark badge; toggles the page's saved state.
         */
        private void onBannerEditClick(View view) {
            PageFragment.this.toggleSaved();
        }

        private void onBlurbClick(View view) {
            PageFragment.this.showBlurbDialog();
        }

        /**
         * Recomputes every row, then notifyDataSetChanged, so positions and item animations are
         * not preserved between rebuilds.
         */
        private void rebuildAndNotify() {
            buildItems();
            notifyDataSetChanged();
        }

        /**
         * Two-step load for a locality's places: a page of location ids, then the page data
         * missing from the cache in one batch request. Returns early with no page, no next page, a
         * non-locality, or a request already running.
         */
        private void loadLocalities() {

            Page current = page;
            if (current == null) {
                return;
            }
            if (localitiesCursor == null) {
                return;
            }
            if (!current.type.equals("locality")) {
                return;
            }
            if (loadingLocalities) {
                return;
            }

            loadingLocalities = true;
            // Captured before the request so late replies can be recognised after a reset.
            final int generation = loadGeneration;
            // Rebuilding now shows the loading row while the request runs.
            postRebuild();

            TorteTor.get("/page/" + page.pageId + "/locations/page/" + localitiesCursor, null, true, PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    try {
                        // A missing next_page ends paging for this list.
                        localitiesCursor = responseField.getString("next_page");
                    } catch (Exception ex) {
                        localitiesCursor = null;
                    }

                    JSONArray array = new JSONArray();
                    try {
                        array = responseField.getJSONArray("locations");
                    } catch (Exception ex) {
                    }

                    ArrayList<String> missing = new ArrayList<>();
                    int cached = 0;

                    // Every id is appended whether or not its data is cached; a row whose page is
                    // not cached hides its content in bindItem.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            locationIds.add(array.getString(i));
                        } catch (Exception ex) {
                        }
                        try {
                            // A location counts as cached when the image cache holds JSON under
                            // its page key.
                            if (TorteTor.getInstance().imageCache.getJson("/page/" + array.getString(i)) == null) {
                                missing.add(array.getString(i));
                            } else {
                                cached++;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // An empty page of ids ends loading here without a batch request.
                    if (array.length() == 0) {
                        loadingLocalities = false;
                        postRebuild();
                        if (cached >= 6) {
                            if ((adCounter += cached) > 15) {
                                adCounter = 0;
                                if (adLoader != null) {
                                    adLoader.loadAd(new AdRequest.Builder().build());
                                }
                            }
                        }
                        return;
                    }

                    int cachedCount = cached;
                    JSONArray ids = array;

                    // Fetches data for the ids not in the cache in one call, joined by commas in
                    // list order.
                    TorteTor.get("/pages?page_ids=" + String.join(",", missing), null, false, PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            int loaded = cachedCount;
                            JSONArray pages = new JSONArray();
                            try {
                                pages = result.getJSONArray("pages");
                            } catch (Exception ex) {
                            }
                            // loaded starts at the cached count and grows for each index the
                            // returned array has and that parses and saves; indexes past its end
                            // throw and are skipped.
                            for (int i = 0; i < ids.length(); i++) {
                                try {
                                    new Page(pages.getJSONObject(i)).save();
                                    loaded++;
                                } catch (Exception ex) {
                                }
                            }
                            // Same threshold rule as described at adCounter, counting locations.
                            if (loaded >= 6) {
                                if ((adCounter += loaded) > 15) {
                                    adCounter = 0;
                                    if (adLoader != null) {
                                        adLoader.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            }
                            loadingLocalities = false;
                            postRebuild();
                        }

                        @Override
                        public void onError(String errorString, int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            loadingLocalities = false;
                            // A failed batch ends paging for this list; a failed id request below
                            // only clears the loading flag, so a later scroll retries that page.
                            localitiesCursor = null;
                            postRebuild();
                        }
                    });
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    loadingLocalities = false;
                    postRebuild();
                }
            });
        }

        /**
         * Loads the page named by pageKey. A null key shows the error row. A cached page is used
         * at once and its lists start loading; otherwise the page is fetched, by the google lookup
         * path when fromGoogleId is set.
         */
        private void loadPage() {

            if (pageKey == null) {
                loadingPage = false;
                loadFailed = true;
                postRebuild();
                return;
            }

            String uri = "/page/" + pageKey;
            Page cached = Page.fetchPage(pageKey);

            if (cached != null) {
                page = cached;
                // All three loaders are called; each returns early unless the page type is the one
                // it serves.
                loadPosts();
                loadUserPosts();
                loadLocalities();
                postRebuild();
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }

            String requestUri = fromGoogleId ? "/page/google/" + pageKey : uri;

            loadingPage = true;
            // Rows are rebuilt here without a notify so the list already holds the loading row;
            // the next postRebuild notifies.
            buildItems();

            TorteTor.get(requestUri, null, true, PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    page = new Page(responseField);
                    page.save();
                    // From here on the page is addressed by its own id, so reset, pageId readers
                    // and later loads use the normal path.
                    fromGoogleId = false;
                    pageKey = page.pageId;
                    PageFragment.this.pageId = page.pageId;
                    loadingPage = false;
                    loadPosts();
                    loadUserPosts();
                    loadLocalities();
                    postRebuild();
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    // The error row replaces everything; pull-to-refresh calls reset, which clears
                    // loadFailed and tries again.
                    loadFailed = true;
                    loadingPage = false;
                    postRebuild();
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });
        }

        /**
         * Two-step load of the page's own posts: a page of post ids, then the posts missing from
         * the cache. Nothing loads for limited pages, localities, unowned or post-less businesses,
         * after paging has ended, or while a request runs.
         */
        private void loadPosts() {

            Page current = page;
            if (current.isLimited) {
                return;
            }
            if (postsCursor == null) {
                return;
            }
            if (current.type.equals("locality")) {
                return;
            }
            if (page.type.equals("business") && page.owner == null) {
                return;
            }
            if (page.type.equals("business") && page.totalPosts == 0) {
                return;
            }
            if (loadingPosts) {
                return;
            }

            loadingPosts = true;
            final int generation = loadGeneration;
            postRebuild();

            TorteTor.get("/page/" + page.pageId + "/posts/page/" + postsCursor, null, true, PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    try {
                        postsCursor = responseField.getString("next_page");
                    } catch (Exception ex) {
                        postsCursor = null;
                    }

                    JSONArray array = new JSONArray();
                    try {
                        array = responseField.getJSONArray("posts");
                    } catch (Exception ex) {
                    }

                    ArrayList<String> missing = new ArrayList<>();
                    int cached = 0;

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            postIds.add(array.getString(i));
                        } catch (Exception ex) {
                        }
                        try {
                            if (Post.fetchPost(array.getString(i)) == null) {
                                missing.add(array.getString(i));
                            } else {
                                cached++;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // With every post cached no batch request is needed. Ads count these posts
                    // only on non-business pages; business pages count user posts instead.
                    if (missing.size() == 0) {
                        loadingPosts = false;
                        postRebuild();
                        if (!page.type.equals("business") && cached >= 6) {
                            if ((adCounter += cached) > 15) {
                                adCounter = 0;
                                if (adLoader != null) {
                                    adLoader.loadAd(new AdRequest.Builder().build());
                                }
                            }
                        }
                        return;
                    }

                    int cachedCount = cached;
                    JSONArray ids = array;

                    // This batch request names the page as well as the missing post ids.
                    TorteTor.get("/posts?page_id=" + page.pageId + "&post_ids=" + String.join(",", missing), null, false,
                            PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            int loaded = cachedCount;
                            JSONArray posts = new JSONArray();
                            try {
                                posts = result.getJSONArray("posts");
                            } catch (Exception ex) {
                            }
                            for (int i = 0; i < ids.length(); i++) {
                                try {
                                    new Post(posts.getJSONObject(i)).save();
                                    loaded++;
                                } catch (Exception ex) {
                                }
                            }
                            // Same threshold rule as described at adCounter.
                            if (!page.type.equals("business") && loaded >= 6) {
                                if ((adCounter += loaded) > 15) {
                                    adCounter = 0;
                                    if (adLoader != null) {
                                        adLoader.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            }
                            loadingPosts = false;
                            postRebuild();
                        }

                        @Override
                        public void onError(String errorString, int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            // The cursor was already advanced, so after a failed batch the ids
                            // stay listed, their rows hide, and the next scroll asks for the
                            // following page.
                            loadingPosts = false;
                            postRebuild();
                        }
                    });
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    loadingPosts = false;
                    postRebuild();
                }
            });
        }

        /**
         * Same two-step flow for posts others wrote about a business page; only business pages
         * load it. A post counts as cached when the image cache holds JSON under its post key.
         */
        private void loadUserPosts() {

            Page current = page;
            if (current == null) {
                return;
            }
            if (userPostsCursor == null) {
                return;
            }
            if (!current.type.equals("business")) {
                return;
            }
            if (loadingUserPosts) {
                return;
            }

            loadingUserPosts = true;
            final int generation = loadGeneration;
            postRebuild();

            TorteTor.get("/page/" + page.pageId + "/user_posts/page/" + userPostsCursor, null, true, PageFragment.this.getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    try {
                        userPostsCursor = responseField.getString("next_page");
                    } catch (Exception ex) {
                        userPostsCursor = null;
                    }

                    JSONArray array = new JSONArray();
                    try {
                        array = responseField.getJSONArray("posts");
                    } catch (Exception ex) {
                    }

                    ArrayList<String> missing = new ArrayList<>();
                    int cached = 0;

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            userPostIds.add(array.getString(i));
                        } catch (Exception ex) {
                        }
                        try {
                            if (TorteTor.getInstance().imageCache.getJson("/post/" + array.getString(i)) == null) {
                                missing.add(array.getString(i));
                            } else {
                                cached++;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    if (missing.size() == 0) {
                        loadingUserPosts = false;
                        postRebuild();
                        // User posts count toward ads only on business pages, the only pages that
                        // load them.
                        if (page.type.equals("business") && cached >= 6) {
                            if ((adCounter += cached) > 15) {
                                adCounter = 0;
                                if (adLoader != null) {
                                    adLoader.loadAd(new AdRequest.Builder().build());
                                }
                            }
                        }
                        return;
                    }

                    int cachedCount = cached;
                    JSONArray ids = array;

                    // Unlike loadPosts, this batch request names only the post ids.
                    TorteTor.get("/posts?post_ids=" + String.join(",", missing), null, false, PageFragment.this.getContext(),
                            new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            int loaded = cachedCount;
                            JSONArray posts = new JSONArray();
                            try {
                                posts = result.getJSONArray("posts");
                            } catch (Exception ex) {
                            }
                            for (int i = 0; i < ids.length(); i++) {
                                try {
                                    new Post(posts.getJSONObject(i)).save();
                                    loaded++;
                                } catch (Exception ex) {
                                }
                            }
                            if (page.type.equals("business") && loaded >= 6) {
                                if ((adCounter += loaded) > 15) {
                                    adCounter = 0;
                                    if (adLoader != null) {
                                        adLoader.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            }
                            loadingUserPosts = false;
                            postRebuild();
                        }

                        @Override
                        public void onError(String errorString, int code, JSONObject result) {
                            if (generation != loadGeneration) return;
                            loadingUserPosts = false;
                            postRebuild();
                        }
                    });
                }

                @Override
                public void onError(String errorString, int statusCode, JSONObject responseField) {
                    if (generation != loadGeneration) return;
                    loadingUserPosts = false;
                    // A failed id request ends user-post paging; a failed batch below leaves the
                    // cursor as it is.
                    userPostsCursor = null;
                    postRebuild();
                }
            });
        }

        /**
         * Puts an ad id into the list that matches the page type. A list of exactly 10 gets it at
         * index 6, a longer list at the end, a shorter one not at all. After a first page of 10
         * posts the ad shows between the sixth and seventh posts; with 12 it goes last.
         */
        private void insertAd(String responseId) {

            Page current = page;
            if (current == null) {
                return;
            }
            if (current.type == null) {
                return;
            }
            if (PageFragment.this.adapter == null) {
                return;
            }

            if (page.type.equals("business")) {
                if (PageFragment.this.adapter.userPostIds == null) {
                    return;
                }
                if (PageFragment.this.adapter.userPostIds.size() == 10) {
                    PageFragment.this.adapter.userPostIds.add(6, "AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                } else if (PageFragment.this.adapter.userPostIds.size() > 10) {
                    PageFragment.this.adapter.userPostIds.add("AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                }
            } else if (page.type.equals("locality")) {
                if (PageFragment.this.adapter.locationIds == null) {
                    return;
                }
                if (PageFragment.this.adapter.locationIds.size() == 10) {
                    PageFragment.this.adapter.locationIds.add(6, "AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                } else if (PageFragment.this.adapter.locationIds.size() > 10) {
                    PageFragment.this.adapter.locationIds.add("AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                }
            } else {
                if (PageFragment.this.adapter.postIds == null) {
                    return;
                }
                if (PageFragment.this.adapter.postIds.size() == 10) {
                    PageFragment.this.adapter.postIds.add(6, "AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                } else if (PageFragment.this.adapter.postIds.size() > 10) {
                    PageFragment.this.adapter.postIds.add("AD:" + responseId);
                    PageFragment.this.adapter.postRebuild();
                }
            }
        }

        /**
         * Options button on the socials row, hidden in edit mode.
         */
        private void onMoreOptionsClick(View view) {
            PageFragment.this.showEditSheet();
        }

        private void openLogin() {
            Intent intent = new Intent(PageFragment.this.getContext(), LoginActivity.class);
            PageFragment.this.getContext().startActivity(intent);
        }

        /**
         * Casts the context captured when the alert was shown to an Activity and starts login on
         * its main thread.
         */
        private void postOpenLogin(Context context) {
            ((Activity) context).runOnUiThread(() -> this.openLogin());
        }

        /**
         * Logged-out users are sent to log in; others enter edit mode directly, as enterEditMode
         * does but without a sheet to close.
         */
        private void onSuggestEditsClick(View view) {
            if (!TorteTor.isLoggedIn()) {
                Context context = PageFragment.this.getContext();
                if (context == null) {
                    return;
                }
                TorteTor.showAlertThen(context, "YouNeedToLogIn", () -> postOpenLogin(context));
                return;
            }
            PageFragment.this.adapter.editMode = true;
            PageFragment.this.adapter.postRebuild();
        }

        private void onAddSocialsClick(View view) {
            PageFragment.this.showAddSocialsSheet();
        }

        private void onEditSocialsClick(View view) {
            PageFragment.this.showAddSocialsSheet();
        }

        private void onPhoneClick(View view) {
            PageFragment.this.callPhone();
        }

        private void onWebsiteClick(View view) {
            PageFragment.this.openWebsite();
        }

        private void onFacebookClick(View view) {
            PageFragment.this.openFacebook();
        }

        private void onInstagramClick(View view) {
            PageFragment.this.openInstagram();
        }

        /**
         * Fills a holder by row type and section. Each holder looks up only its own type's views,
         * so each branch must touch only the fields its type set.
         */
        public void bindItem(PageViewHolder holder, int position) {
            // Skips binding while detached or before the view exists.
            if (PageFragment.this.getContext() == null || items == null || recyclerView == null) {
                return;
            }
            Page current = page;
            if (current == null || current.type == null) {
                return;
            }

            // Reaching the fourth row from the end starts the next page; the call is posted so the
            // adapter is not changed while binding. With 24 rows, binding position 20 triggers
            // loadMoreForType.
            if (position == items.size() - 4) {
                recyclerView.post(() -> this.loadMoreForType());
            }

            RowItem item = items.get(position);
            int type = item.type;

            if (type == 0) {
                holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "ThereWasAnError"));
                holder.secondaryText.setText(TorteTor.localized(PageFragment.this.getContext(), "ErrorFetchingItem"));
                return;
            }

            // Loading rows need no data; the progress bar only has animate called on it.
            if (type == 1) {
                holder.progressBar.animate();
                return;
            }

            // Address text falls back in order: formatted address; city, state and country; state
            // and country; city and state; else a tap prompt. With city and state set but no
            // country and no formatted address, the row shows "city, state".
            if (type == 15) {
                Page located = page;
                String address = located.formattedAddress;
                if (address != null) {
                    holder.titleView.setText(address);
                } else {
                    String city = located.city;
                    String state;
                    String country;
                    if (city != null && (state = located.state) != null && (country = located.country) != null) {
                        holder.titleView.setText(String.format("%1$s, %2$s, %3$s", city, state, country));
                    } else {
                        String regionState = located.state;
                        String regionCountry;
                        if (regionState != null && (regionCountry = located.country) != null) {
                            holder.titleView.setText(String.format("%1$s, %2$s", regionState, regionCountry));
                        } else if (city != null && regionState != null) {
                            holder.titleView.setText(String.format("%1$s, %2$s", city, regionState));
                        } else {
                            holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "Tap for directions"));
                        }
                    }
                }
                // The pencil follows edit mode; tapping the text runs openMaps through
                // onMapsClick.
                holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder.titleView.setOnClickListener(view -> this.onMapsClick(view));
            }

            if (item.type == 2) {
                holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder.secondaryButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Hides the avatar button on unowned pages that are not profiles, that is
                // unclaimed businesses and localities.
                if (!page.type.equals("profile") && page.owner == null) {
                    holder.secondaryButton.setVisibility(View.GONE);
                }
                // Localities always use a fixed 150dp drawable and clear hasBanner on the page
                // object; tapping the image opens the in-app map.
                if (page.type.equals("locality")) {
                    page.hasBanner = false;
                    holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0F, PageFragment.this.getResources().getDisplayMetrics())));
                    holder.imageView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.locality_banner));
                    holder.imageView.setOnClickListener(view -> this.onLocalityMapClick(view));
                } else {
                    Page bannerPage = page;
                    boolean hasBanner = bannerPage.hasBanner;
                    // Banner sources in order: the page's own uploaded banner, then bannerUrl,
                    // then the banner endpoint when hasBanner is set alongside isGoogleBanner,
                    // else a 60dp strip with no image. Each load shrinks the row to 60dp on error.
                    if (hasBanner && !bannerPage.isGoogleBanner) {
                        holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0F, PageFragment.this.getResources().getDisplayMetrics())));
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TorteTor.loadImage("/page/" + page.pageId + "/banner", new TorteTor.ImageCallback() {
                            @Override
                            public void onError(int code) {
                                try {
                                    // requireContext throws IllegalStateException once the
                                    // fragment is detached; the catch skips the resize then.
                                    Context context = PageFragment.this.requireContext();
                                    holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F,
                                            context.getResources().getDisplayMetrics())));
                                } catch (IllegalStateException ex) {
                                }
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.imageView.setImageBitmap(bitmap);
                            }
                        });
                    } else if (bannerPage.bannerUrl != null) {
                        holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0F, PageFragment.this.getResources().getDisplayMetrics())));
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TorteTor.loadImage(page.bannerUrl, new TorteTor.ImageCallback() {
                            @Override
                            public void onError(int code) {
                                try {
                                    PageFragment.this.requireContext();
                                    holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F,
                                            PageFragment.this.getResources().getDisplayMetrics())));
                                } catch (IllegalStateException ex) {
                                }
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.imageView.setImageBitmap(bitmap);
                            }
                        });
                    } else if (hasBanner) {
                        holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0F, PageFragment.this.getResources().getDisplayMetrics())));
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TorteTor.loadImage("/page/" + page.pageId + "/banner", new TorteTor.ImageCallback() {
                            @Override
                            public void onError(int code) {
                                try {
                                    PageFragment.this.requireContext();
                                    holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F,
                                            PageFragment.this.getResources().getDisplayMetrics())));
                                } catch (IllegalStateException ex) {
                                }
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.imageView.setImageBitmap(bitmap);
                            }
                        });
                    } else {
                        holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, PageFragment.this.getResources().getDisplayMetrics())));
                    }
                }
                // The banner row's action button starts the banner pick through onAvatarEditClick.
                holder.actionButton.setOnClickListener(view -> this.onAvatarEditClick(view));
                Page avatarPage = page;
                if (avatarPage.hasAvatar) {
                    TorteTor.loadImage("/page/" + page.pageId + "/avatar", new TorteTor.ImageCallback() {
                        @Override
                        public void onError(int code) {
                            // A 405 shows the email-verification dialog instead of an avatar; a
                            // 404 marks the page as having no avatar and saves it, so later binds
                            // use the placeholder without a request.
                            if (code == 405) {
                                try {
                                    TorteTor.showTitledDialog(PageFragment.this.requireContext(), "VerifyEmailNagTitle",
                                            "EmailVerificationError");
                                } catch (IllegalStateException ex) {
                                }
                                return;
                            }
                            if (code == 404) {
                                PageFragment.this.adapter.page.hasAvatar = false;
                                PageFragment.this.adapter.page.save();
                            }
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            holder.avatarView.setImageBitmap(bitmap);
                            holder.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Clears the white tint the placeholder branch sets, so a recycled
                            // holder shows the photo in its own colours.
                            holder.avatarView.setColorFilter(null);
                        }
                    });
                } else {
                    // Placeholders: a white business icon for businesses and localities, and a
                    // white person icon on a background colour that ColorUtils derives from the
                    // name for profiles.
                    if (avatarPage.type.equals("business") || page.type.equals("locality")) {
                        holder.avatarView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.ic_business));
                        holder.avatarView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.avatarView.setColorFilter(-1);
                    }
                    if (page.type.equals("profile")) {
                        holder.avatarView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.ic_person));
                        holder.avatarView.setScaleType(ImageView.ScaleType.CENTER);
                        holder.avatarView.setColorFilter(-1);
                        holder.avatarView.setBackgroundColor(ColorUtils.toColor(page.name));
                    }
                }
                holder.secondaryButton.setOnClickListener(view -> this.onPhotoClick(view));
            }

            // Name row: the pencil follows edit mode, and the bookmark badge exists only on
            // business pages, its icon following starred.
            if (item.type == 3) {
                holder.titleView.setText(page.name);
                holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder.actionButton.setOnClickListener(view -> this.onNameEditClick(view));
                if (!PageFragment.this.adapter.page.type.equals("business")) {
                    holder.cardView.setVisibility(View.GONE);
                } else {
                    holder.cardView.setVisibility(View.VISIBLE);
                    holder.cardView.setOnClickListener(view -> this.onBannerEditClick(view));
                    holder.cardView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), page.starred ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark));
                }
            }

            if (item.type == 4) {
                Page blurbPage = page;
                // Profiles without a blurb get a localized default; other types show the blurb
                // even when it is null.
                if (blurbPage.blurb == null && blurbPage.type.equals("profile")) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "ParanormalEnthusiast"));
                } else {
                    holder.titleView.setText(page.blurb);
                }
                holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                holder.actionButton.setOnClickListener(view -> this.onBlurbClick(view));
            }

            // Shown only when buildItems added the stats row, that is when followers or posts are
            // above zero.
            if (item.type == 5) {
                holder.followersCount.setText(String.valueOf(page.totalFollowers));
                holder.postsCount.setText(String.valueOf(page.totalPosts));
            }

            if (item.type == 6) {
                if (editMode) {
                    holder.editSheetButton.setVisibility(View.GONE);
                } else {
                    holder.editSheetButton.setVisibility(View.VISIBLE);
                    holder.editSheetButton.setOnClickListener(view -> this.onMoreOptionsClick(view));
                }
                // The follow button is hidden on the viewer's own page, on pages the viewer owns,
                // and on localities.
                if (!pageKey.equals(TorteTor.getMyPageId())) {
                    String owner = page.owner;
                    if (owner == null || !owner.equals(TorteTor.getMyAccountId())) {
                        holder.followButton.setVisibility(View.VISIBLE);
                        if (page.isFollowed) {
                            holder.followButton.setBackgroundTintList(ContextCompat.getColorStateList(PageFragment.this.getContext(), R.color.accent));
                            holder.followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                            holder.followButton.setText(TorteTor.localized(PageFragment.this.getContext(), "Following"));
                            holder.followButton.setTextColor(ContextCompat.getColor(PageFragment.this.getContext(), R.color.on_accent));
                            // Compound drawables are tinted separately because setting the text
                            // colour does not tint them.
                            for (Drawable drawable : holder.followButton.getCompoundDrawables()) {
                                if (drawable != null) {
                                    drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(PageFragment.this.getContext(),
                                            R.color.on_accent), PorterDuff.Mode.SRC_IN));
                                }
                            }
                        } else {
                            holder.followButton.setBackgroundTintList(ContextCompat.getColorStateList(PageFragment.this.getContext(), R.color.surface));
                            holder.followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add, 0, 0, 0);
                            holder.followButton.setText(TorteTor.localized(PageFragment.this.getContext(), "Follow"));
                            holder.followButton.setTextColor(ContextCompat.getColor(PageFragment.this.getContext(), R.color.accent));
                            for (Drawable drawable : holder.followButton.getCompoundDrawables()) {
                                if (drawable != null) {
                                    drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(PageFragment.this.getContext(),
                                            R.color.accent), PorterDuff.Mode.SRC_IN));
                                }
                            }
                        }
                    } else {
                        holder.followButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.followButton.setVisibility(View.GONE);
                }
                if (page.type.equals("locality")) {
                    holder.followButton.setVisibility(View.GONE);
                }
                Page socialPage = page;
                // With no links at all an edit button invites edits: EditProfile for the owner,
                // SuggestEdits for anyone else or an unowned page. Edit mode and pages without
                // canEdit hide it again below.
                if (socialPage.website == null && socialPage.facebook == null && socialPage.tiktok == null && socialPage.instagram == null
                        && socialPage.youtube == null && socialPage.twitter == null) {
                    holder.editButton.setVisibility(View.VISIBLE);
                    String owner = page.owner;
                    if (owner != null) {
                        if (!owner.equals(TorteTor.getMyAccountId())) {
                            holder.editButton.setText(TorteTor.localized(PageFragment.this.getContext(), "SuggestEdits"));
                        } else {
                            holder.editButton.setText(TorteTor.localized(PageFragment.this.getContext(), "EditProfile"));
                        }
                    } else {
                        holder.editButton.setText(TorteTor.localized(PageFragment.this.getContext(), "SuggestEdits"));
                    }
                } else {
                    holder.editButton.setVisibility(View.GONE);
                }
                if (editMode) {
                    holder.editButton.setVisibility(View.GONE);
                }
                if (!page.canEdit) {
                    holder.editButton.setVisibility(View.GONE);
                }
                holder.editButton.setOnClickListener(view -> this.onSuggestEditsClick(view));
                // In edit mode a page with no links and no phone shows the add-socials button,
                // otherwise the photo button; both open the add-socials sheet.
                if (editMode) {
                    Page editPage = page;
                    if (editPage.website == null && editPage.phone == null && editPage.facebook == null && editPage.instagram == null
                            && editPage.tiktok == null && editPage.youtube == null && editPage.twitter == null) {
                        holder.addSocialsButton.setVisibility(View.VISIBLE);
                        holder.photoButton.setVisibility(View.GONE);
                        holder.addSocialsButton.setText(TorteTor.localized(PageFragment.this.getContext(), "AddSocials"));
                    } else {
                        holder.addSocialsButton.setVisibility(View.GONE);
                        holder.photoButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.addSocialsButton.setVisibility(View.GONE);
                    holder.photoButton.setVisibility(View.GONE);
                }
                holder.addSocialsButton.setOnClickListener(view -> this.onAddSocialsClick(view));
                holder.photoButton.setOnClickListener(view -> this.onEditSocialsClick(view));
                // Each contact and link icon shows only when its value is set.
                holder.callButton.setVisibility(page.phone == null ? View.GONE : View.VISIBLE);
                holder.callButton.setOnClickListener(view -> this.onPhoneClick(view));
                holder.websiteButton.setVisibility(page.website == null ? View.GONE : View.VISIBLE);
                holder.websiteButton.setOnClickListener(view -> this.onWebsiteClick(view));
                holder.facebookButton.setVisibility(page.facebook == null ? View.GONE : View.VISIBLE);
                holder.facebookButton.setOnClickListener(view -> this.onFacebookClick(view));
                holder.instagramButton.setVisibility(page.instagram == null ? View.GONE : View.VISIBLE);
                holder.instagramButton.setOnClickListener(view -> this.onInstagramClick(view));
                holder.tiktokButton.setVisibility(page.tiktok == null ? View.GONE : View.VISIBLE);
                holder.tiktokButton.setOnClickListener(view -> this.onTiktokClick(view));
                holder.youtubeButton.setVisibility(page.youtube == null ? View.GONE : View.VISIBLE);
                holder.youtubeButton.setOnClickListener(view -> this.onYoutubeClick(view));
                holder.twitterButton.setVisibility(page.twitter == null ? View.GONE : View.VISIBLE);
                holder.twitterButton.setOnClickListener(view -> this.onTwitterClick(view));
                // The unblock button is visible only while the page is blocked.
                holder.blockButton.setVisibility(page.blocked ? View.VISIBLE : View.GONE);
                holder.blockButton.setText(TorteTor.localized(PageFragment.this.getContext(), "Unblock"));
                holder.blockButton.setOnClickListener(view -> this.onUnblockClick(view));
            }

            // Privacy row: icon and text follow isPrivate, and its action button, wired in the
            // holder, opens the page menu.
            if (item.type == 7) {
                holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), page.isPrivate ? "ThisProfileIsPrivate" : "ThisProfileIsPublic"));
                holder.imageView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), page.isPrivate ? R.drawable.ic_lock : R.drawable.ic_public));
                holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            }

            // Overview rows share the section name and are told apart by type: 10 header, 19 blog
            // summary, 9 text, 16 edit row.
            if (item.section.equals("Overview")) {
                if (item.type == 10) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "Overview"));
                }
                if (item.type == 19) {
                    holder.titleView.setText(page.blogDescription);
                    // Replaces the placeholder in both its ASCII # and full-width U+FF03 forms
                    // with the blog domain.
                    holder.secondaryText.setText(TorteTor.localized(PageFragment.this.getContext(), "ReadMoreAt#").replace("#", page.blogDomain)
                            .replace("\uff03", page.blogDomain));
                    holder.secondaryText.setOnClickListener(view -> this.onReadMoreClick(view));
                }
                // Falls back to an invitation to write in edit mode and to a localized
                // unknown-place message otherwise.
                if (item.type == 9) {
                    String overview = page.overview;
                    if (overview != null) {
                        holder.titleView.setText(overview);
                    } else if (editMode) {
                        holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "WriteAShortOverview"));
                    } else {
                        holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "WeDontKnowMuchAboutThisPlace"));
                    }
                }
                if (item.type == 16) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "EditOverview"));
                    holder.imageView.setImageDrawable(null);
                    holder.containerView.setOnClickListener(view -> this.onEditOverviewClick(view));
                }
            }

            if (item.section.equals("Posts")) {
                if (item.type == 17) {
                    // Ad rows strip the "AD:" prefix to get the response id that keys nativeAds.
                    String key = postIds.get(item.index).replace("AD:", "");
                    NativeAd nativeAd = nativeAds.get(key);
                    holder.adView.setAd(nativeAd);
                }
                if (item.type == 10) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "Posts"));
                }
                if (item.type == 16) {
                    // Index 0 is the top action row, shown to owners; index 1 is the see-more row
                    // that buildItems adds below business posts.
                    if (item.index == 0) {
                        // On someone else's page the owner is offered PostSomething through
                        // sharePost; on the viewer's own page, ShareExperience.
                        if (!page.pageId.equals(TorteTor.getMyPageId())) {
                            holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "PostSomething"));
                            holder.containerView.setOnClickListener(view -> this.onPostSomethingClick(view));
                        } else {
                            holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "ShareExperience"));
                            holder.containerView.setOnClickListener(view -> this.onShareExperienceClick(view));
                        }
                    } else {
                        holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "SeeMoreResults"));
                        holder.imageView.setImageBitmap(null);
                        holder.containerView.setOnClickListener(view -> this.onRetryClick(view));
                    }
                }
                if (item.type == 13) {
                    // Posts come from the Post cache; a missing or deleted post hides the row
                    // rather than removing it from the list.
                    Post post = Post.fetchPost(postIds.get(item.index));
                    if (post != null) {
                        if (!post.deleted) {
                            holder.postView.setPost(post);
                            holder.postView.setMediaPostLauncher(PageFragment.this.postMediaLauncher);
                            holder.postView.setVisibility(View.VISIBLE);
                        } else {
                            holder.postView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.postView.setVisibility(View.GONE);
                    }
                }
            }

            // User posts follow the same ad, header and post rules as Posts, with an
            // always-present share row.
            if (item.section.equals("UserPosts")) {
                if (item.type == 17) {
                    String key = userPostIds.get(item.index).replace("AD:", "");
                    NativeAd nativeAd = nativeAds.get(key);
                    holder.adView.setAd(nativeAd);
                }
                if (item.type == 10) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "UserExperiences"));
                }
                if (item.type == 16) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "ShareExperience"));
                    holder.containerView.setOnClickListener(view -> this.onUserShareClick(view));
                }
                if (item.type == 13) {
                    Post post = Post.fetchPost(userPostIds.get(item.index));
                    if (post != null) {
                        if (!post.deleted) {
                            holder.postView.setPost(post);
                            holder.postView.setMediaPostLauncher(PageFragment.this.postMediaLauncher);
                            holder.postView.setVisibility(View.VISIBLE);
                        } else {
                            holder.postView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.postView.setVisibility(View.GONE);
                    }
                }
            }

            // Tour rows read page.tours by item.index; the remove button follows edit mode.
            if (item.section.equals("Tours")) {
                if (item.type == 10) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "ToursAndInvestigations"));
                }
                if (item.type == 16) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "AddTourBookingInfo"));
                    holder.containerView.setOnClickListener(view -> this.onAddTourClick(view));
                }
                if (item.type == 12) {
                    holder.titleView.setText(page.tours[item.index].name);
                    holder.secondaryText.setText(page.tours[item.index].domain);
                    holder.actionButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                    Event event = page.tours[item.index];
                    String eventId = event.id;
                    // Image source in order: the event's banner endpoint when hasBanner, then
                    // imageUrl, else a white event icon. Only the success handlers check that the
                    // tour at that index is still the same event.
                    if (event.hasBanner) {
                        TorteTor.loadImage("/event/" + page.tours[item.index].id + "/banner", new TorteTor.ImageCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // the holder may have been rebound to another event meanwhile
                                if (!eventId.equals(page.tours[item.index].id)) {
                                    return;
                                }
                                holder.imageView.setImageBitmap(bitmap);
                                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.imageView.setColorFilter(null);
                                holder.imageView.setImageTintList(null);
                            }

                            @Override
                            public void onError(int code) {
                                holder.imageView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.ic_event));
                                holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                                holder.imageView.setColorFilter(-1);
                            }
                        });
                    } else {
                        String photoUrl = event.imageUrl;
                        if (photoUrl != null) {
                            TorteTor.loadImage(photoUrl, new TorteTor.ImageCallback() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    if (!eventId.equals(page.tours[item.index].id)) {
                                        return;
                                    }
                                    holder.imageView.setImageBitmap(bitmap);
                                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    holder.imageView.setColorFilter(null);
                                    holder.imageView.setImageTintList(null);
                                }

                                @Override
                                public void onError(int code) {
                                    holder.imageView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.ic_event));
                                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                                    holder.imageView.setColorFilter(-1);
                                }
                            });
                        } else {
                            holder.imageView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), R.drawable.ic_event));
                            holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
                            holder.imageView.setColorFilter(-1);
                        }
                    }
                    holder.containerView.setOnClickListener(view -> this.openEventLink(item, view));
                    holder.actionButton.setOnClickListener(view -> this.confirmEventRemoval(item, view));
                }
            }

            // Location rows: header, ad, the closing more-locations row, and one feature card per
            // location id.
            if (item.section.equals("Locations")) {
                if (item.type == 10) {
                    holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "Locations"));
                }
                if (item.type == 17) {
                    String key = locationIds.get(item.index).replace("AD:", "");
                    NativeAd nativeAd = nativeAds.get(key);
                    holder.adView.setAd(nativeAd);
                }
                // The closing row reads NoLocationsYet for an empty list and
                // MoreLocationsComingSoon otherwise; tapping it opens search.
                if (item.type == 18) {
                    if (locationIds.size() == 0) {
                        holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "NoLocationsYet"));
                    } else {
                        holder.titleView.setText(TorteTor.localized(PageFragment.this.getContext(), "MoreLocationsComingSoon"));
                    }
                    holder.containerView.setOnClickListener(view -> this.onLocalityAddClick(view));
                }
                // Location data comes from the Page cache; an uncached id hides the feature view.
                if (item.type == 8) {
                    Page location = Page.fetchPage(locationIds.get(item.index));
                    if (location != null) {
                        holder.featureView.setPage(location);
                        holder.featureView.setVisibility(View.VISIBLE);
                        holder.cardView.setVisibility(View.VISIBLE);
                        holder.cardView.setOnClickListener(view -> this.activatePage(location, view));
                        holder.cardView.setImageDrawable(AppCompatResources.getDrawable(PageFragment.this.getContext(), location.starred ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark));
                    } else {
                        holder.featureView.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Picks the layout by view type; unknown types, including 14 for the trailing empty row
         * and -1 from getItemViewType, get empty_row.
         */
        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            if (viewType == 10) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.title_and_button_layout, group, false), viewType);
            }
            if (viewType == 0) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.error_row, group, false), viewType);
            }
            if (viewType == 18) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.more_locations_view, group, false), viewType);
            }
            if (viewType == 1) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.loading_row, group, false), viewType);
            }
            if (viewType == 2) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.banner_layout, group, false), viewType);
            }
            if (viewType == 3) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.title_sublabel_button_layout, group, false), viewType);
            }
            if (viewType == 4) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.title_subtitle_layout, group, false), viewType);
            }
            if (viewType == 5) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.page_stats_layout, group, false), viewType);
            }
            if (viewType == 6) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.page_socials_layout, group, false), viewType);
            }
            if (viewType == 16) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.add_row, group, false), viewType);
            }
            if (viewType == 7) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.item_privacy_note, group, false), viewType);
            }
            if (viewType == 8) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.feature_layout, group, false), viewType);
            }
            if (viewType == 9) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.text_layout, group, false), viewType);
            }
            if (viewType == 19) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.secondary_label_layout, group, false), viewType);
            }
            if (viewType == 12) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.page_tour_layout, group, false), viewType);
            }
            if (viewType == 13) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.post_layout, group, false), viewType);
            }
            if (viewType == 15) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.location_layout, group, false), viewType);
            }
            if (viewType == 17) {
                return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.post_ad, group, false), viewType);
            }
            return new PageViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.empty_row, group, false), viewType);
        }

        /**
         * In edit mode a refresh only leaves edit mode and rebuilds, keeping the data. Otherwise
         * it drops cached entries for the page and the first page of each list, clears all lists,
         * cursors and ads, bumps loadGeneration and loads the page again.
         */
        public void reset() {

            if (editMode) {

                editMode = false;
                loadingPage = false;

                postRebuild();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                return;
            }

            if (page != null) {
                // Keys match the URIs the loaders request with cursor "0", so the reload asks the
                // server for fresh first pages.
                TorteTor.getInstance().imageCache.removeEntry("/page/" + pageKey);
                TorteTor.getInstance().imageCache.removeEntry("/page/" + pageKey + "/posts/page/0");
                TorteTor.getInstance().imageCache.removeEntry("/page/" + pageKey + "/user_posts/page/0");
                TorteTor.getInstance().imageCache.removeEntry("/page/" + pageKey + "/follow_requests");
                TorteTor.getInstance().imageCache.removeEntry("/page/" + pageKey + "/locations/page/0");
            }

            nativeAds.clear();

            // page is cleared before loadPage so buildItems shows the loading row until data
            // arrives.
            page = null;
            adCounter = 7;

            postIds.clear();
            userPostIds.clear();
            locationIds.clear();
            extraItems.clear();

            postsCursor = "0";
            userPostsCursor = "0";
            localitiesCursor = "0";

            loadFailed = false;
            loadingPosts = false;
            loadingUserPosts = false;
            loadingLocalities = false;
            // Makes every reply to an earlier request drop itself.
            loadGeneration++;

            loadPage();
        }

        /**
         * Recomputes the rows from scratch. Error and loading each replace the whole list with one
         * row. Otherwise the order is banner, name, blurb, stats and socials, then privacy,
         * location, overview, tours, posts, user posts, locations, and a trailing empty row.
         */
        public void buildItems() {

            items.clear();

            if (loadFailed) {
                items.add(new RowItem(0, "Error", 0));
                return;
            }

            if (page == null || loadingPage) {
                items.add(new RowItem(0, "Loading", 1));
                return;
            }

            items.add(new RowItem(0, "Banner", 2));
            items.add(new RowItem(0, "Name", 3));

            if (!page.type.equals("business") && !page.type.equals("locality")) {
                items.add(new RowItem(0, "Blurb", 4));
            }

            if (page.totalFollowers > 0 || page.totalPosts > 0) {
                items.add(new RowItem(0, "Stats", 5));
            }

            items.add(new RowItem(0, "Socials", 6));

            // Localities drop the socials row again while in edit mode.
            if (page.type.equals("locality") && editMode) {
                items.remove(items.size() - 1);
            }

            if (!page.type.equals("locality")) {

                // Privacy row: non-business pages in edit mode, limited private pages, or the
                // viewer's own private non-business page.
                if (!page.type.equals("business") && editMode) {
                    items.add(new RowItem(0, "Privacy", 7));
                }
                else if (page.isLimited && page.isPrivate) {
                    items.add(new RowItem(0, "Privacy", 7));
                }
                else if (!page.type.equals("business") && page.isPrivate && page.pageId.equals(TorteTor.getMyPageId())) {
                    items.add(new RowItem(0, "Privacy", 7));
                }
            }

            if (page.type.equals("business") || page.type.equals("locality")) {
                // Location row for businesses and localities that have an address, a state with a
                // country, or coordinates, and always in edit mode.
                if (page.formattedAddress != null || (page.state != null && page.country != null) || (page.longitude != null && page.latitude != null) || editMode) {
                    items.add(new RowItem(0, "Location", 15));
                }
            }

            // A blog replaces the overview text with a blog summary; businesses always show an
            // overview; other non-locality pages show one only while editing.
            if (page.blog != null) {
                items.add(new RowItem(0, "Overview", 10));
                items.add(new RowItem(0, "Overview", 19));
            }
            else if (page.type.equals("business")) {
                items.add(new RowItem(0, "Overview", 10));
                items.add(new RowItem(0, "Overview", 9));
                if (editMode) {
                    items.add(new RowItem(0, "Overview", 16));
                }
            }
            else if (!page.type.equals("locality") && editMode) {
                items.add(new RowItem(0, "Overview", 10));
                items.add(new RowItem(0, "Overview", 9));
                items.add(new RowItem(0, "Overview", 16));
            }

            // Tours show for businesses that have tours or are being edited; the add row is added
            // only while editing.
            if (page.type.equals("business") && (page.tours.length > 0 || editMode)) {
                items.add(new RowItem(0, "Tours", 10));
                for (int i = 0; i < page.tours.length; i++) {
                    items.add(new RowItem(i, "Tours", 12));
                }
                if (editMode) {
                    items.add(new RowItem(0, "Tours", 16));
                }
            }

            if (!page.type.equals("locality")) {
                // The posts section shows when there are posts, while loading, or when the viewer
                // owns the page; owners also get the top action row.
                if (postIds.size() > 0 || loadingPosts || page.pageId.equals(TorteTor.getMyPageId()) || (page.owner != null && page.owner.equals(TorteTor.getMyAccountId()))) {

                    items.add(new RowItem(0, "Posts", 10));

                    if (page.pageId.equals(TorteTor.getMyPageId()) || (page.owner != null && page.owner.equals(TorteTor.getMyAccountId()))) {
                        items.add(new RowItem(0, "Posts", 16));
                    }

                    // business pages show only the first two posts until expanded
                    for (int i = 0; i < postIds.size() && (i < 2 || expandAllPosts || !page.type.equals("business")); i++) {
                        if (postIds.get(i).contains("AD:")) {
                            items.add(new RowItem(i, "Posts", 17));
                        } else {
                            items.add(new RowItem(i, "Posts", 13));
                        }
                    }

                    // The see-more row follows business posts while unexpanded or while more pages
                    // remain. With 5 posts loaded and expandAllPosts false, two posts and see-more
                    // show; once expanded, all 5 show and see-more stays only while postsCursor is
                    // non-null.
                    if (loadingPosts) {
                        items.add(new RowItem(0, "Posts", 1));
                    }
                    else if (page.type.equals("business") && (postsCursor != null || !expandAllPosts)) {
                        items.add(new RowItem(1, "Posts", 16));
                    }
                }
            }

            // Business pages always get the user-posts header and share row, even with no user
            // posts yet.
            if (page.type.equals("business")) {
                items.add(new RowItem(0, "UserPosts", 10));
                items.add(new RowItem(0, "UserPosts", 16));
                for (int i = 0; i < userPostIds.size(); i++) {
                    if (userPostIds.get(i).contains("AD:")) {
                        items.add(new RowItem(i, "UserPosts", 17));
                    } else {
                        items.add(new RowItem(i, "UserPosts", 13));
                    }
                }
                if (loadingUserPosts) {
                    items.add(new RowItem(0, "UserPosts", 1));
                }
            }

            if (page.type.equals("locality")) {
                for (int i = 0; i < locationIds.size(); i++) {
                    if (locationIds.get(i).contains("AD:")) {
                        items.add(new RowItem(i, "Locations", 17));
                    } else {
                        items.add(new RowItem(i, "Locations", 8));
                    }
                }
                // The more-locations row appears only after paging has ended and no request is
                // running.
                if (loadingLocalities) {
                    items.add(new RowItem(0, "Locations", 1));
                }
                else if (localitiesCursor == null) {
                    items.add(new RowItem(0, "Locations", 18));
                }
            }

            items.add(new RowItem(0, "Empty", 14));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Defers the rebuild to the RecyclerView's message queue so it runs on the main thread
         * after the current work; needs recyclerView, which onCreateView sets.
         */
        public void postRebuild() {
            recyclerView.post(() -> this.rebuildAndNotify());
        }

        /**
         * fromGoogleId makes loadPage use the google lookup path; a successful fetch clears it.
         */
        public void loadByGoogleId(String key) {
            pageKey = key;
            fromGoogleId = true;
            loadPage();
        }

        /**
         * Returns -1 for a position past the end, which onCreateViewHolder maps to empty_row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= items.size()) {
                return -1;
            }
            return items.get(position).type;
        }

        /**
         * Loads by internal page id; fromGoogleId is left as it was.
         */
        public void loadById(String key) {
            pageKey = key;
            loadPage();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PageViewHolder) holder, position);
        }

        /**
         * Stores the ad by response id, then inserts its id on the main thread. Ads without
         * response info or id are dropped; when the fragment is detached the ad stays in the map
         * but is not inserted.
         */
        public void onAdLoaded(NativeAd nativeAd) {
            ResponseInfo responseInfo = nativeAd.getResponseInfo();
            if (responseInfo == null) {
                return;
            }
            String responseId = responseInfo.getResponseId();
            if (responseId == null) {
                return;
            }
            Map<String, NativeAd> map = nativeAds;
            if (map == null) {
                return;
            }
            map.put(responseId, nativeAd);

            Activity activity = null;
            try {
                activity = PageFragment.this.requireActivity();
            } catch (Exception e) {
            }
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> this.insertAd(responseId));
        }

        /**
         * index is the position within the section's source (postIds, userPostIds, locationIds or
         * page.tours), section names the group, and type is the view type.
         */
        private class RowItem {
            final int index;
            final String section;
            final int type;

            public RowItem(int index, String section, int type) {
                this.index = index;
                this.section = section;
                this.type = type;
            }
        }

        /**
         * Looks up only the views its type's layout has; the others stay null, which is why
         * bindItem branches on type before touching fields.
         */
        class PageViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public ImageButton actionButton;
            public TextView secondaryText;
            public ImageView imageView;
            public View containerView;
            public ProgressBar progressBar;
            public ImageView avatarView;
            public ImageButton secondaryButton;
            public AppCompatImageButton cardView;
            public TextView followersCount;
            public TextView postsCount;
            public ImageButton facebookButton;
            public ImageButton twitterButton;
            public ImageButton tiktokButton;
            public ImageButton instagramButton;
            public ImageButton youtubeButton;
            public ImageButton callButton;
            public ImageButton websiteButton;
            public ImageButton editSheetButton;
            public Button followButton;
            public Button blockButton;
            public Button editButton;
            public Button addSocialsButton;
            public ImageButton photoButton;
            public PostView postView;
            public FeatureView featureView;
            public AdView adView;

            PageViewHolder(View view, int type) {
                super(view);

                if (type == 10) {
                    titleView = (TextView) view.findViewById(R.id.titleText);
                    actionButton = (ImageButton) view.findViewById(R.id.actionButton);
                }
                else if (type == 0) {
                    titleView = (TextView) view.findViewById(R.id.titleText);
                    secondaryText = (TextView) view.findViewById(R.id.secondaryText);
                    imageView = (ImageView) view.findViewById(R.id.errorImage);
                }
                else if (type == 18) {
                    titleView = (TextView) view.findViewById(R.id.titleText);
                    containerView = view.findViewById(R.id.moreLocationsView);
                }
                else if (type == 19) {
                    titleView = (TextView) view.findViewById(R.id.secondaryText);
                    secondaryText = (TextView) view.findViewById(R.id.subtitleText);
                }
                else if (type == 1) {
                    progressBar = (ProgressBar) view.findViewById(R.id.loadingProgress);
                }
                else if (type == 2) {
                    imageView = (ImageView) view.findViewById(R.id.bannerImage);
                    avatarView = (ImageView) view.findViewById(R.id.avatarImage);
                    actionButton = (ImageButton) view.findViewById(R.id.bannerActionButton);
                    secondaryButton = (ImageButton) view.findViewById(R.id.bannerSecondaryButton);
                }
                else if (type == 3) {
                    titleView = (TextView) view.findViewById(R.id.titleText);
                    actionButton = (ImageButton) view.findViewById(R.id.actionButton);
                    cardView = (AppCompatImageButton) view.findViewById(R.id.badgeIcon);
                }
                else if (type == 4) {
                    titleView = (TextView) view.findViewById(R.id.titleText);
                    actionButton = (ImageButton) view.findViewById(R.id.actionButton);
                }
                else if (type == 5) {
                    followersCount = (TextView) view.findViewById(R.id.followersText);
                    postsCount = (TextView) view.findViewById(R.id.postsText);
                }
                else if (type == 6) {
                    facebookButton = (ImageButton) view.findViewById(R.id.facebookButton);
                    twitterButton = (ImageButton) view.findViewById(R.id.twitterButton);
                    tiktokButton = (ImageButton) view.findViewById(R.id.tiktokButton);
                    instagramButton = (ImageButton) view.findViewById(R.id.instagramButton);
                    youtubeButton = (ImageButton) view.findViewById(R.id.youtubeButton);
                    callButton = (ImageButton) view.findViewById(R.id.phoneButton);
                    websiteButton = (ImageButton) view.findViewById(R.id.websiteButton);
                    editSheetButton = (ImageButton) view.findViewById(R.id.editSheetButton);
                    editSheetButton = (ImageButton) view.findViewById(R.id.editSheetButton);
                    followButton = (Button) view.findViewById(R.id.followButton);
                    blockButton = (Button) view.findViewById(R.id.blockButton);
                    editButton = (Button) view.findViewById(R.id.editButton);
                    addSocialsButton = (Button) view.findViewById(R.id.addSocialsButton);
                    photoButton = (ImageButton) view.findViewById(R.id.photoButton);
                    // The follow listener is set once at creation because it needs no row data.
                    followButton.setOnClickListener(v -> this.onFollowClick(v));
                }
                else if (type == 16) {
                    titleView = (TextView) view.findViewById(R.id.subtitleText);
                    imageView = (ImageView) view.findViewById(R.id.addImage);
                    containerView = view.findViewById(R.id.addRowContainer);
                }
                else if (type == 13) {
                    postView = (PostView) view.findViewById(R.id.postView);
                }
                else if (type == 8) {
                    featureView = (FeatureView) view.findViewById(R.id.featureView);
                    cardView = (AppCompatImageButton) view.findViewById(R.id.badgeIcon);
                }
                else if (type == 15) {
                    titleView = (TextView) view.findViewById(R.id.locationTitle);
                    actionButton = (ImageButton) view.findViewById(R.id.actionButton);
                }
                else if (type == 12) {
                    titleView = (TextView) view.findViewById(R.id.tourTitle);
                    secondaryText = (TextView) view.findViewById(R.id.tourSubtitle);
                    imageView = (ImageView) view.findViewById(R.id.tourImage);
                    actionButton = (ImageButton) view.findViewById(R.id.tourButton);
                    // The whole tour row is the click target that opens the event link.
                    containerView = view;
                }
                else if (type == 7) {
                    imageView = (ImageView) view.findViewById(R.id.privacyIcon);
                    titleView = (TextView) view.findViewById(R.id.privacyTitle);
                    actionButton = (ImageButton) view.findViewById(R.id.actionButton);
                    // The privacy row's action button opens the page menu; the listener is set
                    // once at creation.
                    actionButton.setOnClickListener(v -> this.onPageMenuClick(v));
                }
                else if (type == 9) {
                    titleView = (TextView) view.findViewById(R.id.overviewText);
                }
                else if (type == 17) {
                    adView = (AdView) view.findViewById(R.id.adView);
                }
            }

            private void onFollowClick(View view) {
                PageFragment.this.toggleFollow();
            }

            private void onPageMenuClick(View view) {
                PageFragment.this.showPageMenu();
            }
        }
    }
}
