package com.shopify.checkoutsheetkit;

import android.app.Activity;

/**
 * Stand-in for Shopify Checkout Sheet Kit's entry point (the SDK is not served here). present()
 * opens no sheet and takes no payment: it reports a failed checkout to the event processor, so
 * nothing is ever bought through it.
 */
public final class ShopifyCheckoutSheetKit {
    private ShopifyCheckoutSheetKit() {
    }

    public static void present(String checkoutUrl, Activity activity, DefaultCheckoutEventProcessor processor) {
        activity.runOnUiThread(() -> processor.onCheckoutFailed(
                new CheckoutException("Checkout is not available in this build: " + checkoutUrl)));
    }
}
