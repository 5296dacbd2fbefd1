package com.shopify.checkoutsheetkit;

import android.content.Context;

/**
 * Stand-in for Shopify Checkout Sheet Kit's event processor: the app subclasses it to hear how a
 * checkout ended.
 */
public abstract class DefaultCheckoutEventProcessor {
    private final Context context;

    public DefaultCheckoutEventProcessor(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract void onCheckoutCompleted();

    public abstract void onCheckoutFailed(CheckoutException error);

    public abstract void onCheckoutCanceled();
}
