/*
 * Receives the result of the push-test request that SearchFragment.sendPushTest makes. On success
 * it finishes the host activity and the activities beneath it in the task; on failure it shows a
 * dialog asking whether the user is logged in.
 */
package com.tortetor.community;

import com.tortetor.utils.TorteTor;

import api.ApiRequest;

import org.json.JSONObject;

class PushTestCallback implements ApiRequest.ResultCallback {
        final SearchFragment fragment;
        PushTestCallback(SearchFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(int result, JSONObject json) {
            // Close all activities of the app.
            fragment.requireActivity().finishAffinity();
        }

        @Override
        public void onError(String message, int statusCode, JSONObject requestParameters) {
            TorteTor.showMessageDialog(fragment.getContext(), "There was an error... are you logged in?");
        }
    }
