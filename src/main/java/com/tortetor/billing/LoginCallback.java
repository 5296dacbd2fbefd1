/*
 * Acts as the result callback for the logout started from SubscriptionFragment. On success and on
 * error alike, it restores the fragment's content and login button on the UI thread and then opens
 * LoginActivity.
 */
package com.tortetor.billing;

import android.content.Intent;

import com.tortetor.authentication.LoginActivity;

import api.ApiRequest;

import org.json.JSONObject;

class LoginCallback
        implements ApiRequest.ResultCallback {

    /**
     * Holds a strong reference to the fragment, so the fragment stays reachable until the request
     * reports back.
     */
    final SubscriptionFragment fragment;

    LoginCallback(SubscriptionFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void onSuccess(int code, JSONObject data) {
        // requireActivity throws if the fragment has detached. Both paths catch
        // that.
        try {
            fragment.requireActivity().runOnUiThread(this::updateSubscriptionUiAsync);
            Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
            fragment.requireContext().startActivity(intent);
        } catch (Exception e) { }
    }

    @Override
    public void onError(String message, int code, JSONObject data) {
        try {
            fragment.requireActivity().runOnUiThread(this::updateSubscriptionUi);
            Intent intent = new Intent(fragment.getContext(), LoginActivity.class);
            fragment.requireContext().startActivity(intent);
        } catch (Exception e) { }
    }

    private void updateSubscriptionUi() {
        fragment.showContentAsync();
        fragment.updateLoginButton();
    }

    private void updateSubscriptionUiAsync() {
        fragment.showContentAsync();
        fragment.updateLoginButton();
    }
}
