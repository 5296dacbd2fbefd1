package com.tortetor.billing;

import api.ApiRequest;

import org.json.JSONObject;

/**
 * Redraws the fragment after the logout request finishes, whatever the result.
 */
class SubscriptionUpdateCallback implements ApiRequest.ResultCallback {
    final SubscriptionFragmentNew fragment;

    SubscriptionUpdateCallback(SubscriptionFragmentNew fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(int statusCode, JSONObject responseData) {
        // requireActivity expects an attached host, so a late response after detach fails here.
        fragment.requireActivity().runOnUiThread(fragment::updateView);
    }

    @Override
    public void onError(String errorMessage, int statusCode, JSONObject errorData) {
        fragment.requireActivity().runOnUiThread(fragment::updateView);
    }
}
