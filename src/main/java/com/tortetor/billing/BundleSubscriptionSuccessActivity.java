package com.tortetor.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tortetor.R;

/**
 * Thank-you screen shown after a bundle purchase; the done button closes it.
 */
public final class BundleSubscriptionSuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bundle_subscription_success);
    }

    public void doneAction(View view) {
        finish();
    }
}
