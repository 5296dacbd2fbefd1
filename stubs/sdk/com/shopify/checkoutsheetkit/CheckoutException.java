package com.shopify.checkoutsheetkit;

/**
 * Stand-in for Shopify Checkout Sheet Kit's checkout error.
 */
public class CheckoutException extends Exception {
    public CheckoutException(String message) {
        super(message);
    }
}
