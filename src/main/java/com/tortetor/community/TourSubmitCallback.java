package com.tortetor.community;

import com.tortetor.utils.TorteTor;

import api.ApiRequest;

import org.json.JSONObject;

/**
 * Handles the response to the tour submission and, when a local image was picked, chains the
 * banner upload.
 */
class TourSubmitCallback implements ApiRequest.ResultCallback {

    final AddTourActivity activity;
    final String[] imagePaths;

    TourSubmitCallback(AddTourActivity activity, String[] imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public void onSuccess(int status, JSONObject data) {

        String eventId;

        try {
            // Without an event_id the banner cannot be linked, so the request is treated as failed
            // and loading ends.
            eventId = data.getString("event_id");
        } catch (Exception e) {
            // An Unknown response from the server
            // Display an alert message and return.
            TorteTor.showAlert(this.activity, "ThereWasAnError");
            this.activity.endLoading();
            return;
        }

        // Check whether a local image file was picked for this tour.
        if (this.activity.imageFile != null) {

            // A local image file exists that needs
            // to be submitted.
            TorteTor.sendPostRequest(
                    "/event/" + eventId + "/banner",
                    null,
                    this.imagePaths,
                    this.activity,
                    new BannerUploadCallback(this, eventId)

            );

            return;

        }

        // The event has been submitted and no image
        // needs to be uploaded.
        // Simply notify the user and quit the activity.
        TorteTor.showAlertThen(
                this.activity,
                "ThanksForYourContribution",
                this.activity::finish
        );

    }

    @Override
    public void onError(String error, int status, JSONObject data) {
        this.activity.endLoading();

        // Status 409 means a tour company already exists for this location.
        if (status == 400) {
            TorteTor.showAlert(this.activity, "InvalidDataTryAgain");

        } else if (status == 409) {
            TorteTor.showAlert(this.activity, "TourCompanyAlreadyExistsForThisLocation");

        } else {
            TorteTor.showAlert(this.activity, "ThereWasAnError");

        }

    }

}
