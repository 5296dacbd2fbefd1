/*
 * Provides a search screen that sends the typed query to the /search/any endpoint one page at a
 * time and lists the results in a RecyclerView, with login, quota or loading rows after them. The
 * editor action resets the nested adapter's paging state and calls loadResults, which first offers
 * the query to handleDebugCommand. For admin users, queries starting with ### run maintenance
 * commands instead of a search. The adapter keeps the parsed results and rebuilds a flat list of
 * row types from them and from the flags pageState, loading and quotaReached, refreshing through
 * posts to the RecyclerView. Choosing a result returns it to a SearchActivity as an activity
 * result or, under any other host, opens a PageFragment in BottomNavigationActivity.
 */
package com.tortetor.community;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import api.ApiRequest;

import app.account.Hasher;
import app.comments.Page;
import app.comments.PageFragment;
import graphics.DrawableUtils;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.authentication.LinkSubscriptionActivity;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.BillingManager;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.billing.ShopifyPurchaseActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.ColorUtils;
import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocationUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The views are bound in onCreateView through bindViews. If bindViews returns early, the public
 * view fields stay null.
 */
public class SearchFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(
                LayoutIds.fragmentSearch,
                container,
                false
        );

        // bindViews also schedules the delayed focus of the search field, so the keyboard comes up
        // shortly after the screen appears.
        bindViews(root);
        setupAdView(root);

        return root;
    }

    /**
     * Creates a banner-size AdView in code, places it inside the ad container frame from the same
     * layout, and then loads a request built with default options.
     */
    private void setupAdView(View root) {
        FrameLayout adView = (FrameLayout) root.findViewById(ViewIds.adContainer);

        // requireActivity throws when the fragment is not attached, but onCreateView only runs
        // while it is attached.
        AdView adContainer = new AdView(requireActivity());
        adContainer.setAdUnitId(TorteTor.apiClientSecret);
        adContainer.setAdSize(AdSize.BANNER);
        adView.addView(adContainer);

        // The request is made only after the AdView has been added to the frame.
        AdRequest adRequest = new AdRequest.Builder().build();
        adContainer.loadAd(adRequest);
    }

    /**
     * These are assigned in bindViews and stay null when bindViews returns before looking them up.
     */
    public EditText searchInput;
    public ImageButton backButton;
    public TextView statusText;
    private RecyclerView resultsView;
    /**
     * This is the single adapter instance, and the nested adapter's own methods also reach it
     * through this field, as in refreshAndNotify and loadResults.
     */
    private SearchResultsAdapter resultsAdapter;

    /**
     * Hides the soft keyboard tied to the search field's window. Any exception on the way is
     * swallowed, so callers never see a failure from this call.
     */
    public void hideKeyboard() {
        try {
            Context context = searchInput.getContext();
            View view = this.searchInput;
            if(view == null)
                return;
            // The flags value 0 adds no extra conditions to the hide request.
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch(Exception e){

        }
    }

    /**
     * Wires up the results list, the search field, the back button and the status text, then
     * schedules focusing the field. A null root or a layout without the results list returns
     * before any of the other views are looked up.
     */
    public void bindViews(View root) {
        if (root == null)
            return;

        resultsView = (RecyclerView) root.findViewById(ViewIds.searchResults);
        if (resultsView == null) return;
        // The adapter starts empty and is only filled once a search request returns.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        resultsView.setLayoutManager(manager);
        resultsAdapter = new SearchResultsAdapter();
        resultsView.setAdapter(resultsAdapter);

        searchInput = (EditText) root.findViewById(ViewIds.searchField);
        backButton = (ImageButton) root.findViewById(ViewIds.backButton);
        statusText = (TextView) root.findViewById(ViewIds.searchStatus);

        // Back closes whichever host the fragment is in; see onBackClicked.
        backButton.setOnClickListener(v -> onBackClicked(v));

        // Pressing the keyboard's action key on the field starts a new search.
        searchInput.setOnEditorActionListener(
                (v, actionId, event) -> onSearchEditorAction(v, actionId, event)
        );

        searchInput.setHint(TorteTor.getLocalizedString(getContext(), "FindHauntedLocationsAndMore"));
        // The status text starts hidden and is shown later by commands and by the source labels
        // set when results arrive.
        statusText.setVisibility(View.GONE);
        // The no-argument Handler posts to the looper of the current thread, here the main thread,
        // so focus and keyboard are requested 300 ms after binding.
        new Handler().postDelayed(() -> focusSearchInputLater(), 300);
    }

    /**
     * Tries both host types in turn. A failed cast throws ClassCastException, which is ignored, so
     * a SearchActivity host is finished and a BottomNavigationActivity host pops this fragment.
     */
    private void onBackClicked(View v) {
        try {
            SearchActivity searchActivity = (SearchActivity)requireActivity();
            searchActivity.finish();
        } catch (Exception e) {}
        try{
            BottomNavigationActivity parent = (BottomNavigationActivity)requireActivity();
            parent.popFragment();
        } catch (Exception e){}
    }


    /**
     * Consumes every editor action by returning true. A new search starts only when no request is
     * in flight; while one is loading, the action only hides the keyboard.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        hideKeyboard();
        if (!resultsAdapter.loading)
            resultsAdapter.resetSearch();
        return true;
    }

    boolean handlingCommand = false;
    // Hidden commands for admin users; most are matched by the hash of the query.
    private boolean handleDebugCommand(String query) {
        // The flag is set while a command is being handled. A call that finds it already set
        // clears it and returns true without running anything, so loadResults stops early.
        if(handlingCommand){
            handlingCommand = false;
            return true;
        }

        handlingCommand = true;
        // Only queries starting with ### count as commands. Any other query returns false, and
        // loadResults carries on with a normal search.
        if (!query.startsWith("###")) {
            handlingCommand = false;
            return false;
        }

        // Commands match regardless of case: the query is uppercased, and the hash is taken of
        // that uppercased text.
        String search = query.toUpperCase();
        String hashed = Hasher.INSTANCE.hash(search.toUpperCase());

        Context context = getContext();
        // Non-admin users get false here. loadResults then still stops, without sending a request,
        // for any ### query longer than three characters.
        if (!TorteTor.isAdminUser()) {
            Log.v("DEBUG", "Invalid user!");
            handlingCommand = false;
            return false;
        }

        // Matched by substring rather than by hash. ###DATA with nothing after it shows the stored
        // usage, and ###DATA followed by digits sets both usage counters.
        if(search.contains("###DATA")){
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // When this is reached from the search action, which hid the keyboard first, the
            // toggle brings the keyboard back. Most commands below make the same call.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            String amount = search.replace("###DATA", "");
            if(amount.equals("")){
                // Each stored byte count is divided by 1.048567E06 and shown with an MB label, and
                // a missing setting reads as 0.
                Double dataUsed = TorteTor.getLongSettingDefault("dataUsageBytes", (long)0) / 1.048567E06;
                Double dataCount = TorteTor.getLongSettingDefault("freeDataUsageBytes", (long)0) / 1.048567E06;
                Toast.makeText(context, "Data: " + dataUsed + "MB IncWiFi: " + dataCount + "MB", Toast.LENGTH_LONG).show();
                return true;
            }

            // Any character other than a digit, as in 5X, rejects the value, and no prefs are
            // changed.
            if(!TextUtils.isDigitsOnly(amount)){
                Toast.makeText(context, "Invalid!", Toast.LENGTH_LONG).show();
                return true;
            }

            int amountI = Integer.parseInt(amount);
            // The amount is cast to long before it is multiplied by 1048567. So ###DATA5 stores
            // 5242835 in both dataUsageBytes and freeDataUsageBytes before updateDataUsage is
            // called.
            long amtBytes = ((long)(amountI)) * 1048567L;
            TorteTor.setLongPref("dataUsageBytes", amtBytes);
            TorteTor.setLongPref("freeDataUsageBytes", amtBytes);
            TorteTor.getAppInstance().updateDataUsage();

            statusText.setText(String.format("Data usage now at %1$s MB", amountI));
            return true;
        }

        if (hashed.equals("4608d3daf8c13d3c6b61be5e4ab35f34207fbe0d8a25ce2a9cd57b0c4c61dea6") ||
            hashed.equals("0104e88c6ba4a50f8dfd1e72797654c15ea46ef7259b133af45552899fa4130d")) {
            // Stores the date two days before the current date-time, formatted as yyyy-MM-dd,
            // under dataUsageDate. The status text says the effect appears on relaunch or resume.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
            LocalDateTime now = LocalDateTime.now().minusDays(2);
            String dateStr = now.format(dtf);

            TorteTor.setStringPref("dataUsageDate", dateStr);
            statusText.setText("Will reset on app relaunch/resume.");
            return true;
        }

        if (hashed.equals("07deab14cf386115854ab49697ffc1f45e3b9b6bb88b88444ba99e40d9b766e7")) {
            // Writes both flags through setBooleanForApps, clearing hasShownPrintFeature and
            // setting seerPrinting, then confirms with a dialog.
            TorteTor.setBooleanForApps("hasShownPrintFeature", false);
            TorteTor.setBooleanForApps("seerPrinting", true);
            TorteTor.showMessageDialog(requireActivity(), "Enabled");
            return true;
        }

        if (hashed.equals("23e88c9db9ad8b778ed0b2960e21ed64a2d91722eee2f6d5585f9b188747d6cc")) {
            // Resets the feature flags and clears the subscription prefs. A later hash runs the
            // same two calls in the opposite order.
            BillingManager.resetFeatureFlags();
            BillingManager.clearSubscriptionPrefs();

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Removed"));
            return true;
        }

        // Matched by prefix, not by hash. The rest of the uppercased query becomes the sku extra,
        // so ###SKUAB12 passes AB12 to the purchase activity started here.
        if(search.toUpperCase().startsWith("###SKU")){
            String skuCode = search.toUpperCase().replace("###SKU", "");
            Intent intent = new Intent(requireActivity(), ShopifyPurchaseActivity.class);
            intent.putExtra("sku", skuCode);
            this.startActivity(intent);
            return true;
        }

        if (hashed.equals("f1a24b361ec35c2dbd6b019da71eac0941f58d3339ce92a551c6b78e94ceac6f")) {
            TorteTor.setBooleanPref("disclaimerAccepted", false);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset!"));
            return true;
        }

        if (hashed.equals("3effde0c3941210c14516c7e0ef7a0a24a5814112f35e17257a684da58299bea")) {
            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", "Local preferences:");
            // Writes every local preference to the error log as key:value, one line each, under a
            // blank-line-separated header.
            Map<String, ?> all = TorteTor.getAppInstance().getPreferences().getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                Log.e("SharedPreferences", entry.getKey() + ":" + entry.getValue().toString());
            }
            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", " ");
            Log.e("SharedPreferences", "Global preferences:");
            TorteTor.getStringSetting("**all**", "");
            return true;
        }

        if (hashed.equals("61b70e419f1190ce8ef7ce4aca4bab1c191a4ee78cd73d034d3a311540382c14")) {
            // The exception is built and handed to the report sender but never thrown, so the app
            // keeps running.
            TorteTor.sendErrorReport(requireActivity(), new NullPointerException("Example Null Pointer"), "Threw an example null pointer exception to test error report feature");
            statusText.setText("Report sent");
            return true;
        }

        if (hashed.equals("611d79df58a6ad2a0858c7d6d2e482cb7c04e21537c4a2c7205386a4423d1678")) {
            // Subscribes this install to the Firebase Messaging topic test, then reports enrolment
            // in the status text.
            FirebaseMessaging.getInstance().subscribeToTopic("test");

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Enrolled in test pushes!"));
            return true;
        }

        if (hashed.equals("977dc928b830fc99c7d88e83269c73dbc8a83c18f035f4d5ef281cd9849367f2")) {
            // Flips debuggingDicSensors and shows the new value. For example, a stored false
            // becomes true and the status reads Sensor debugging: true.
            boolean oldDebug = TorteTor.getBooleanPref("debuggingDicSensors", false);
            boolean newDebug = !oldDebug;
            TorteTor.setBooleanPref("debuggingDicSensors", newDebug);
            statusText.setText(String.format("Sensor debugging: %1$s", newDebug));
            return true;
        }

        if (hashed.equals("3145168590a22e9201d391e3da89f262a64ea8b2f5072390bccad3fc260705ca")) {
            Context okContext = getContext();
            // The request runs only if the dialog is confirmed. On success, PushTestCallback
            // finishes the activities, which matches the dialog's note that the message shows
            // after the app closes.
            TorteTor.showConfirmDialog(okContext, "Message will show in a few seconds after app closing...", () -> sendPushTest());
            return true;
        }

        if (hashed.equals("97ca887994c132cb8319d806ac6f17145d35d9ff9c62b27f8b7eac94927fe7a7")) {
            // Copies the stored pushToken to the clipboard under the label Push Token. When no
            // token is stored, an empty string is copied.
            String token = TorteTor.getStringPref("pushToken", "");
            ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Push Token", token));

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Token copied!"));
            return true;
        }

        if (hashed.equals("d27ee916f5cbefe37f674cf87c7cf891edeb5a993180556b5319d1af17776f46")) {
            TorteTor.setBooleanPref("hasCustomizableLogo", true);
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Logo feature enabled!"));
            return true;
        }

        if (hashed.equals("9fc0d6fcc7e5b7d6ead731b751cfa19945e417c40f4d6483558d59f497e02e9f")) {
            // Toggles isDictionaryDebugging and shows ON or OFF for the new state.
            boolean current = TorteTor.getBooleanPref("isDictionaryDebugging", false);
            current = !current;
            TorteTor.setBooleanPref("isDictionaryDebugging", current);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(current ? "ON" : "OFF");
            return true;
        }

        if (hashed.equals("c30d07a38f755a292a7c76fbc493e3ce63dcb32651dd52f6ba8cd3b8a5853c36")) {
            // Unlike the toggles around it, this always sets isTestingWords to true.
            TorteTor.setBooleanPref("isTestingWords", true);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Success"));
            return true;
        }

        if (hashed.equals("9eb7acb1a9d3704b753cc4f8e85d0baff7c2b81c304e04a3b20405a7561e1f40")) {
            BillingManager.clearSubscriptionPrefs();
            BillingManager.resetFeatureFlags();

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Removed!"));
            return true;
        }

        if (hashed.equals("a1dc6cd1e5ae7cd73574d42308aed4fc8186b1a72ed5d6715ac5a0d95fb3ac51")) {
            // Writes latestNewFeatureDate as the int 1.
            TorteTor.setIntPref("latestNewFeatureDate", 1);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset"));
            return true;
        }

        if (hashed.equals("6b3e11727f95e7d83e48e310d1389c0e585a05b9c91e3398ac3161114742740a")) {
            // Resets both tutorial prefs: the shown flag becomes false and the completed count
            // becomes 0.
            TorteTor.setBooleanPref("hasShownTutorial", false);
            TorteTor.setIntPref("tutorialsCompleted", 0);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText(TorteTor.getLocalizedString(getContext(), "Reset!"));
            return true;
        }

        if (hashed.equals("cfeaf5cb4be6955f73d7156182cbefe8e9d5bff5d6c58d4b152590656d2909c3")) {
            // Only app variants whose name contains vox, in any case, accept this command. Other
            // variants get the search error text, and the call still returns true.
            if (TorteTor.appVariant.toLowerCase().contains("vox")) {
                TorteTor.setBooleanPref("launchRadioTuner", true);

                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                statusText.setText(TorteTor.getLocalizedString(getContext(), "OK"));
                return true;
            }
            statusText.setText("Error performing search");
            return true;
        }

        if (hashed.equals("5cc5614515d33ce4ba648c938ce5994be9bb6d3cd84e7aa97bca5db00c94a792")) {
            // Whatever follows ###REFERRER in the uppercased query is the value. If nothing
            // follows, the stored referrer is shown; otherwise the value is lowercased before it
            // is stored and shown.
            String cmd = search.replace("###REFERRER", "");
            if (cmd.equals("")) {
                String ref = TorteTor.getStringPref("referrer", "");
                statusText.setText(String.format("Referrer is: %1$s", ref));
            } else {
                String ref = cmd;
                TorteTor.setStringPref("referrer", ref.toLowerCase());
                statusText.setText(String.format("Referrer is now %1$s", ref.toLowerCase()));
            }

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            return true;
        }

        if (hashed.equals("f180ee013fc72a771e8adc4f88f68f51f1830a0ba0ed1f4fa96f2b50539181fa")) {
            BillingManager.clearSubscriptionPrefs();
            // The expiry is set 50 000 ms, that is 50 seconds, before now, so the saved
            // subscription is already expired. updateSubscriptionStatus runs only after it has
            // been saved.
            long expTime = System.currentTimeMillis() - (50 * 1000);

            TorteTor.SubscriptionStatus globalStatus = TorteTor.getAppInstance().subscriptionStatus;
            String allowedPackages = "original,sls,vox,seer";
            // A SUBSCRIBED_ALL status saves a bundle subscription covering the four listed
            // packages. Any other status saves a monthly subscription limited to the current
            // variant.
            if (globalStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL)
                BillingManager.getSharedInstance().saveSubscription("bundle_subscription", "01234567890", expTime, TorteTor.getMyAccountId(), TorteTor.getEmail(), false, TorteTor.appVariant, allowedPackages);
            else
                BillingManager.getSharedInstance().saveSubscription("monthly_subscription", "01234567890", expTime, TorteTor.getMyAccountId(), TorteTor.getEmail(), false, TorteTor.appVariant, TorteTor.appVariant);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText("Subscriptions expired");
            TorteTor.getAppInstance().updateSubscriptionStatus();
            return true;
        }

        if (hashed.equals("ac1240fd467b5402b051ec995b8502e6da9a622d2595a6f3567fc321de6af5d4")) {
            // Flips showHiddenFiles. Turning it off also shows a toast asking for the page to be
            // reloaded.
            boolean showHidden = !TorteTor.getBooleanPref("showHiddenFiles", false);
            TorteTor.setBooleanPref("showHiddenFiles", showHidden);
            if (showHidden)
                statusText.setText("Shown...");
            else{
                Toast.makeText(context, "Reload page to hide files!", Toast.LENGTH_LONG).show();
                statusText.setText("Hidden...");
            }
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }

        if (hashed.equals("6df70c8ef015c80f0414355ce03142812418ea6a313ab5441a95a4a32a8597bc")) {
            // Starts a check-in with both arguments true and reports it in the status text.
            TorteTor.checkIn(true, true);

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            statusText.setText("Clearing... Checking in with server...");
            return true;
        }

        if (hashed.equals("5f1ff93f1cc2ab3b8a15e5dbc14e29d3ed21240882a5eb2ffcfd7ed6b3ec66d5")) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            // The status text keeps showing Fetching... until a location callback opens its
            // dialog.
            statusText.setText("Fetching...");
            // The callbacks show the dialog with getContext() when they fire, which can be after this
            // command returns.
            LocationUtils.requestCurrentLocation(new LocationUtils.LocationCallback() {
                @Override
                public void onLocationResolved(float lat, float lng, String locality, String stateName, String country, String postalCode) {
                    TorteTor.showMessageDialog(getContext(), "Lat: " + lat + " \nLng: " + lng + " \n"+ stateName + "\n" + locality + "\n" + postalCode);
                }

                @Override
                public void onLocationFailed() {
                    TorteTor.showMessageDialog(getContext(), "Failed");
                }
            });

            return true;
        }

        if (hashed.equals("958587e63961fb142d9e2f224ee5cc54742f9ddca6f26e5a02eecb9073c5bc1e")) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            Toast.makeText(context, "Checking status...", Toast.LENGTH_LONG).show();
            // Sends GET /ping with no parameters. The success toast always reads SUCCESS OK (200),
            // while the error toast shows the description and the status code.
            TorteTor.sendRequest("GET", "/ping", null, null, false, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject json) {
                    Toast.makeText(context,"SUCCESS OK (200)", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(String description, int statusCode, JSONObject requestParameters) {
                    Toast.makeText(context, description + " (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }

        if (hashed.equals("058b598914de230f45ee7608f604c4df2db8a897dc7130bb70f9581717f3b973")) {
            // Shows the app's device id in the status text so it can be read off the screen.
            statusText.setText(String.format("Device id: %1$s", TorteTor.getAppDeviceId()));

            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            return true;
        }

        // Reads hasLens through getBooleanSetting but writes the flipped value through
        // setBooleanForApps, and enabling it also clears hasShownLensAd. This branch and the three
        // chained after it do not return, so control then reaches the error text at the end.
        if(hashed.equals("4b4ee0eb06a2b68a16b19e4cdfbe9dfa9dfd905b85c738695a9356845407b0b4")){
            boolean oldLens = TorteTor.getBooleanSetting("hasLens", false);
            boolean newLens = !oldLens;
            TorteTor.setBooleanForApps("hasLens", newLens);
            if(newLens)
                TorteTor.setBooleanPref("hasShownLensAd", false);

            TorteTor.showMessageDialog(getContext(), newLens ? "Lens enabled" : "Lens disabled");
        }
        else if(search.toUpperCase().contains("###SET-")){
            // Splitting on hyphens must give exactly three parts. So ###SET-KEY-VALUE stores VALUE
            // under KEY, both uppercased, while a value containing a hyphen gives four parts and
            // nothing is stored.
            String[] parts = search.split("-");
            if(parts.length == 3){
                String setting = parts[1];
                String value = parts[2];
                TorteTor.setStringForApps(setting, value);
                TorteTor.showMessageDialog(getContext(), "Stored value " + setting + ": " + value);
            }
        }
        else if(search.toUpperCase().contains("###GET-")){
            // ###GET-KEY needs exactly two parts. It shows the stored string for KEY, with #NULL
            // passed as the default.
            String[] parts = search.split("-");
            if(parts.length == 2){
                String setting = parts[1];
                String value = TorteTor.getStringSetting(setting, "#NULL");
                TorteTor.showMessageDialog(getContext(), "Loaded value " + setting + ": " + value);
            }
        }
        else if(hashed.equals("9b1e7c25aebdba2b241bca3df350703332f5e5b65dd0c8fb7801191f462b7be8")){
            // Shares encrypted.txt from the cache dir through the FileProvider authority
            // packageName + .fileProvider. FLAG_GRANT_READ_URI_PERMISSION lets the app picked in
            // the chooser read the content URI.
            File file = new File(TorteTor.getAppInstance().getCacheDir(), "encrypted.txt");
            Uri contentUri = FileProvider.getUriForFile(TorteTor.getAppInstance().getApplicationContext(), TorteTor.getAppInstance().getPackageName() + ".fileProvider", file);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GTEncrypt");

            this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }

        // This is reached by any ### query that matched no command and by the chained branches
        // above. Returning true makes loadResults show the status text and stop.
        statusText.setText("Error performing search");
        return true;
    }

    /**
     * The reply goes to PushTestCallback, which closes the app's activities on success and shows a
     * login hint on failure.
     */
    private void sendPushTest() {
        TorteTor.getRequest("/me/push/test", null, false, getContext(), new PushTestCallback(this));
    }

    /**
     * Hands a chosen web result back. With a SearchActivity host, it sets RESULT_OK with page_id,
     * name and source google and then finishes. With any other host the cast throws, and the page
     * opens through PageFragment.openPage inside BottomNavigationActivity.
     */
    public void returnGooglePage(String id, String name) {
        try {
           SearchActivity sa = (SearchActivity)getContext();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("page_id", id);
            resultIntent.putExtra("name", name);
            resultIntent.putExtra("source", "google");
            sa.setResult(Activity.RESULT_OK, resultIntent);
            sa.finish();
        } catch (Exception e) {
            PageFragment pfrag = new PageFragment();
            pfrag.openPage(id);

            BottomNavigationActivity parent = (BottomNavigationActivity) requireActivity();
            parent.showFragment(pfrag, true, name, true);
        }
    }

    /**
     * Same as returnGooglePage, with source "tortetor". The fallback sets only the page id rather
     * than calling openPage.
     */
    public void returnTorteTorPage(String id, String name) {
        // Called from openPageResult with the result's Page id and name.
        try {
            SearchActivity sa = (SearchActivity)getContext();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("page_id", id);
            resultIntent.putExtra("name", name);
            resultIntent.putExtra("source", "tortetor");
            sa.setResult(Activity.RESULT_OK, resultIntent);
            sa.finish();
        } catch (Exception e) {
            PageFragment pfrag = new PageFragment();
            pfrag.setPageIdOnly(id);

            BottomNavigationActivity parent = (BottomNavigationActivity) requireActivity();
            parent.showFragment(pfrag, true, name, true);
        }
    }

    /**
     * Posts focusing to the UI thread. requireActivity throws once the fragment is detached, and
     * that exception is swallowed, so a late timer call does nothing.
     */
    public void focusSearchInputLater() {
        try {
            ((Activity) requireActivity()).runOnUiThread(() -> focusSearchInput());
        } catch (Exception e) { }
    }

    private void focusSearchInput() {
        // A field that cannot take focus is left alone, and the keyboard is not shown.
        if (!searchInput.isFocusable()) return;

        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager)searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Holds the parsed results and a parallel list of row types, with the result rows always
     * first. A result row's position is therefore also its index into results. Every change goes
     * through rebuildDisplayItems before notifyDataSetChanged.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolder> {

        // Raw results from the API
        private final ArrayList<ResultItem> results = new ArrayList<>();
        /**
         * The text last read from the search field by loadResults.
         */
        String query = "";

        // Flat list passed to the RecyclerView adapter
        private final ArrayList<RowType> displayItems = new ArrayList<>();

        // Next request: 0 loads page 0, 1 loads page 1, 2 follows nextPage
        int pageState = 0;
        /**
         * Set by an HTTP 429 reply and cleared only by resetSearch.
         */
        boolean quotaReached = false;
        /**
         * True while a request is in flight. It blocks further loads and adds the loading row; it
         * is cleared by each reply and by resetSearch.
         */
        boolean loading = false;
        /**
         * The page token used when pageState is 2, taken from next_page in each reply. It becomes
         * null once a reply lacks next_page, which ends paging.
         */
        String nextPage = "0";

        // Row types: 0 result, 1 login prompt, 2 quota/premium prompt, 3 loading
        private class RowType {
            final int viewType;
            public RowType(int t){
                viewType = t;
            }
        }

        /**
         * One parsed result. page is set only when page_id was present and the Page was built from
         * the JSON. placeId holds page_id when present, and otherwise google_place_id.
         */
        private class ResultItem {
            final String name;
            final String type;
            final String placeId;
            final Page page;
            final String photoRef;

            public ResultItem(String n, String t, String id, Page p, String photo) {
                name = n;
                type = t;
                placeId = id;
                page = p;
                photoRef = photo;
            }
        }

        private class ResultViewHolder extends RecyclerView.ViewHolder {
            public final View rowView;
            public final int rowType;
            public ImageView thumbnail;
            public TextView titleText;
            public TextView subtitleText;

            /**
             * Only result rows look up the image and the two text views. For every other type
             * those fields stay null, and bindRow returns before using them.
             */
            public ResultViewHolder(View itemView, int rowType) {
                super(itemView);
                this.rowView = itemView;
                this.rowType = rowType;

                if(rowType == 0) {
                    thumbnail = (ImageView) itemView.findViewById(ViewIds.resultImage);
                    titleText = (TextView) itemView.findViewById(ViewIds.resultTitle);
                    subtitleText = (TextView) itemView.findViewById(ViewIds.resultSubtitle);
                }

                if(rowType == 2){
                    try {
                        // A layout without the lock icon is ignored.
                        View lock = itemView.findViewById(ViewIds.lockIcon);
                        lock.animate();
                    } catch (Exception e) {

                    }
                }
            }
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Picks a layout for each row type: 0 result, 3 loading, 2 quota, 1 login. Any other
            // type, such as the -1 from getItemViewType, gets the quota layout.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(
                                LayoutIds.searchResultRow,
                                parent,
                                false
                        );
                return new ResultViewHolder(view, viewType);
            }

            if (viewType == 3) {
                View loadingView = LayoutInflater.from(parent.getContext())
                        .inflate(
                                LayoutIds.loadingRow,
                                parent,
                                false
                        );
                return new ResultViewHolder(loadingView, viewType);
            }

            if (viewType == 2) {
                View quotaView = LayoutInflater.from(parent.getContext())
                        .inflate(
                                LayoutIds.quotaRow,
                                parent,
                                false
                        );
                return new ResultViewHolder(quotaView, viewType);
            }

            if (viewType == 1) {
                View loginView = LayoutInflater.from(parent.getContext())
                        .inflate(
                                LayoutIds.loginRow,
                                parent,
                                false
                        );
                return new ResultViewHolder(loginView, viewType);
            }

            View infoView = LayoutInflater.from(parent.getContext())
                    .inflate(
                            LayoutIds.quotaRow,
                            parent,
                            false
                    );
            return new ResultViewHolder(infoView, viewType);
        }

        /**
         * Opens the TorteTor page behind the result using its Page id and name.
         */
        private void openPageResult(ResultItem item, View view) {
            returnTorteTorPage(item.page.pageId, item.page.name);
        }

        /**
         * The popup launch is posted to the UI thread rather than run in the dialog callback.
         */
        private void showPremiumPopupOnUi() {
            requireActivity().runOnUiThread(() -> openPremiumPopup());
        }

        private void onQuotaRowClick(View v) {
            if(!TorteTor.isLoggedIn()){
                TorteTor.showConfirmDialog(getContext(), "LoginRequiredForSearch", () -> openSubscriptionScreen());
            }
            else if(TorteTor.isSubscribed()) {
                // The subscription counts as linked to this account when any of the four stored
                // subscription user ids equals the account id. A missing setting reads as X.
                boolean useGT = TorteTor.getStringSetting("subscription_original_user_id", "X").equals(TorteTor.getMyAccountId()) ||
                        TorteTor.getStringSetting("subscription_vox_user_id", "X").equals(TorteTor.getMyAccountId()) ||
                        TorteTor.getStringSetting("subscription_sls_user_id", "X").equals(TorteTor.getMyAccountId()) ||
                        TorteTor.getStringSetting("subscription_user_id", "X").equals(TorteTor.getMyAccountId());

                if (useGT) {
                    TorteTor.showMessageDialog(getContext(), "SearchQuotaReachedLinked");
                } else {
                    TorteTor.showConfirmDialog(getContext(), "SearchQuotaReachedUnlinked", () -> openLinkSubscription());
                }
            } else {
                TorteTor.showConfirmDialog(getContext(), "SearchResultPremium", () -> showPremiumPopupOnUi());
            }
        }

        /**
         * Logged-in users retry straight away with the next load, while everyone else is first
         * asked to log in.
         */
        private void onLoginRowClick(View v) {
            if (!TorteTor.isLoggedIn()) {
                TorteTor.showConfirmDialog(getContext(), "YouNeedToLogIn", () -> showLoginScreenOnUi());
                return;
            }

            // When pageState is 1, this requests page 1, and those results replace the page 0
            // results.
            loadResults();
        }

        private void showLoginScreenOnUi() {
            requireActivity().runOnUiThread(() -> openLoginScreen());
        }

        private void openLoginScreen() {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            requireActivity().startActivity(intent);
        }

        private void openLinkSubscription() {
            Intent linkIntent = new Intent(getContext(), LinkSubscriptionActivity.class);
            startActivity(linkIntent);
        }

        /**
         * Opens login through BottomNavigationActivity.openLogin, so this path needs that host.
         */
        private void openSubscriptionScreen() {
            BottomNavigationActivity parent = (BottomNavigationActivity) requireActivity();
            parent.openLogin();
        }

        /**
         * The popup receives a localized title and description plus isDark true as extras.
         */
        private void openPremiumPopup() {
            Intent premium = new Intent(getContext(), PurchasePopupActivity.class);
            premium.putExtra("title", TorteTor.getLocalizedString(getContext(),"AdvancedSearchPremiumTitle"));
            premium.putExtra("description", TorteTor.getLocalizedString(getContext(), "AdvancedSearchPremiumDescription"));
            premium.putExtra("isDark", true);
            requireActivity().startActivity(premium);
        }

        public void bindRow(ResultViewHolder holder, int position){
            holder.rowView.setVisibility(View.VISIBLE);

            // Loads more results as the list scrolls, but only for admin users while following
            // next_page. When the row four from the end is bound, the next load is posted. With 20
            // rows, binding position 16 triggers it.
            if(position == displayItems.size() - 4 && pageState >= 2 && TorteTor.isAdminUser()){
                resultsView.post(() -> loadResults());
            }

            // Click listeners are attached to login and quota rows before the early returns below,
            // and loading rows get none.
            if(holder.rowType == 1){
                holder.rowView.setOnClickListener(v -> onLoginRowClick(v));
            }

            if(holder.rowType == 2) {
                holder.rowView.setOnClickListener(v -> onQuotaRowClick(v));
            }

            if(holder.rowType == 3){
                return;
            }

            if (holder.rowType == 2) {
                return;
            }

            if (holder.rowType == 1) {
                return;
            }

            if(holder.rowType == 0) {
                // A result row whose position lies past the end of results is hidden instead of
                // bound.
                if(position >= results.size()){
                    holder.rowView.setVisibility(View.GONE);
                    return;
                }
                ResultItem item = results.get(position);

                // Items with a TorteTor page show page data and open that page. Items with only a
                // place id open as a web result, and items with neither stay unbound.
                if(item.page != null){
                    // The type from the JSON picks a white-tinted placeholder icon. An avatar or
                    // banner loaded below can replace it.
                    if(item.type.equals("profile")){
                        holder.thumbnail.setImageDrawable(DrawableUtils.getDrawable(requireActivity(), DrawableIds.profileIcon));
                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                        holder.thumbnail.setColorFilter(Color.argb(255,255,255,255));
                    }
                    else if(item.type.equals("location")) {
                        holder.thumbnail.setImageDrawable(DrawableUtils.getDrawable(requireActivity(), DrawableIds.locationIcon));
                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                        holder.thumbnail.setColorFilter(Color.argb(255,255,255,255));
                    }

                    // An avatar takes precedence over a banner. With neither, the Page's own type
                    // picks the icon, and profiles get a background colour from ColorUtils.toColor
                    // of their name.
                    if (item.page.hasAvatar) {
                        holder.thumbnail.setBackgroundColor(requireActivity().getColor(DimenIds.dimenC));
                        // On success the bitmap is cropped to fill the view, and both tint and
                        // colour filter are cleared so the image shows in its own colours.
                        TorteTor.loadImage("/page/" + item.page.pageId + "/avatar", new TorteTor.ImageCallback() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.thumbnail.setImageBitmap(bitmap);
                                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.thumbnail.setImageTintList(null);
                                holder.thumbnail.setColorFilter(null);
                            }

                            @Override
                            public void onError(int statusCode) {}
                        });
                    } else if (item.page.hasBanner) {
                        TorteTor.loadImage("/page/" + item.page.pageId + "/banner", new TorteTor.ImageCallback() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                holder.thumbnail.setImageBitmap(bitmap);
                                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.thumbnail.setImageTintList(null);
                                holder.thumbnail.setColorFilter(null);
                            }

                            @Override
                            public void onError(int statusCode) {}
                        });
                    } else {
                        // Business and locality pages share the location icon, and profile pages
                        // get the profile icon.
                        if(item.page.type.equals("business") || item.page.type.equals("locality")){
                            holder.thumbnail.setImageDrawable(DrawableUtils.getDrawable(requireActivity(), DrawableIds.locationIcon));
                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.thumbnail.setColorFilter(Color.WHITE);
                        }

                        if(item.page.type.equals("profile")){
                            holder.thumbnail.setImageDrawable(DrawableUtils.getDrawable(requireActivity(), DrawableIds.profileIcon));
                            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                            holder.thumbnail.setColorFilter(Color.WHITE);
                            holder.thumbnail.setBackgroundColor(ColorUtils.toColor(item.page.name));
                        }
                    }

                    holder.titleText.setText(item.page.name);

                    // Profiles show the localized Profile label. Other pages use the first one
                    // available of: formatted address, state and country joined, country alone, or
                    // the localized Location label.
                    if (item.page.type.equals("profile")) {
                        holder.subtitleText.setText(TorteTor.getLocalizedString(getContext(), "Profile"));
                    } else {
                        if (item.page.formattedAddress != null)
                            holder.subtitleText.setText(item.page.formattedAddress);
                        else if (item.page.country != null && item.page.state != null)
                            holder.subtitleText.setText(String.format("%1$s, %2$s", item.page.state, item.page.country));
                        else if (item.page.country != null)
                            holder.subtitleText.setText(item.page.country);
                        else
                            holder.subtitleText.setText(TorteTor.getLocalizedString(getContext(), "Location"));
                    }

                    holder.rowView.setOnClickListener(v -> openPageResult(item, v));
                } else if(item.placeId != null){
                    // Web results show the plain name with a Location subtitle and open through
                    // returnGooglePage.
                    holder.titleText.setText(item.name);
                    holder.subtitleText.setText(TorteTor.getLocalizedString(getContext(), "Location"));

                    if(item.photoRef != null) {
                        // Fetched by photo reference under /search/photo/. onStart first puts the
                        // location icon in place, and both UI changes are posted with
                        // runOnUiThread on the host activity.
                        TorteTor.loadImage("/search/photo/" + item.photoRef, new TorteTor.ImageCallback() {
                            @Override
                            public void onStart() {
                                ((Activity)getContext()).runOnUiThread(() -> {
                                    holder.thumbnail.setImageDrawable(DrawableUtils.getDrawable(getContext(), DrawableIds.locationIcon));
                                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                                    holder.thumbnail.setColorFilter(Color.argb(255,255,255,255));
                                });
                            }

                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // Exceptions here, for example when the fragment no longer has a
                                // context, are ignored.
                                try {
                                    ((Activity) getContext()).runOnUiThread(() -> {
                                        holder.thumbnail.setImageBitmap(bitmap);
                                        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        holder.thumbnail.setImageTintList(null);
                                        holder.thumbnail.setColorFilter(null);
                                    });
                                }
                                catch(Exception e){

                                }
                            }

                            @Override
                            public void onError(int statusCode) {}
                        });
                    }

                    holder.rowView.setOnClickListener(v -> openWebResult(item, v));
                }
            }
        }

        private void hideStatusText() {
            statusText.setVisibility(View.GONE);
        }

        /**
         * Rebuilds the row list and then notifies the whole adapter. Keeping the two steps
         * together keeps getItemCount in step with the rows being bound.
         */
        private void refreshAndNotify() {
            rebuildDisplayItems();
            resultsAdapter.notifyDataSetChanged();
        }

        /**
         * The guards run in order. A query of two characters or fewer, a load already in flight,
         * or an exhausted next_page each returns with no change. Only after these does
         * handleDebugCommand get the query.
         */
        public void loadResults(){
            query = searchInput.getText().toString();
            if(query.length() <= 2)
                return;

            if(loading)
                return;

            if(pageState == 2 && nextPage == null)
                return;

            if(handleDebugCommand(query)){
                // A handled command shows its status text and sends no search request.
                statusText.setVisibility(View.VISIBLE);
                return;
            }

            // The refresh is posted, so when this runs on the UI thread it takes effect after
            // loading is set below, and the loading row appears.
            scheduleRefresh();

            ((Activity)requireActivity()).runOnUiThread(() -> hideStatusText());

            // A ### query that handleDebugCommand declined, for example from a non-admin user,
            // stops here without a request. ### on its own is only three characters long, so it is
            // searched.
            if(query.length() > 3 && query.toUpperCase().startsWith("###"))
                return;
            String url;

            // States 0 and 1 both clear earlier results and ask for a fixed page, and only state 2
            // follows next_page. Example: the first search asks for page/0 and moves to state 1.
            // The next load asks for page/1 and moves to state 2, and later loads use next_page
            // until it is missing.
            if(pageState == 0){
                pageState = 1;
                results.clear();
                resultsAdapter.scheduleRefresh();
                // Uri.encode escapes the query for use in the path, so a space becomes %20.
                url = "/search/any/" + Uri.encode(query) + "/page/0";
            } else if(pageState == 1) {
                results.clear();
                resultsAdapter.scheduleRefresh();

                pageState = 2;
                url = "/search/any/" + Uri.encode(query) + "/page/1";
            } else if(pageState == 2){
                if(nextPage == null)
                    return;
                url = "/search/any/" + Uri.encode(query) + "/page/" + nextPage;
            } else
                return;

            // Set just before the request, so the loading guard above holds until a callback
            // clears it.
            loading = true;

            // The callbacks below update the adapter's state and then post a refresh.
            TorteTor.getRequest(url, null, true, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int result, JSONObject json) {
                    Activity activity = getActivity();
                    // A reply that arrives after the fragment has left its activity is dropped.
                    if(activity == null)
                        return;

                    try {
                        // A missing results array throws into the outer catch and skips all
                        // parsing, but loading is still cleared below.
                        JSONArray results = json.getJSONArray("results");
                        String source = "tortetor";
                        // Ignore if source is missing.
                        try{
                            source = json.getString("source");
                        } catch (Exception e){

                        }

                        // A reply sourced from the web moves straight to pageState 2, so later
                        // loads follow next_page instead of asking for page 1.
                        if (source.equals("google")) {
                            pageState = 2;
                            activity.runOnUiThread(() -> showGoogleResultsLabel());
                        } else {
                            activity.runOnUiThread(() -> showTorteTorResultsLabel());
                        }
                        // An empty results array sets the no-results label, which replaces the
                        // source label posted just before it.
                        if (results.length() == 0)
                            activity.runOnUiThread(() -> showNoResultsLabel());

                        try {
                            // A missing next_page leaves null, and the next loadResults then
                            // returns at once.
                            nextPage = json.getString("next_page");
                        } catch (Exception e){
                            nextPage = null;
                        }

                        try {
                            // Parse results and add to the list of results
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);

                                String name = null;
                                String type = null;
                                String placeId = null;

                                // name and type are required, and an item missing either is
                                // skipped by the catch.
                                try {
                                    name = item.getString("name");
                                    type = item.getString("type");
                                    Page page = null;
                                    try {
                                        // page_id marks a TorteTor page. It fills placeId, and a
                                        // Page is built from the same JSON object and pushed.
                                        // Without page_id, placeId falls back to google_place_id
                                        // below.
                                        placeId = item.getString("page_id");
                                        page = new Page(item);
                                        page.push();
                                    } catch (Exception e) {

                                    }
                                    String photoRef = null;
                                    try {
                                        // Web results may carry a photo reference, which bindRow
                                        // loads as the thumbnail.
                                        photoRef = item.getString("google_photo_ref");
                                    } catch (Exception e) {

                                    }
                                    if(placeId == null) {
                                        try {
                                            placeId = item.getString("google_place_id");
                                        } catch (Exception e) {

                                        }
                                    }
                                    try {
                                        ResultItem ri = new ResultItem(name, type, placeId, page, photoRef);
                                        // Appends to the adapter's list, not to the local JSON
                                        // array that shadows its name.
                                        SearchResultsAdapter.this.results.add(ri);
                                    } catch (Exception e) {

                                    }
                                } catch (Exception oe){

                                }
                            }
                        }
                        catch(Exception vv){

                        }
                    }catch (Exception e){

                    }

                    // loading is cleared after parsing, and the posted refresh then replaces the
                    // loading row with the new rows.
                    loading = false;
                    resultsView.post(SearchResultsAdapter.this::scheduleRefresh);
                }

                @Override
                public void onError(String description, int statusCode, JSONObject requestParameters) {
                    // A 429 reply marks the quota as reached. rebuildDisplayItems then adds three
                    // quota rows whenever pageState is not 1.
                    if (statusCode == 429) {
                        quotaReached = true;
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTorteTor"));
                    }
                    // Cleared before the refresh so the loading row goes away even when the
                    // request failed.
                    loading = false;
                    scheduleRefresh();
                }

                private void showNoResultsLabel() {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "No results found!"));
                }

                private void showTorteTorResultsLabel() {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTorteTor"));
                }

                private void showGoogleResultsLabel() {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(TorteTor.getLocalizedString(getContext(), "ResultsFromTheWeb"));
                }
            });
        }

        /**
         * Starts a search from scratch: it clears the quota and loading flags and returns
         * pageState to 0, so loadResults asks for page 0. Old results are cleared only once
         * loadResults actually sends a request.
         */
        public void resetSearch() {
            quotaReached = false;
            loading = false;
            pageState = 0;
            loadResults();
        }

        /**
         * Adds one result row per parsed item, then at most one trailing kind of row. While a
         * request runs, that is one loading row. On pageState 1 it is three quota rows when there
         * are no results and no subscription, and one login row otherwise. In any other state it
         * is three quota rows when quotaReached. Example: 5 results on pageState 1 for a
         * subscriber give 6 rows, the sixth being the login row.
         */
        public void rebuildDisplayItems() {
            displayItems.clear();

            for (int i = 0; i < results.size(); i++) {
                displayItems.add(new RowType(0));
            }

            if (loading) {
                displayItems.add(new RowType(3));
                return;
            }

            if (pageState == 1) {
                if (results.size() == 0 && !TorteTor.isSubscribed()) {
                    displayItems.add(new RowType(2));
                    displayItems.add(new RowType(2));
                    displayItems.add(new RowType(2));
                } else {
                    displayItems.add(new RowType(1));
                }
                return;
            }

            if (quotaReached) {
                displayItems.add(new RowType(2));
                displayItems.add(new RowType(2));
                displayItems.add(new RowType(2));
            }
        }

        /**
         * Posting runs the rebuild on the UI thread, so this can be called from any callback.
         */
        public void scheduleRefresh() {
            resultsView.post(() -> refreshAndNotify());
        }

        /**
         * Hands the result's place id and name to returnGooglePage.
         */
        private void openWebResult(ResultItem item, View view) {
            returnGooglePage(item.placeId, item.name);
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the list get -1, which onCreateViewHolder turns into a quota-layout
            // row.
            if(position >= displayItems.size())
                return -1;
            return displayItems.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // All binding goes through bindRow.
            bindRow(holder, position);
        }
    }
}
