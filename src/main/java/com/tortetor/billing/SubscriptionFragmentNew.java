/*
 * Runs the subscription purchase screen. onCreateView inflates the layout, builds the linked terms
 * text and the feature rows, applies dark-mode colours and then calls updateView. updateView picks
 * one visible state from BillingManager's state, the isLoading flag and TorteTor's subscription
 * checks. Purchase, restore and retry clicks set isLoading and redraw before their asynchronous
 * work starts. The BillingCallback methods onSuccess and onError clear the flag and redraw on the
 * UI thread. Title, description and dark mode use the same three bundle keys in newInstance,
 * restoreArguments and onSaveInstanceState, so those keys must stay in step.
 */
package com.tortetor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.ui.HalloweenView;
import com.tortetor.utils.TorteTor;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons, dispatching by view id, and as the
 * BillingManager callback for purchase and restore results.
 */
public class SubscriptionFragmentNew extends Fragment implements View.OnClickListener, BillingManager.BillingCallback {
    View upsellView;
    TextView termsTextView;
    TextView descriptionText;
    TextView titleText;
    View rootView;
    ProgressBar loadingBar;
    ImageView logoImage;
    Button monthlyButton;
    Button yearlyButton;
    Button manageSubscriptionButton;
    Button restoreButton;
    Button halloweenButton;
    Button loginButton;
    ImageView statusImage;
    TextView statusText;
    TableLayout featuresTable;
    Button troubleshootButton;
    Button retryButton;
    Button bundleButton;

    /**
     * Set when a purchase, restore or retry starts so updateView shows only the progress bar. It
     * is cleared by onError, onSuccess and finishLoading.
     */
    public boolean isLoading = false;

    /**
     * Set by restorePurchases and cleared by sendTroubleshootingEmail. While set and the user is
     * still not subscribed, the price-button layout also shows the troubleshoot button. It is not
     * saved, so a recreated fragment starts with it false.
     */
    boolean restoreDone = false;

    /**
     * Boxed, but every path that assigns it (newInstance, restoreArguments) stores a primitive
     * value, so the unboxing tests below see a non-null value.
     */
    Boolean darkMode = false;
    /**
     * Empty by default. onCreateView only replaces the layout's own title and description text
     * when both are non-null and non-empty.
     */
    String title = "";
    String description = "";

    /**
     * Tells onSuccess to show the refresh-complete dialog instead of the purchase-thanks dialog.
     * It is reset at the end of every onSuccess.
     */
    boolean restoreRequested = false;


    /**
     * No-argument constructor so the framework can recreate the fragment. The fields then come
     * back through the saved bundle read in onCreateView.
     */
    public SubscriptionFragmentNew(){}

    /**
     * Stores the values both in the argument bundle and directly in the fields, so the first
     * onCreateView can use the fields without reading any bundle.
     */
    public static SubscriptionFragmentNew newInstance(boolean darkMode, String titleLocalized, String descriptionLocalized) {
        Bundle bundle = new Bundle();
        bundle.putString("titleLocalized", titleLocalized);
        bundle.putString("descriptionLocalized", descriptionLocalized);

        bundle.putBoolean("darkMode", darkMode);

        SubscriptionFragmentNew fragment = new SubscriptionFragmentNew();

        fragment.darkMode = darkMode;

        fragment.title = titleLocalized;
        fragment.description = descriptionLocalized;

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the keys onSaveInstanceState writes. A missing title or description becomes null,
     * which makes onCreateView keep the layout's own text.
     */
    public void restoreArguments(Bundle savedArgs)
    {
        darkMode = savedArgs.getBoolean("darkMode", false);

        title = savedArgs.getString("titleLocalized", null);
        description = savedArgs.getString("descriptionLocalized", null);
    }

    /**
     * Marks the request as a restore and enters the loading state, then asks BillingManager to
     * subscribe with this fragment as the callback that receives onSuccess or onError.
     */
    public void restorePurchases()
    {
        restoreRequested = true;
        isLoading = true;

        BillingManager.subscribe(this, false);

        // requireActivity throws if the fragment is detached when a restore is triggered.
        requireActivity().runOnUiThread(this::updateView);

        // Set after the request is made, so a restore that ends without a subscription leads to
        // the troubleshoot button in the price-button layout.
        restoreDone = true;
    }

    /**
     * Rebuilds visibility from scratch on every call. It first applies a default layout, then
     * takes the first matching case: loading; subscribed; one of three connection failures; no
     * products at all. The subscribed, failure and no-products cases each return early. Otherwise
     * the price buttons are filled in. Views must already be bound by onCreateView.
     */
    void updateView() {
        Context context = getContext();
        // Returns quietly when detached, since billing and API callbacks can arrive after the
        // fragment has left its activity.
        if(context == null)
            return;

        loginButton.setText(TorteTor.getLocalizedString(getContext(),"Log in"));
        // Hidden by default and shown, with the account label, only when logged in.
        loginButton.setVisibility(View.GONE);
        if(TorteTor.isLoggedIn())
        {
            loginButton.setVisibility(View.VISIBLE);

            String value = TorteTor.getEmail();
            // Without a stored email the label falls back to the raw user id, e.g. "Acct# 42".
            if (value == null) {
                value = "Acct# " + TorteTor.getRawUserId();
            }
            // Every '#' in the localized text is replaced, e.g. "Logged in as #" becomes "Logged
            // in as Acct# 42".
            loginButton.setText(TorteTor.getLocalizedString(getContext(), "Logged in as #").replace("#", value));
        }

        logoImage.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);

        upsellView.setVisibility(View.GONE);
        yearlyButton.setVisibility(View.VISIBLE);
        monthlyButton.setVisibility(View.VISIBLE);
        termsTextView.setVisibility(View.VISIBLE);
        manageSubscriptionButton.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        statusImage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        restoreButton.setVisibility(View.VISIBLE);
        bundleButton.setVisibility(View.GONE);
        troubleshootButton.setVisibility(View.GONE);
        // Looked up again on each redraw and checked for null. It is visible only in legacy mode,
        // and every later branch hides it again.
        Button halloweenButtonTemp = rootView.findViewById(ViewIds.subscribe_halloween_button);
        if(halloweenButtonTemp != null) {
            if (BillingManager.isLegacyMode()) {
                halloweenButtonTemp.setVisibility(View.VISIBLE);
                halloweenButtonTemp.setOnClickListener(this);
            } else {
                halloweenButtonTemp.setVisibility(View.GONE);
            }
        }

        // Either BillingManager's own LOADING state or a local request in flight counts as
        // loading. This branch hides every action, including login, restore and bundle, leaving
        // the progress bar.
        if(BillingManager.getState() == BillingManager.BillingState.LOADING || isLoading) {
            yearlyButton.setVisibility(View.GONE);
            monthlyButton.setVisibility(View.GONE);
            termsTextView.setVisibility(View.GONE);
            manageSubscriptionButton.setVisibility(View.GONE);
            upsellView.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.GONE);

            loginButton.setVisibility(View.GONE);

            bundleButton.setVisibility(View.GONE);

            if(halloweenButtonTemp != null)
                halloweenButtonTemp.setVisibility(View.GONE);
        } else {

            // Checked before the billing error states, so a subscribed user sees the success
            // layout and the manage button even when the store or server connection failed.
            if(TorteTor.isSubscribed())
            {
                restoreButton.setVisibility(View.GONE);
                yearlyButton.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                termsTextView.setVisibility(View.GONE);
                titleText.setText(TorteTor.getLocalizedString(getContext(), "PremiumSubscription"));
                descriptionText.setText(TorteTor.getLocalizedString(getContext(), "HasActiveSubscription"));
                statusImage.setImageDrawable(graphics.DrawableUtils.getDrawable(getContext(), DrawableIds.ic_baseline_verified_24));
                statusImage.setColorFilter(getContext().getColor(darkMode ? DimenIds.dark_mode_text : DimenIds.status_default));
                statusImage.setVisibility(View.VISIBLE);
                statusText.setText(TorteTor.getLocalizedString(getContext(), "SubscriptionSuccess"));
                statusText.setTextColor(getContext().getColor(darkMode ? DimenIds.dark_mode_text : DimenIds.status_default));
                bundleButton.setVisibility(View.GONE);
                upsellView.setVisibility(View.VISIBLE);
                manageSubscriptionButton.setVisibility(View.VISIBLE);

                if(halloweenButtonTemp != null)
                    halloweenButtonTemp.setVisibility(View.GONE);

                if(darkMode)
                    statusText.setTextColor(getContext().getColor(DimenIds.dark_mode_text));
                else
                    statusText.setTextColor(getContext().getColor(DimenIds.status_default));

                // The close button is made visible in dark mode by onCreateView, so only then is
                // it relabelled.
                if(darkMode)
                {
                    Button button = rootView.findViewById(ViewIds.subscribe_ht_close_button);
                    button.setText(TorteTor.getLocalizedString(getContext(),"Done"));
                }

                return;
            }

            // The three failure states share one layout: a warning icon tinted with the error
            // colour, a message and a retry button, with purchase and restore actions hidden.
            if(BillingManager.getState() == BillingManager.BillingState.NO_INTERNET_CONNECTION) {
                restoreButton.setVisibility(View.GONE);
                yearlyButton.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                termsTextView.setVisibility(View.GONE);
                manageSubscriptionButton.setVisibility(View.GONE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));
                statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.status_error), PorterDuff.Mode.MULTIPLY);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.ic_baseline_warning_24));
                statusText.setText(TorteTor.getLocalizedString(getContext(), "ConnectionError"));
                upsellView.setVisibility(View.VISIBLE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));

                bundleButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);

                if(halloweenButtonTemp != null)
                    halloweenButtonTemp.setVisibility(View.GONE);

                return;
            }

            if(BillingManager.getState() == BillingManager.BillingState.STORE_CONNECTION_FAILED) {
                restoreButton.setVisibility(View.GONE);
                yearlyButton.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                termsTextView.setVisibility(View.GONE);
                manageSubscriptionButton.setVisibility(View.GONE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));
                statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.status_error), PorterDuff.Mode.MULTIPLY);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.ic_baseline_warning_24));
                // The localized message holds "##" as a placeholder for the store's error code,
                // e.g. code 3 turns "(##)" into "(3)".
                statusText.setText(TorteTor.getLocalizedString(getContext(), "ErrorGooglePlayConnection").replace("##", BillingManager.getStoreErrorCode()+""));
                upsellView.setVisibility(View.VISIBLE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));

                retryButton.setVisibility(View.VISIBLE);
                bundleButton.setVisibility(View.GONE);

                if(halloweenButtonTemp != null)
                    halloweenButtonTemp.setVisibility(View.GONE);

                return;
            }

            // Among the early-return states, only this server failure and the missing-products
            // case also show the troubleshoot button.
            if(BillingManager.getState() == BillingManager.BillingState.TORTETOR_CONNECTION_FAILED) {
                restoreButton.setVisibility(View.GONE);
                yearlyButton.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                termsTextView.setVisibility(View.GONE);
                manageSubscriptionButton.setVisibility(View.GONE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));
                statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.status_error), PorterDuff.Mode.MULTIPLY);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.ic_baseline_warning_24));
                statusText.setText(TorteTor.getLocalizedString(getContext(), "ServerError"));
                upsellView.setVisibility(View.VISIBLE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));

                retryButton.setVisibility(View.VISIBLE);
                bundleButton.setVisibility(View.GONE);
                troubleshootButton.setVisibility(View.VISIBLE);

                if(halloweenButtonTemp != null)
                    halloweenButtonTemp.setVisibility(View.GONE);

                return;
            }


            // The error shows only when all four product sources are missing.
            if (BillingManager.getInstance().annualProduct == null && BillingManager.getInstance().monthlyProduct == null && BillingManager.getInstance().annualOffer == null && BillingManager.getInstance().monthlyOffer == null) {


                // Unlike the connection failures, this case does not hide the restore button, so
                // it stays visible from the defaults.
                yearlyButton.setVisibility(View.GONE);
                monthlyButton.setVisibility(View.GONE);
                termsTextView.setVisibility(View.GONE);
                manageSubscriptionButton.setVisibility(View.GONE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));
                statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.status_error), PorterDuff.Mode.MULTIPLY);
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.ic_baseline_warning_24));
                statusText.setText(TorteTor.getLocalizedString(getContext(), "ErrorProducts"));
                upsellView.setVisibility(View.VISIBLE);
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_error));

                retryButton.setVisibility(View.VISIBLE);
                bundleButton.setVisibility(View.GONE);

                if(halloweenButtonTemp != null)
                    halloweenButtonTemp.setVisibility(View.GONE);

                troubleshootButton.setVisibility(View.VISIBLE);

                return;
            }

            // Not an early exit: the notice about other subscriptions is shown, and the price
            // buttons below are still filled in. Tapping the status container then opens the
            // subscriptions tab.
            if(TorteTor.hasActiveSubscription()) {
                statusText.setText(TorteTor.getLocalizedString(requireContext(), "OtherSubscriptionsMessage"));
                statusText.setTextColor(androidx.core.content.ContextCompat.getColor(context, DimenIds.status_notice));
                statusImage.setVisibility(View.VISIBLE);

                statusImage.setImageDrawable(graphics.DrawableUtils.getDrawable(getContext(), DrawableIds.ic_baseline_verified_user_24));
                statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(context, DimenIds.status_notice), PorterDuff.Mode.MULTIPLY);
                upsellView.setVisibility(View.VISIBLE);

                upsellView.setOnClickListener(v -> openSubscriptionsTab(v));
            }

            // A plan counts as available when either its full product or a bare offer is loaded.
            // The yearly, bundle and troubleshoot handling is nested in this else, so it runs only
            // when a monthly source exists.
            if (BillingManager.getInstance().monthlyProduct == null && BillingManager.getInstance().monthlyOffer == null) {
                monthlyButton.setVisibility(View.GONE);
            } else {
                monthlyButton.setVisibility(View.VISIBLE);

                if (BillingManager.getInstance().monthlyProduct != null) {
                    // A full product's price comes from its first offer's first pricing phase, an
                    // offer's from its own first phase. Either way the text reads "price / Month",
                    // e.g. "$4.99 / Month".
                    monthlyButton.setText(String.format("%1$s / %2$s", BillingManager.getInstance().monthlyProduct.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), TorteTor.getLocalizedString(context, "Month")));
                } else {
                    monthlyButton.setText(String.format("%1$s / %2$s", BillingManager.getInstance().monthlyOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), TorteTor.getLocalizedString(context, "Month")));
                }

                if (BillingManager.getInstance().annualProduct == null && BillingManager.getInstance().annualOffer == null) {
                    yearlyButton.setVisibility(View.GONE);
                } else {
                    yearlyButton.setVisibility(View.VISIBLE);


                    if (BillingManager.getInstance().annualProduct != null) {
                        yearlyButton.setText(String.format("%1$s / %2$s", BillingManager.getInstance().annualProduct.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), TorteTor.getLocalizedString(context, "Year")));
                    } else {
                        yearlyButton.setText(String.format("%1$s / %2$s", BillingManager.getInstance().annualOffer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice(), TorteTor.getLocalizedString(context, "Year")));
                    }
                }


                // Shown when either bundle product is loaded.
                if(BillingManager.getInstance().annualBundleProduct != null || BillingManager.getInstance().bundleProduct != null)
                    bundleButton.setVisibility(View.VISIBLE);

                // restoreDone is true only after a restore in this fragment instance that has not
                // been followed by a troubleshooting report.
                if(!TorteTor.isSubscribed() && restoreDone)
                    troubleshootButton.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Restores saved fields, binds and wires every view, builds the terms text and feature rows,
     * applies dark-mode colours, and calls updateView last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Non-null only on recreation. The fields then come from the bundle written by
        // onSaveInstanceState, not from the argument bundle.
        if(savedInstanceState != null)
            restoreArguments(savedInstanceState);


        rootView = inflater.inflate(LayoutIds.fragment_subscription, container, false);

        monthlyButton = rootView.findViewById(ViewIds.subscribe_monthly_button);

        yearlyButton = rootView.findViewById(ViewIds.subscribe_yearly_button);
        restoreButton = rootView.findViewById(ViewIds.subscribe_restore_button);
        troubleshootButton = rootView.findViewById(ViewIds.subscribe_troubleshoot_button);
        descriptionText = rootView.findViewById(ViewIds.subscribe_description_text);

        titleText = rootView.findViewById(ViewIds.subscribe_title_text);
        logoImage = rootView.findViewById(ViewIds.subscribe_logo_image);

        manageSubscriptionButton = rootView.findViewById(ViewIds.subscribe_manage_button);

        halloweenButton = rootView.findViewById(ViewIds.subscribe_halloween_button);
        loginButton = rootView.findViewById(ViewIds.subscribe_account_button);

        bundleButton = rootView.findViewById(ViewIds.subscribe_bundle_button);

        // Each of these ids has a branch in onClick.
        monthlyButton.setOnClickListener(this);
        yearlyButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        manageSubscriptionButton.setOnClickListener(this);
        halloweenButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        bundleButton.setOnClickListener(this);
        troubleshootButton.setOnClickListener(this);

        upsellView = rootView.findViewById(ViewIds.subscribe_status_container);
        statusImage = rootView.findViewById(ViewIds.subscribe_status_image);
        statusText = rootView.findViewById(ViewIds.subscribe_status_text);
        // Default colours. updateView overwrites them in the error and notice states.
        statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_default));
        statusImage.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.status_default), PorterDuff.Mode.MULTIPLY);
        upsellView.setOnClickListener(null);
        featuresTable = rootView.findViewById(ViewIds.subscribe_features_table);
        loadingBar = rootView.findViewById(ViewIds.subscribe_progress_bar);
        retryButton = rootView.findViewById(ViewIds.subscribe_retry_button);
        retryButton.setOnClickListener(this);

        // Both strings must be present for either to replace the layout's text.
        if(title != null && description != null && !title.equals("") && !description.equals("")) {
            descriptionText.setText(description);
            titleText.setText(title);
        }

        termsTextView = rootView.findViewById(ViewIds.subscribe_terms_text);

        String text = "";
        String terms = TorteTor.getLocalizedString(getContext(), "SubscriptionTermsAndroid");
        String terms_link = TorteTor.getLocalizedString(getContext(), "TermsOfUse");
        String privacy_link = TorteTor.getLocalizedString(getContext(),"PrivacyPolicy");
        // Each run of '#' in the localized sentence is a placeholder. The first becomes the terms
        // link text and the second the privacy link text, e.g. "Agree to ## and ###" becomes
        // "Agree to Terms of Use and Privacy Policy".
        text = terms.replaceFirst("#+", terms_link).replaceFirst("#+", privacy_link);

        // Span ranges come from searching the finished text. If a link text is absent, indexOf
        // gives -1, setSpan throws, and the catch below takes over.
        int terms_start_index = text.indexOf(terms_link);
        int terms_end_index = text.indexOf(terms_link) + terms_link.length();

        int privacy_start_index = text.indexOf(privacy_link);
        int privacy_end_index = text.indexOf(privacy_link) + privacy_link.length();


        SpannableStringBuilder spannableStringBuilderTerms = new SpannableStringBuilder(text);

        // Each span opens its page through an ACTION_VIEW intent and draws its text underlined in
        // a fixed RGB colour.
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://vendor.example/terms"));
                SubscriptionFragmentNew.this.startActivity(intentBrowser);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://vendor.example/privacy"));
                SubscriptionFragmentNew.this.startActivity(intentBrowser);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.rgb(34, 199, 234));
                ds.setUnderlineText(true);
            }
        };

        // Both spans are set before the text is assigned, so a failure on either leaves the
        // plain-text fallback in place.
        try {
            spannableStringBuilderTerms.setSpan(clickableSpanTerms, terms_start_index, terms_end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilderTerms.setSpan(clickableSpanPrivacy, privacy_start_index, privacy_end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if(darkMode)
                ((TextView)rootView.findViewById(ViewIds.subscribe_terms_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            termsTextView.setText(spannableStringBuilderTerms);
            // LinkMovementMethod is what lets the ClickableSpans receive taps.
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch(Exception ex)
        {
            // Fallback: plain text, with a tap anywhere on the view opening the terms page.
            if(darkMode)
                ((TextView)rootView.findViewById(ViewIds.subscribe_terms_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            termsTextView.setText(text);
            termsTextView.setOnClickListener(v -> openTerms(v));
        }

        // Rows come from the config's premiumFeatures list, each entry used as a localization key.
        // removeAllViews clears any rows in the inflated layout first.
        featuresTable.removeAllViews();
        for(int i = 0; i < TorteTor.getConfig().premiumFeatures.size(); i++)
        {
            LayoutInflater inflaterX = getLayoutInflater();
            // Inflated with attachToRoot false, so the addView call below attaches each row
            // exactly once.
            View view = inflaterX.inflate(LayoutIds.subscription_feature_row, container, false);

            TextView label = view.findViewById(ViewIds.feature_row_text);
            label.setText(TorteTor.getLocalizedString(getContext(), TorteTor.getConfig().premiumFeatures.get(i)));

            if(darkMode)
                label.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            featuresTable.addView(view);
        }


        // Dark mode recolours the background, logo, texts and button tints, and shows the close
        // button, which is hidden in light mode.
        if(darkMode) {
            rootView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_background));
            ((ImageView) rootView.findViewById(ViewIds.subscribe_logo_image)).setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text), PorterDuff.Mode.SRC_IN);
            ((TextView) rootView.findViewById(ViewIds.subscribe_description_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            ((TextView) rootView.findViewById(ViewIds.subscribe_title_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            ((TextView) rootView.findViewById(ViewIds.subscribe_terms_text)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            ((Button) rootView.findViewById(ViewIds.subscribe_restore_button)).setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));

            rootView.findViewById(ViewIds.subscribe_ht_close_button).setVisibility(View.VISIBLE);
            // The close button finishes the host activity.
            rootView.findViewById(ViewIds.subscribe_ht_close_button).setOnClickListener(v -> closeScreen(v));

            troubleshootButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));
            troubleshootButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.dark_mode_text)));

            restoreButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.dark_mode_text)));
            loginButton.setCompoundDrawableTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(requireContext(), DimenIds.dark_mode_text)));

            loginButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), DimenIds.dark_mode_text));
        } else {
            rootView.findViewById(ViewIds.subscribe_ht_close_button).setVisibility(View.GONE);
        }

        // Runs after every view field is assigned, since updateView dereferences them all.
        updateView();
        return rootView;
    }

    /**
     * Casts the context to Activity and finishes it, closing the whole host screen rather than
     * removing only the fragment.
     */
    private void closeScreen(View view)
    {
        Activity activity = (Activity) requireContext();
        activity.finish();
    }

    /**
     * Used by the plain-text fallback for the terms text.
     */
    private void openTerms(View view)
    {
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://vendor.example/terms"));
        startActivity(intentBrowser);
    }

    /**
     * Tries a BottomNavigationActivity host first. If that cast or call throws, it tries a
     * PurchasePopupActivity host. If both fail, the tap does nothing.
     */
    private void openSubscriptionsTab(View view)
    {
        SubscriptionFragment billingFragment = new SubscriptionFragment(false);

        try {
            ((BottomNavigationActivity)requireContext()).showFragment(billingFragment, true, TorteTor.getLocalizedString(getContext(), "Subscriptions"), true);
        } catch(Exception ex)
        {

            try {
                ((PurchasePopupActivity)requireContext()).showOptionsFragment();
            } catch(Exception ex2)
            {}
        }
    }

    /**
     * Clears loading and posts a redraw. When detached it returns before showing any dialog, since
     * dialogs need a live context.
     */
    @Override
    public void onError(int errorCode) {
        isLoading = false;
        Activity activity = getActivity();
        Context context = getContext();

        if(activity != null && context != null)
            activity.runOnUiThread(this::updateView);
        else
            return;

        // 401 and 403 ask to log in, 410 reports expiry, 404 reports no subscription, and 7 starts
        // a restore instead of a dialog. A restore sets isLoading again.
        if(errorCode ==  401 || errorCode == 403)
            TorteTor.showConfirmDialog(context, TorteTor.getLocalizedString(getContext(), "NeedToLoginToAccessPremium"), () -> openLogin(context));
        else if(errorCode == 410)
            TorteTor.showMessageDialog(context, TorteTor.getLocalizedString(context, "YourSubscriptionHasExpired"));
        else if(errorCode == 404)
            TorteTor.showMessageDialog(context, TorteTor.getLocalizedString(context, "NotSubscribed"));
        else if(errorCode == 7)
            restorePurchases();
        else {
            // Code 1 shows nothing. Any other unlisted code shows the server-error text with the
            // code appended, e.g. 500 gives "…(500)".
            if(errorCode != 1)
                TorteTor.showMessageDialog(context, TorteTor.getLocalizedString(context, "ServerError") + "("+errorCode+")");
        }

    }

    /**
     * Posts a redraw and then chooses a dialog. Subscribed after a restore gives refresh-complete;
     * subscribed otherwise gives purchase-successful. Not subscribed but with unlocked features
     * gives refresh-complete with the existing-purchases message. Otherwise no dialog is shown.
     */
    @Override
    public void onSuccess() {
        Activity activity = getActivity();

        isLoading = false;
        if (activity != null) {
            activity.runOnUiThread(this::updateView);

            if (TorteTor.isSubscribed()) {
                if (restoreRequested)
                    TorteTor.showTitledDialog(activity, "PurchaseRefreshCompleteDescription", "");
                else
                    TorteTor.showTitledDialog(activity, "PurchaseSuccessful", "ThankYouSubscription");
            } else {
                if (BillingManager.hasUnlockedFeatures()) {
                    TorteTor.showTitledDialog(activity, "PurchaseRefreshCompleteDescription", "Existing purchases message");
                }
            }
        }

        // Reset even when detached, so a later purchase is not reported as a restore.
        restoreRequested = false;
    }

    /**
     * Static and given the context captured when onError ran, so it does not touch the fragment.
     */
    private static void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);

        context.startActivity(intent);
    }

    /**
     * Writes the keys restoreArguments reads back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        outState.putString("titleLocalized", title);
        outState.putString("descriptionLocalized", description);


        outState.putBoolean("darkMode", darkMode);
    }

    /**
     * When logged in, asks for confirmation before logging off; otherwise opens LoginActivity.
     */
    public void toggleLogin()
    {
        if(TorteTor.isLoggedIn()) {
            AlertDialog.Builder builder_logout = new AlertDialog.Builder(getContext());
            builder_logout.setTitle(TorteTor.getLocalizedString(getContext(),"Logoff?"));
            builder_logout.setPositiveButton(TorteTor.getLocalizedString(getContext(),"Yes"), (dialog, which) -> confirmLogoff(dialog, which));
            builder_logout.setNegativeButton(TorteTor.getLocalizedString(getContext(),"No"), (dialog, which) -> dismissDialog(dialog, which));
            builder_logout.create().show();
        } else {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            requireContext().startActivity(intent);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * The logout result comes back through SubscriptionUpdateCallback, which redraws this fragment
     * on the UI thread.
     */
    private void confirmLogoff(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        TorteTor.logout(new SubscriptionUpdateCallback(this));
    }

    /**
     * Touches views, so it must run on the UI thread; refreshOnUiThread posts it there.
     */
    private void finishLoading()
    {
        isLoading = false;
        updateView();
    }

    /**
     * Skips the redraw when detached, since there is no activity to post to.
     */
    private void refreshOnUiThread()
    {
        Activity activity = getActivity();
        if(activity == null)
            return;

        activity.runOnUiThread(this::finishLoading);
    }

    /**
     * Second step of the retry chain: after check-in, BillingManager is initialized again, and its
     * completion ends loading and redraws.
     */
    private void refreshAfterCheck()
    {
        BillingManager.initialize(this::refreshOnUiThread);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == ViewIds.subscribe_manage_button)
        {
            openStoreSubscriptions();
        } else if(v.getId() == ViewIds.subscribe_account_button)
        {
            toggleLogin();
        } else if(v.getId() == ViewIds.subscribe_retry_button)
        {
            // The retry shows progress first, then checks in, re-initializes billing and finally
            // calls finishLoading.
            isLoading = true;
            updateView();
            TorteTor.checkInWithCallback(true, false, this::refreshAfterCheck);
        } else if(v.getId() == ViewIds.subscribe_halloween_button)
        {
            startActivity(new Intent(getContext(), HalloweenView.class));
        } else if(v.getId() == ViewIds.subscribe_monthly_button)
        {
            // Falls back to appProduct when no monthly product is loaded. The monthly offer is
            // passed as is, null or not.
            ProductDetails product = null;

            if (BillingManager.getInstance().monthlyProduct == null)
                product = BillingManager.getInstance().appProduct;
            else
                product = BillingManager.getInstance().monthlyProduct;


            // With neither product, a message is shown and no loading state is entered.
            if (product == null) {
                TorteTor.showMessageDialog(getContext(), "There was an issue processing your request. If this issue persists, please report this issue using the contact form at vendor.example");
                return;
            }

            // Drawing the loading state first hides the price buttons while the purchase flow
            // runs. The result arrives in onSuccess or onError.
            isLoading = true;
            updateView();
            BillingManager.launchPurchaseFlow(getActivity(), product, BillingManager.getInstance().monthlyOffer, this);
        } else if(v.getId() == ViewIds.subscribe_yearly_button)
        {
            // Same selection as the monthly branch, using the annual product and offer.
            ProductDetails product = null;

            if (BillingManager.getInstance().annualProduct == null)
                product = BillingManager.getInstance().appProduct;
            else
                product = BillingManager.getInstance().annualProduct;


            if (product == null) {
                TorteTor.showMessageDialog(getContext(), "There was an issue processing your request. If this issue persists, please report this issue using the contact form at vendor.example");
                return;
            }

            isLoading = true;
            updateView();
            BillingManager.launchPurchaseFlow(getActivity(), product, BillingManager.getInstance().annualOffer,  this);
        } else if(v.getId() == ViewIds.subscribe_restore_button)
        {
            // Same path as error code 7 in onError.
            restorePurchases();
        }  else if(v.getId() == ViewIds.subscribe_bundle_button)
        {
            // The bundle screen is a separate activity.
            Intent intent = new Intent(getContext(), BundleSubscriptionActivity.class);
            requireContext().startActivity(intent);
        } else if(v.getId() == ViewIds.subscribe_troubleshoot_button)  {
            sendTroubleshootingEmail();
        }
    }

    /**
     * Builds a JSON report of every stored subscription and opens the contact page with it as a
     * URL-safe Base64 query parameter.
     */
    void sendTroubleshootingEmail()
    {
        // Clearing restoreDone hides the troubleshoot button in the price-button layout until
        // another restore runs.
        restoreDone = false;

        JSONArray retiredArray = new JSONArray();
        JSONArray subscriptionsArray = new JSONArray();

        // Each prefix selects one group of settings keys, e.g. "vox" reads
        // subscription_vox_transaction_id, subscription_vox_user_id, subscription_vox and
        // subscription_vox_includes.
        String[] prefixes = {"original","sls","vox","seer","bundle"};

        // Locale.US keeps the digits and format fixed whatever the device locale.
        DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);

        for(int i = 0; i < prefixes.length; i++)
        {
            String transactionId = TorteTor.getStringSetting("subscription_"+prefixes[i]+"_transaction_id", "");

            // Prefixes with no stored transaction id are left out of the report.
            if(transactionId.equals(""))
                continue;

            String subscriptionLinkedUserId = TorteTor.getStringSetting("subscription_"+prefixes[i]+"_user_id", "");

            // The bundle subscription stores its linked user under a shared key
            if(prefixes[i].equals("bundle"))
                subscriptionLinkedUserId = TorteTor.getStringSetting("subscription_user_id", "");

            // A missing expiry defaults to 0, which falls in the first status case below.
            long expiration = TorteTor.getLongSetting("subscription_"+prefixes[i], 0);
            // The includes list defaults to the prefix itself and is matched case-insensitively
            // against appVariant, e.g. "SLS,VOX" with variant "vox" passes.
            String includes = TorteTor.getStringSetting("subscription_"+prefixes[i]+"_includes", prefixes[i]);

            Date date = new Date(expiration);
            String expires = mFormat.format(date);

            // Expiration values this small mark a cancelled or refunded subscription
            String status = "";
            // Checks run in order and the first match wins, e.g. an expired entry linked to
            // another user reports EXPIRED. An empty linked user id never counts as a mismatch.
            if(expiration < 31501800)
                status = "CANCELLED/REFUNDED";
            else if(date.getTime() < System.currentTimeMillis())
                status = "EXPIRED";
            else if(!subscriptionLinkedUserId.equals("") && !subscriptionLinkedUserId.equals(TorteTor.getMyAccountId()))
                status = "INCORRECT USER";
            else if(!includes.toUpperCase().contains(TorteTor.appVariant.toUpperCase()))
                status = "WRONG APP";
            else
                status = "ACTIVE";

            // Each put is wrapped separately, so a failure on one key does not drop the others.
            // Here "includes" is re-read with an empty default, not the prefix.
            JSONObject subscriptionObject = new JSONObject();
            try {
                subscriptionObject.put("transactionId", TorteTor.getStringSetting("subscription_"+prefixes[i]+"_transaction_id", ""));
            } catch(Exception ex) {}

            try {
                subscriptionObject.put("user", subscriptionLinkedUserId);
            } catch(Exception ex) {}

            try {
                subscriptionObject.put("email", TorteTor.getStringSetting("subscription_"+prefixes[i]+"_email", ""));
            } catch(Exception ex) {}

            try {
                subscriptionObject.put("includes", TorteTor.getStringSetting("subscription_"+prefixes[i]+"_includes", ""));
            } catch(Exception ex) {}

            try {
                subscriptionObject.put("expires", expires);
            } catch(Exception ex) {}

            try {
                subscriptionObject.put("status", status);
            } catch(Exception ex) {}

            subscriptionsArray.put(subscriptionObject);
        }

        JSONObject requestData = new JSONObject();

        try {
            requestData.put("userId", TorteTor.getMyAccountId());
        } catch(Exception ex) {}

        try {
            requestData.put("email", TorteTor.getEmail());
        } catch(Exception ex) {}

        try {
            requestData.put("deviceId", TorteTor.getAppDeviceId());
        } catch(Exception ex) {}

        try {
            requestData.put("app", TorteTor.appVariant);
        } catch(Exception ex) {}

        try {
            requestData.put("previousSubscriptions", retiredArray);
        } catch(Exception ex) {}

        try {
            requestData.put("currentSubscriptions", subscriptionsArray);
        } catch(Exception ex) {}

        // The collected details are passed to the contact form in encoded form
        try {
            // URL_SAFE and NO_WRAP keep the encoded data free of '+', '/' and line breaks inside
            // the query string.
            String payload = "https://vendor.example/contact?reason=Subscription Troubleshooting&data=" + android.util.Base64.encodeToString(requestData.toString().getBytes("UTF-8"), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload));
            startActivity(browserIntent);
        } catch(Exception ex)
        {
            // If building or opening the full link throws, e.g. when no app handles the intent,
            // the page opens without the data. A second failure is ignored.
            try {
                String payload = "https://vendor.example/contact?reason=Subscription Troubleshooting";

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload));
                startActivity(browserIntent);
            } catch(Exception ex2)
            {}
        }
    }

    /**
     * Opens the Play Store subscription management page. Failure to start it is ignored.
     */
    private void openStoreSubscriptions()
    {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
            startActivity(browserIntent);
        } catch(Exception ex)
        {}
    }
}
