/*
 * Forwards an API result, success or error alike, to SubscriptionFragmentNew by posting its
 * updateView on the UI thread while the fragment still has an activity.
 */
package com.tortetor.billing;

import api.ApiRequest;

import android.app.Activity;

import org.json.JSONObject;

class SubscriptionUpdateCallback implements ApiRequest.ResultCallback {
    final SubscriptionFragmentNew fragment;

    SubscriptionUpdateCallback(SubscriptionFragmentNew fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject responseData) {
        // A late response after detach finds no host activity and is skipped.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(fragment::updateView);
        }
    }

    @Override
    public void onError(String errorMessage, int statusCode, JSONObject errorData) {
        // The error path redraws too, so the view reflects whatever state the failed call left
        // behind.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(fragment::updateView);
        }
    }
}
