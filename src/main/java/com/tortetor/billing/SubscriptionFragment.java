/*
 * Shows a table row for each of the four apps in PRODUCTS, marking that app's stored subscription
 * or bundle as active, owned by another account, expired or absent, with a matching action button.
 * onCreateView binds the views and calls populateProducts, which reads the subscription_* settings
 * and rebuilds the rows. A refresh shows the spinner and asks BillingManager to re-check, with
 * this fragment as the callback; onSuccess and onError then post showContent and populateProducts
 * to the UI thread. Logging off goes through a confirm dialog and LoginCallback. The troubleshoot
 * button appears only after a user-requested refresh leaves the user unsubscribed, and it opens a
 * support page carrying a Base64 JSON report.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import graphics.DrawableUtils;
import app.dialog.GenericDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and as the BillingCallback handed to
 * BillingManager.subscribe and launchPurchaseFlow.
 */
public class SubscriptionFragment extends Fragment implements View.OnClickListener, BillingManager.BillingCallback {

    /**
     * These fields are bound in onCreateView, and showLoading and showContent change their
     * visibility, so neither may run before the view exists.
     */
    Button refreshButton;
    Button loginButton;
    Button troubleshootButton;
    ProgressBar progressBar;
    /**
     * This field is assigned in populateProducts rather than onCreateView, so showLoading and
     * showContent depend on populateProducts having run at least once.
     */
    Button manageButton;
    Button bundleButton;
    View rootView;

    /**
     * refreshSubscriptions sets this flag and sendTroubleshootingEmail clears it. While it is true
     * and the user is not subscribed, showContent reveals the troubleshoot button.
     */
    boolean refreshRequested = false;

    /**
     * Kept from onCreateView so that populateProducts can clear the table and inflate rows again
     * later from billing callbacks.
     */
    TableLayout subscriptionTable = null;
    ViewGroup container = null;
    LayoutInflater inflater;

    /**
     * When hideBackMenu is true, populateProducts hides the close button. onSaveInstanceState and
     * restoreState carry the flag across recreation.
     */
    public SubscriptionFragment(boolean _hideBackMenu) {
        hideBackMenu = _hideBackMenu;
    }
    /**
     * The framework recreates fragments through a public no-argument constructor, and this one
     * leaves hideBackMenu false until restoreState runs.
     */
    public SubscriptionFragment() { }

    /**
     * Display order is fixed here, but populateProducts moves the entry whose productId equals
     * TorteTor.appVariant to the front. Each productId also forms the "subscription_<id>"
     * settings keys.
     */
    public static final ProductInfo[] PRODUCTS = new ProductInfo[] {
        new ProductInfo("TorteTor Original", "original", "jsample.tortetor", DrawableIds.originalIcon),
            new ProductInfo("TorteTor SLS", "sls", "jsample.ghosttubesls", DrawableIds.slsIcon),
            new ProductInfo("TorteTor VOX", "vox", "com.tortetor.vox", DrawableIds.voxIcon),
            new ProductInfo("TorteTor SEER","seer","com.tortetor.seer", DrawableIds.seerIcon),
    };


    boolean hideBackMenu = false;

    /**
     * Positive handler of the logoff dialog: the dialog closes and the spinner shows before the
     * logout request starts. LoginCallback then restores the content and opens login, whatever the
     * outcome.
     */
    private void onLogoffConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        requireActivity().runOnUiThread(this::showLoadingAsync);
        TorteTor.logout(new LoginCallback(this));
    }

    /**
     * Static because it touches no fragment state; it only closes the dialog.
     */
    private static void onDialogCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    /**
     * Immutable description of one product row. iconRes is loaded through DrawableUtils, and
     * packageName is used both for the installed check and for the store link.
     */
    public static class ProductInfo {
        public final String title;
        public final String productId;
        public final int iconRes;
        public final String packageName;

        /**
         * The parameters come in the order title, productId, packageName, icon, which differs from
         * the field order, and the PRODUCTS entries follow this parameter order.
         */
        ProductInfo(String _title, String _productId, String _packageName, int _icon) {
            title = _title;
            productId = _productId;
            iconRes = _icon;
            packageName = _packageName;
        }
    }

    /**
     * Runs as the confirm action of the login-required dialog that onError shows for 401 and 403.
     */
    private void openLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    /**
     * Hides the refresh, login, manage and troubleshoot buttons and shows the spinner;
     * bundleButton is left as it is. It must run on the UI thread, which showLoadingAsync
     * arranges.
     */
    private void showLoading() {
        refreshButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        manageButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        troubleshootButton.setVisibility(View.GONE);
    }

    /**
     * Undoes showLoading. The login button is only ever made visible here, never hidden, so hiding
     * it when logged out is left to updateLoginButton.
     */
    private void showContent() {
        refreshButton.setVisibility(View.VISIBLE);
        if (TorteTor.isLoggedIn())
            loginButton.setVisibility(View.VISIBLE);
        manageButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The troubleshoot button appears only after a user-requested refresh that still ends
        // unsubscribed. An automatic refresh, or a refresh that finds an active subscription,
        // keeps it hidden.
        boolean showTroubleshootButton = refreshRequested && !TorteTor.isSubscribed();
        troubleshootButton.setVisibility(showTroubleshootButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores hideBackMenu before anything else, so that populateProducts sees the restored value
     * when it runs at the end.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        this.container = container;
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        rootView = inflater.inflate(LayoutIds.subscriptionLayout, container, false);

        subscriptionTable = rootView.findViewById(ViewIds.subscriptionTable);

        refreshButton = rootView.findViewById(ViewIds.refreshButton);
        refreshButton.setOnClickListener(this);

        loginButton = rootView.findViewById(ViewIds.loginButton);
        loginButton.setOnClickListener(this);

        progressBar = rootView.findViewById(ViewIds.progressBar);
        // Both the spinner and the troubleshoot button start hidden, so the first screen shows
        // content until a refresh begins.
        progressBar.setVisibility(View.GONE);

        bundleButton = rootView.findViewById(ViewIds.bundleButton);
        bundleButton.setOnClickListener(this);

        troubleshootButton = rootView.findViewById(ViewIds.troubleshootButton);
        troubleshootButton.setOnClickListener(this);
        troubleshootButton.setVisibility(View.GONE);

        // The bundle offer is hidden when the user already has everything, when billing is not
        // READY, or when neither bundle product has loaded. Nothing in this class shows the button
        // again later.
        if (TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL) {
            bundleButton.setVisibility(View.GONE);
        } else if (BillingManager.getSharedInstance().state != BillingManager.BillingState.READY) {
            bundleButton.setVisibility(View.GONE);
        } else if (BillingManager.getSharedInstance().annualBundleProduct == null && BillingManager.getSharedInstance().bundleProduct == null) {
            bundleButton.setVisibility(View.GONE);
        }

        // populateProducts inflates every row with this inflater, so it has to be stored before
        // that call.
        this.inflater = inflater;
        // Runs after loginButton is bound; otherwise setText would fail on a null reference.
        updateLoginButton();
        populateProducts();

        return rootView;
    }

    /**
     * Builds a JSON summary of every stored subscription, Base64-encodes it (URL-safe),
     * and opens the support contact page with it as a query parameter. If encoding or launching
     * fails, it opens the page without data. If that also fails, it does nothing.
     */
    void sendTroubleshootingEmail() {
        // Clearing the flag hides the troubleshoot button at the next showContent until the user
        // refreshes again.
        refreshRequested = false;
        JSONArray subscriptions = new JSONArray();

        // Covers the four product ids plus "bundle". Types with no stored transaction id are
        // skipped, so a user with no purchases sends an empty currentSubscriptions array.
        String[] subTypes = new String[] { "original", "sls", "vox", "seer", "bundle" };
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);

        for (int i = 0; i < subTypes.length; i++) {
            String subType = subTypes[i];
            String transId = TorteTor.getStringSetting("subscription_" +subType +"_transaction_id", "");

            if (transId.equals(""))
                continue;

            String userId = TorteTor.getStringSetting("subscription_" +subType +"_user_id", "");

            // The bundle owner is stored under a key without the type, unlike the per-app entries;
            // populateProducts reads the same key.
            if (subType.equals("bundle"))
                userId = TorteTor.getStringSetting("subscription_user_id", "");

            long expireDate = TorteTor.getLongSetting("subscription_" +subType, 0);
            // includes defaults to the type itself, so a per-app entry without a stored list
            // passes the app check only when it matches the running variant.
            String includes = TorteTor.getStringSetting("subscription_" +subType +"_includes", subType);

            Date date = new Date(expireDate);
            String expiryDate = dateFmt.format(date);
            String subscriptionState = "ACTIVE";

            // The checks run in order and the first match wins. An expiry below 31501800 is
            // reported as cancelled before time, account or app are compared. In the last check,
            // includes "original,sls" with appVariant "vox" upper-cases to "ORIGINAL,SLS", which
            // lacks "VOX", so the status becomes WRONG APP.
            if (expireDate < 31501800)
                subscriptionState = "CANCELLED/REFUNDED";
            else if (date.getTime() < System.currentTimeMillis())
                subscriptionState = "EXPIRED";
            else if (!userId.equals("") && !userId.equals(TorteTor.getMyAccountId()))
                subscriptionState = "INCORRECT USER";
            else if (!includes.toUpperCase().contains(TorteTor.appVariant.toUpperCase()))
                subscriptionState = "WRONG APP";

            JSONObject subData = new JSONObject();

            // Each put has its own try, so one key that fails still leaves the rest of the entry
            // in place.
            try {
                subData.put("transactionId", TorteTor.getStringSetting("subscription_" +subType +"_transaction_id", ""));
            } catch (Exception ignored) {}
            try {
                subData.put("user", userId);
            } catch (Exception ignored) {}
            try {
                subData.put("email", TorteTor.getStringSetting("subscription_" +subType +"_email", ""));
            } catch (Exception ignored) {}
            try {
                subData.put("includes", TorteTor.getStringSetting("subscription_" +subType +"_includes", ""));
            } catch (Exception ignored) {}
            try {
                subData.put("expires", expiryDate);
            } catch (Exception ignored) {}
            try {
                subData.put("status", subscriptionState);
            } catch (Exception ignored) {}

            // The entry is appended even if some of its keys failed to be set.
            subscriptions.put(subData);
        }

        // Top-level report. previousSubscriptions is always sent as an empty array, and
        // currentSubscriptions holds the entries built above.
        JSONObject data = new JSONObject();

        try {
            data.put("userId", TorteTor.getMyAccountId());
        } catch (Exception ignored) {}
        try {
            data.put("email", TorteTor.getEmail());
        } catch (Exception ignored) {}
        try {
            data.put("deviceId", TorteTor.getAppDeviceId());
        } catch (Exception ignored) {}
        try {
            data.put("app", TorteTor.appVariant);
        } catch (Exception ignored) {}
        try {
            data.put("previousSubscriptions", new JSONArray());
        } catch (Exception ignored) {}
        try {
            data.put("currentSubscriptions", subscriptions);
        } catch (Exception ignored) {}


        try {
            // URL_SAFE avoids + and / in the payload, and NO_WRAP keeps it on one line, so it can
            // go straight into the query string. Any exception from encoding or launching falls
            // through to the plain page below.
            String base64Encoded = android.util.Base64.encodeToString(data.toString().getBytes("UTF-8"), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            String fullUrl = "https://support.example/contact?reason=Subscription Troubleshooting&data=" + base64Encoded;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)));
        } catch (Exception e) {
            try {
                // Second attempt without the report; if this also fails, the exception is
                // swallowed and nothing opens.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/contact?reason=Subscription Troubleshooting")));
            } catch (Exception e1) {
            }
        }
    }

    /**
     * One listener for every button bound in onCreateView and populateProducts, dispatched on the
     * view id. Row action buttons use their own listeners.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.closeButton) {
            // Close the popup
            goBack();
        } else if (view.getId() == ViewIds.manageButton) {
            openPlaySubscriptions();
        } else if (view.getId() == ViewIds.loginButton) {
            confirmLogoff();
        } else if (view.getId() == ViewIds.refreshButton) {
            refreshSubscriptions();
        } else if (view.getId() == ViewIds.bundleButton) {
            // Opens BundleSubscriptionActivity directly, without the confirm dialog that the
            // manage dialog shows first.
            Intent intent = new Intent(getContext(), BundleSubscriptionActivity.class);
            requireContext().startActivity(intent);
        } else if (view.getId() == ViewIds.troubleshootButton) {
            sendTroubleshootingEmail();
        }
    }

    /**
     * A logged-in user is asked before logging off; a logged-out user goes straight to
     * LoginActivity. The Login and Switch User row buttons both come here.
     */
    public void confirmLogoff() {
        if (TorteTor.isLoggedIn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(TorteTor.getLocalizedString(getContext(), "Logoff?"));
            builder.setPositiveButton(TorteTor.getLocalizedString(getContext(), "Yes"), this::onLogoffConfirmed);
            builder.setNegativeButton(TorteTor.getLocalizedString(getContext(), "No"), SubscriptionFragment::onDialogCancelled);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            requireContext().startActivity(intent);
        }
    }

    /**
     * Tries each host by casting. A ClassCastException from the first cast falls to the second,
     * and any other host is finished. The final fallback sits outside any try, so an exception
     * there propagates.
     */
    public void goBack() {
        try {
            BottomNavigationActivity activity = (BottomNavigationActivity)requireContext();
            activity.popFragment();
        } catch (Exception e) {
            try {
                PurchasePopupActivity activity = (PurchasePopupActivity)requireContext();
                activity.hideOptionsFragment();
            } catch (Exception e2) {
                Activity activity = (Activity)requireContext();
                activity.finish();
            }
        }
    }

    /**
     * If no activity can open the subscriptions page, the exception is ignored and nothing
     * happens.
     */
    public void openPlaySubscriptions() {
        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));

        } catch (Exception e) {

        }
    }

    /**
     * Both steps touch views, so they are posted to the UI thread. requireActivity throws after
     * detach, and the catch turns that into a no-op.
     */
    @Override
    public void onSuccess() {
        showContentAsync();
        try {
            requireActivity().runOnUiThread(this::populateProducts);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onError(int error) {
        showContentAsync();

        // Both are null after detach. showContentAsync has already run by then, and it handles
        // detach itself.
        Activity activity = getActivity();
        Context ctx = getContext();

        if (activity == null || ctx == null)
            return;

        // Rows are rebuilt from the stored settings before any dialog, whatever the error code.
        activity.runOnUiThread(this::populateProducts);
        // 401 and 403 offer login and call openLogin on confirm. 410, 404 and 1 each show a
        // message. Any other code shows nothing beyond the refreshed rows.
        if (error == 401 || error == 403) {
            TorteTor.showConfirmDialog(getContext(), TorteTor.getLocalizedString(getContext(), "NeedToLoginToAccessPremium"), this::openLogin);
        } else if (error == 410) {
            TorteTor.showMessageDialog(getContext(), TorteTor.getLocalizedString(getContext(), "YourSubscriptionHasExpired"));
        } else if (error == 404) {
            TorteTor.showMessageDialog(ctx, TorteTor.getLocalizedString(ctx, "NotSubscribed"));
        } else if (error == 1) {
            TorteTor.showMessageDialog(getContext(), TorteTor.getLocalizedString(getContext(), "PurchaseRefreshCompleteDescription"));
        }
    }


    /**
     * Saves only hideBackMenu; onCreateView reads it back through restoreState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("hideBackMenu", hideBackMenu);
    }

    public void restoreState(Bundle saved) {
        hideBackMenu = saved.getBoolean("hideBackMenu", false);
    }

    /**
     * The buttons depend on status and product id. An annual SUBSCRIBED_APP gets Downgrade, a
     * monthly one gets Upgrade, any SUBSCRIBED_APP gets Switch to a bundle, and SUBSCRIBED_APP or
     * SUBSCRIBED_ALL gets Cancel. For SUBSCRIBED_ALL, only Cancel appears.
     */
    public void showManageDialog() {
        GenericDialog dialog = new GenericDialog(requireContext(), StringIds.dialogTheme);
        dialog.setCancelable(true);
        dialog.setTitle(TorteTor.getLocalizedString(requireContext(), "Manage Subscription"));

        if (TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP && TorteTor.getSubscriptionProductId().contains("annual")) {
            dialog.addButton("Downgrade to monthly", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Uses the monthly product when it is loaded and appProduct otherwise, with
                    // the monthly offer. The fragment receives the flow's result, so onSuccess or
                    // onError rebuilds the rows afterwards.
                    ProductDetails productOfInstance = BillingManager.getInstance().monthlyProduct ==  null ? BillingManager.getInstance().appProduct : BillingManager.getInstance().monthlyProduct;

                    BillingManager.launchPurchaseFlow(requireActivity(), productOfInstance, BillingManager.getSharedInstance().monthlyOffer, SubscriptionFragment.this);
                }
            });
        }

        if (TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP && TorteTor.getSubscriptionProductId().contains("monthly")) {
            dialog.addButton("Upgrade to annual", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Prefers annualProduct and falls back to appProduct; when neither is loaded,
                    // the click does nothing.
                    ProductDetails productOfInstance = BillingManager.getInstance().annualProduct == null ? BillingManager.getInstance().appProduct : BillingManager.getInstance().annualProduct;
                    if (productOfInstance == null)
                        return;

                    BillingManager.launchPurchaseFlow(requireActivity(), productOfInstance, BillingManager.getSharedInstance().annualOffer, SubscriptionFragment.this);
                }
            });
        }

        if (TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP) {
            dialog.addButton("Switch to a bundle", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The user confirms first because the message warns that buying a bundle
                    // leaves the regular subscription to be cancelled by hand. onDone then opens
                    // BundleSubscriptionActivity.
                    TorteTor.showConfirmDialog(requireContext(), TorteTor.getLocalizedString(requireContext(), "Bundle subscriptions work differently to a regular subscription. You'll need to cancel your regular subscriptions after purchasing a bundle subscription."), new TorteTor.Callback() {
                        @Override
                        public void onDone() {
                            Intent intent = new Intent(getContext(), BundleSubscriptionActivity.class);
                            requireContext().startActivity(intent);
                        }
                    });
                }
            });
        }

        if (TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL || TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP) {
            dialog.addButton("Cancel subscription", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The store page is opened only after the confirm dialog, and a failure to
                    // open it is ignored.
                    TorteTor.showConfirmDialog(requireContext(), TorteTor.getLocalizedString(requireContext(), "You are being redirected to the app store where you can manage or cancel your subscription"), new TorteTor.Callback() {
                        @Override
                        public void onDone() {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
        }

        // The title is always set, but a status outside the cases above leaves the dialog without
        // any button.
        dialog.show();
    }

    /**
     * The spinner shows first, then BillingManager re-checks with this fragment as callback.
     * refreshRequested marks the refresh as user-initiated, and showContent uses it to decide on
     * the troubleshoot button.
     */
    public void refreshSubscriptions() {
        showLoadingAsync();
        BillingManager.subscribe(this, false);
        refreshRequested = true;
    }

    /**
     * Puts the current app first, then builds one row per product. Each row takes the first state
     * that applies, in this order: bundle active for this user or unowned; own subscription active
     * for this user or unowned; bundle active under another account; own subscription active under
     * another account; bundle expired; own subscription expired; not subscribed.
     */
    public void populateProducts() {
        // Two passes fill the array. The first places the product matching appVariant, the second
        // places the rest in PRODUCTS order. For appVariant "vox" the order is vox, original, sls,
        // seer; if no product matches, the order stays unchanged.
        ProductInfo[] productsSorted = new ProductInfo[PRODUCTS.length];

        int idx = 0;
        for (ProductInfo product : PRODUCTS) {
            if (product.productId.equals(TorteTor.appVariant)) {
                productsSorted[idx] = product;
                idx++;
            }
        }

        for (ProductInfo product : PRODUCTS) {
            if (!product.productId.equals(TorteTor.appVariant)) {
                productsSorted[idx] = product;
                idx++;
            }
        }

        // Clearing the table first keeps repeated calls from onSuccess and onError from stacking
        // duplicate rows.
        subscriptionTable.removeAllViews();

        for (int x = 0; x < productsSorted.length; x++) {
            // Row views are created with attachToRoot false and added to subscriptionTable at the
            // end of each iteration.
            View productRow = inflater.inflate(LayoutIds.productRow, container, false);

            ((ImageView) productRow.findViewById(ViewIds.productIcon)).setImageDrawable(DrawableUtils.load(requireContext(), productsSorted[x].iconRes));

            // Row 0 is labelled "This App" whether or not appVariant matched a product, and only
            // row 0 gets Manage for its own subscription, Renew or Purchase.
            if (x == 0)
                ((TextView)productRow.findViewById(ViewIds.productTitle)).setText(String.format("%1$s (%2$s)", productsSorted[x].title, TorteTor.getLocalizedString(getContext(), "This App")));
            else
                ((TextView)productRow.findViewById(ViewIds.productTitle)).setText(productsSorted[x].title);

            // Dates are shown in the device locale as a 12-hour time with an am/pm marker.
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            // The bundle settings are the same for every row; they are read again on each
            // iteration.
            long bundleExpire = TorteTor.getLongSetting("subscription_bundle", 0);
            String bundleUser = TorteTor.getStringSetting("subscription_user_id", "");
            String bundleEmail = TorteTor.getStringSetting("subscription_bundle_email", "");

            // A stored user id of "0" becomes "". The active branches treat "" as matching any
            // account, and the owner-mismatch branches require a non-empty owner.
            if (bundleUser.equals("0"))
                bundleUser = "";

            if (bundleEmail.equals(""))
                bundleEmail = null;

            calendar.setTimeInMillis(bundleExpire);

            String bundleExpireDate = dateFmt.format(calendar.getTime());
            // The renews flag defaults to true, so a bundle without a stored flag shows "Renews:"
            // rather than "Expires:".
            boolean bundleIsAutoRenew = TorteTor.getBooleanSetting("subscription_bundle_renews", true);
            String bundleTransactionId = TorteTor.getStringSetting("subscription_bundle_transaction_id", "");

            // Membership is a substring test on this list. With the default "original,sls,vox",
            // the sls row matches, but the seer row matches only if a stored list contains "seer".
            String bundleIncludes = TorteTor.getStringSetting("subscription_bundle_includes", "original,sls,vox");

            // Missing values read as 0. With 0, adding the grace period gives 604,800,000 ms, far
            // below the current clock, so the active branches fail; the purchaseTime > 0 guard
            // then keeps the row out of the expired branch, and it ends as not subscribed.
            long purchaseTime = TorteTor.getLongSetting("subscription_" +productsSorted[x].productId, 0);
            String user = TorteTor.getStringSetting("subscription_" +productsSorted[x].productId +"_user_id", "");
            String productEmail = TorteTor.getStringSetting("subscription_" +productsSorted[x].productId +"_email", "");
            boolean isAutoRenew = TorteTor.getBooleanSetting("subscription_" +productsSorted[x].productId +"_renews", true);
            String transactionId = TorteTor.getStringSetting("subscription_" +productsSorted[x].productId +"_transaction_id", "");

            if (user.equals("0"))
                user = "";

            if (productEmail.equals(""))
                productEmail = null;

            calendar.setTimeInMillis(purchaseTime);

            String expireDate = dateFmt.format(calendar.getTime());
            // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, or seven days. That fits in an int, and
            // adding it to a long expiry gives a long.
            long currentTime = System.currentTimeMillis();
            String currentUser = TorteTor.getMyAccountId();

            // A null account becomes "" so the equals checks below cannot throw. When logged out,
            // a bundle owned by another account shows Login instead of Switch User.
            if (currentUser == null)
                currentUser = "";

            // The account label prefers the stored email and falls back to the stored user id.
            String acctLabel = String.format("Account: %1$s", productEmail == null ? user : productEmail);
            String bundleAcctLabel = String.format("Account: %1$s", bundleEmail == null ? bundleUser : bundleEmail);

            // A subscription counts as active until one week after its stored expiry time
            if (bundleIncludes.contains(productsSorted[x].productId) && bundleExpire + 1000 * 60 * 60 * 24 * 7 >= currentTime && (bundleUser.equals("") || bundleUser.equals(currentUser))) {
                //subscribed
                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.checkIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionActive"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.argb(255, 153, 204, 0));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.argb(255, 153, 204, 0));

                // The bundle covers this product and is usable by the current user, so the
                // bundle's own dates, renews flag and owner are shown instead of the product's.
                if (bundleIsAutoRenew) {
                    ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Renews: %1$s", bundleExpireDate));
                } else {
                    ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expires: %1$s", bundleExpireDate));
                }

                // When the bundle has an owner, the row shows the account label; otherwise it
                // shows the transaction id.
                if (!bundleUser.equals("")) {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(bundleAcctLabel);
                } else {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(bundleTransactionId);
                }

                // A Manage button replaces the status icon on every bundle-covered row, not just
                // row 0, unless the subscription product id contains "comp".
                if (!TorteTor.getSubscriptionProductId().toLowerCase().contains("comp")) {
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);

                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.VISIBLE);
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Manage"));
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showManageDialog();
                        }
                    });
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.GONE);
                }


            } else if (purchaseTime + 1000 * 60 * 60 * 24 * 7 >= currentTime && (user.equals("") || user.equals(currentUser))) {
                //subscribed

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.checkIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionActive"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.argb(255, 153, 204, 0));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.argb(255, 153, 204, 0));

                // Reached only when no bundle applies: the product's own purchase is within the
                // grace period and belongs to this user or to no one.
                if (isAutoRenew) {
                    ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Renews: %1$s", expireDate));
                } else {
                    ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expires: %1$s", expireDate));
                }

                if (!user.equals("")) {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(acctLabel);
                } else {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(transactionId);
                }

                // For a per-app subscription, only the current app's row gets Manage, and not when
                // the product id contains "comp".
                if (x == 0 && !TorteTor.getSubscriptionProductId().toLowerCase().contains("comp")) {
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);

                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.VISIBLE);
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Manage"));
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showManageDialog();
                        }
                    });
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.GONE);
                }
            } else if (bundleIncludes.contains(productsSorted[x].productId) && bundleExpire + 1000 * 60 * 60 * 24 * 7 >= currentTime && !bundleUser.equals("") && !bundleUser.equals(currentUser)) {
                //bundle owned by another account
                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.warningIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "LoginRequired"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.RED);
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.RED);

                ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expires: %1$s", bundleExpireDate));
                ((TextView) productRow.findViewById(ViewIds.accountText)).setText(bundleAcctLabel);

                // The button text depends on whether someone is logged in. Both versions call
                // confirmLogoff, which logs off first when someone is logged in.
                if (currentUser.equalsIgnoreCase("")) {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Login"));
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Switch User"));
                }

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);

                ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmLogoff();
                    }
                });
            } else if (purchaseTime + 1000 * 60 * 60 * 24 * 7 >= currentTime && !user.equals("") && !user.equals(currentUser)) {
                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.warningIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "LoginRequired"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.RED);
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.RED);

                ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expires: %1$s", expireDate));
                ((TextView) productRow.findViewById(ViewIds.accountText)).setText(acctLabel);

                ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Login"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);

                ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmLogoff();
                    }
                });
            } else if (bundleIncludes.contains(productsSorted[x].productId) && bundleExpire > 0 && bundleExpire + 1000 * 60 * 60 * 24 * 7 < currentTime) {
                //bundle expired
                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.warningIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionExpired"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.RED);
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.RED);

                ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expired: %1$s", bundleExpireDate));

                // Even when expired, the row still identifies the bundle, by account label when it
                // has an owner and by transaction id otherwise.
                if (!bundleUser.equals("")) {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(bundleAcctLabel);
                } else {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(bundleTransactionId);
                }

                // Renew on row 0 opens the dark purchase popup; other rows lose their action
                // button.
                if (x == 0) {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Renew"));
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.GONE);
                }
            } else if (purchaseTime > 0 && purchaseTime + 1000 * 60 * 60 * 24 * 7 < currentTime) {
                //expired
                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.warningIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "SubscriptionExpired"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.RED);
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.RED);

                ((TextView) productRow.findViewById(ViewIds.expiryText)).setText(String.format("Expired: %1$s", expireDate));

                // Same account and Renew rules as the expired bundle, applied to the product's own
                // settings.
                if (!user.equals("")) {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(acctLabel);
                } else {
                    ((TextView) productRow.findViewById(ViewIds.accountText)).setText(transactionId);
                }

                if (x == 0) {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Renew"));
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.GONE);
                }
            } else {
                //not subscribed
                ((TextView) productRow.findViewById(ViewIds.expiryText)).setVisibility(View.GONE);

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setImageDrawable(DrawableUtils.load(getContext(), DrawableIds.warningIcon));
                ((TextView) productRow.findViewById(ViewIds.statusText)).setText(TorteTor.getLocalizedString(getContext(), "NotSubscribed"));

                ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setColorFilter(Color.LTGRAY);
                ((TextView) productRow.findViewById(ViewIds.accountText)).setVisibility(View.GONE);
                ((TextView) productRow.findViewById(ViewIds.statusText)).setTextColor(Color.GRAY);

                // Row 0 offers Purchase. Another row offers Install only when that app's package
                // is missing, and shows no button when it is installed.
                if (x == 0) {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Purchase"));
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), PurchasePopupActivity.class);
                            intent.putExtra("isDark", true);
                            requireContext().startActivity(intent);
                        }
                    });
                } else if (TorteTor.isPackageInstalled(productsSorted[x].packageName, requireContext().getPackageManager())) {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setVisibility(View.GONE);
                } else {
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setText(TorteTor.getLocalizedString(requireContext(), "Install"));
                    ((ImageView) productRow.findViewById(ViewIds.statusIcon)).setVisibility(View.GONE);
                    // The listener runs after the loop has moved on, so it needs its own final
                    // copy of the index.
                    final int index = x;
                    ((Button) productRow.findViewById(ViewIds.actionButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Tries the store app's market: scheme first. An
                                // ActivityNotFoundException, raised when no app handles that
                                // scheme, falls back to the web store page; a failure there is not
                                // caught.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productsSorted[index].packageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + productsSorted[index].packageName)));
                            }
                        }
                    });
                }
            }

            // The row is added even when one of its status branches set no button, so the table
            // always has one row per product.
            subscriptionTable.addView(productRow);
        }

        // This part runs on every rebuild. With hideBackMenu set the close button is hidden;
        // otherwise this fragment becomes its click listener.
        Button closeButton = rootView.findViewById(ViewIds.closeButton);
        if (hideBackMenu) {
            rootView.findViewById(ViewIds.closeButton).setVisibility(View.GONE);
        } else {
            closeButton.setOnClickListener(this);
        }

        // manageButton is first assigned here, which is why populateProducts has to run before
        // showLoading or showContent.
        manageButton = rootView.findViewById(ViewIds.manageButton);
        manageButton.setOnClickListener(this);
    }

    /**
     * When logged in, the button shows "Logged in as #" with # replaced by the email, or by "Acct#
     * " and the raw id when there is no email. When logged out, the button is hidden.
     */
    public void updateLoginButton() {
        if (TorteTor.isLoggedIn()) {
            String accountText;
            loginButton.setVisibility(View.VISIBLE);
            String email = TorteTor.getEmail();

            if (email != null) {
                accountText = email;
            } else {
                accountText = "Acct# " +TorteTor.getRawUserId();
            }

            loginButton.setText(TorteTor.getLocalizedString(getContext(), "Logged in as #").replace("#", accountText));
        } else {
            loginButton.setText(TorteTor.getLocalizedString(getContext(), "Log in"));
            loginButton.setVisibility(View.GONE);
        }
    }


    /**
     * requireActivity throws once the fragment is detached, and the swallowed exception makes late
     * billing or logout callbacks do nothing.
     */
    public void showLoadingAsync() {
        try {
            requireActivity().runOnUiThread(this::showLoading);
        } catch (Exception e) { }
    }

    /**
     * Same detach handling as showLoadingAsync; posts showContent to the UI thread.
     */
    public void showContentAsync() {
        try {
            requireActivity().runOnUiThread(this::showContent);
        } catch (Exception e) { }
    }
}
