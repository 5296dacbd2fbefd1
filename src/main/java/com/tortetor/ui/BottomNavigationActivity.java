/*
 * Hosts a bottom-navigation screen in which each tab keeps its own back stack of fragments and a
 * parallel stack of action-bar titles, both held in maps keyed by tab name strings. Selecting a
 * tab either reshows the top of that tab's stack or, if the stack is empty, seeds it with the
 * tab's root fragment. Every push, pop or reset replaces the one fragment container and then
 * rebuilds the action-bar title and up button from the current tab's stacks. currentTab is the
 * state nearly every method reads; it is the only value saved and restored across recreation. The
 * options menu is pruned per tab in onPrepareOptionsMenu, and several menu actions act on the home
 * tab's root fragment.
 */
package com.tortetor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.AccountFragment;
import app.account.FeaturesFragment;
import app.comments.CommentsFragment;
import app.comments.FeedFragment;
import app.comments.NotificationsFragment;
import app.comments.PageFragment;
import app.resources.R;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.SubscriptionFragment;
import com.tortetor.billing.SubscriptionFragmentNew;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.utils.BitmapUtils;
import com.tortetor.utils.TorteTor;
import com.tortetor.videolibrary.LibraryFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import api.ApiRequest;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import graphics.DrawableUtils;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

public class BottomNavigationActivity extends AppCompatActivity implements NavigationBarView.OnItemSelectedListener {
    /**
     * Maps a tab name to a raw Stack of fragments whose last element is the one on screen for that
     * tab. Every access casts to Stack, and a missing key gives a NullPointerException that the
     * callers swallow.
     */
    protected HashMap tabStacks;

    /**
     * Same keys as tabStacks, holding one title per fragment at the same depth. Each push or pop
     * in this class touches both stacks together, so their sizes match except when a fragment is
     * shown with isPush false.
     */
    protected HashMap tabTitles;
    /**
     * Key into both maps for the tab on screen. onCreate defaults it to tab_home when nothing was
     * restored.
     */
    protected String currentTab;

    public BottomNavigationView bottomNavigationView;

    /**
     * Launch targets read from the "page", "post" and "notifications" intent extras in onCreate;
     * they stay null or false when the intent has no extras.
     */
    public String initialPage = null;
    public String initialPost = null;
    public boolean openNotifications = false;

    /**
     * Registering in a field initializer happens before the activity starts, which the Activity
     * Result API requires.
     */
    final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(
        new StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                handleLoginResult(activityResult);
            }

            public void handleLoginResult(ActivityResult result) {
                // The result code is ignored. Only the login state after the login screen returns
                // decides whether the current tab is reset to the user's own profile page, with
                // the unlocalized title "Profile".
                if (TorteTor.isLoggedIn()) {
                    PageFragment f = new PageFragment();
                    f.setPageIdOnly(TorteTor.getCurrentProfileId());
                    resetTabTo(currentTab, f, "Profile");
                }
            }
        }
    );
    
        
    
    /**
     * Starts the share screen; the callback discards whatever result comes back.
     */
    final ActivityResultLauncher<Intent> shareLauncher = registerForActivityResult(
    new StartActivityForResult(),
    result -> {
        handleResultIgnored(result);
    }
);

    // The result of sharing is not used.
    private static void handleResultIgnored(ActivityResult result) {
    }
    
    /**
     * Each block casts the top fragment of the current tab to one type. A cast that does not match
     * throws and is ignored, so only the refresh method of the matching type runs. An empty stack
     * also throws and is ignored.
     */
    private void refreshCurrentFragment() {
        try {
            ((PageFragment)((java.util.Stack)tabStacks.get(currentTab)).lastElement()).refreshPage();
        } catch (Exception ignored) {}
        try {
            ((CommentsFragment)((java.util.Stack)tabStacks.get(currentTab)).lastElement()).refreshComments();
        } catch (Exception ignored) {}
        try {
            ((FeedFragment)((java.util.Stack)tabStacks.get(currentTab)).lastElement()).refreshFeed();
        } catch (Exception ignored) {}
    }

    /**
     * Lets callers on other threads ask for a refresh, since fragment work has to run on the main
     * thread.
     */
    public void refreshOnUiThread() {
        runOnUiThread(() -> refreshCurrentFragment());
    }
    
    
    /**
     * Static, so it can retitle a bar item in any activity whose layout contains
     * bottom_navigation. It throws NullPointerException if that view or the item id is missing.
     */
    public static void setMenuItemTitle(AppCompatActivity activity, int itemId, String title)
    {
        BottomNavigationView bv = activity.findViewById(R.id.bottom_navigation);
        Menu m = bv.getMenu();

        MenuItem mi = m.findItem(itemId);

        mi.setTitle(title);
    }
    
    /**
     * The first fragment type that matches wins and returns at once. An exception thrown inside
     * one of these calls also falls through to the next try. If the top fragment matches none of
     * the three types, nothing happens.
     */
    public void runCurrentFragmentAction()
    {
        try {
            ((FeedFragment)getCurrentFragment()).openShareExperience();
            return;
        } catch (Exception ignored) {}
        
        try {
            ((PageFragment)getCurrentFragment()).sharePost();
            return;
        } catch (Exception ignored) {}

        try {
            ((CommentsFragment)getCurrentFragment()).showKeyboardDelayed();
            return;
        } catch (Exception ignored) {}
    }
    
    /**
     * Returns null when the current tab's stack is empty (lastElement throws
     * NoSuchElementException) or when currentTab has no stack.
     */
    public Fragment getCurrentFragment() {
        try {
            return (Fragment) (((java.util.Stack)tabStacks.get(currentTab)).lastElement());
        } catch (Exception e) {
            return null;
        }
    }

    public void openShareExperience()
    {
        // Accounts that are locked or expired get a message dialog instead of the share screen.
        if(TorteTor.isLockedExpired())
        {
            TorteTor.showMessageDialog(this, "YourAccountIsBanned"); return;
        }

        Intent intent = new Intent(this, ShareExperienceActivity.class);
        shareLauncher.launch(intent);
    }
    
    public void openLogin()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        loginLauncher.launch(intent);
    }
    
    /**
     * selectTab seeds the profile tab if it is empty, setSelectedItemId keeps the bar's highlight
     * in step with the tab chosen in code, and the notifications screen is then pushed on top with
     * an empty title.
     */
    public void showProfileTab()
    {
        selectTab("tab_profile");
        bottomNavigationView.setSelectedItemId(R.id.navigation_profile);
        
        showFragment(new NotificationsFragment(), true, "", true);
    }
    
    /**
     * Same steps as showProfileTab, but on the community tab, pushing the page with the given id
     * over the tab's current top.
     */
    public void showCommunityPage(String pageId)
    {
        selectTab("tab_community");
        bottomNavigationView.setSelectedItemId(R.id.navigation_community);
        
        PageFragment f = new PageFragment();
        f.setPageIdOnly(pageId);
        
        showFragment(f, true, "", true);
    }
    
    /**
     * Pushes the comments screen for one post onto the community tab, after switching to it and
     * syncing the bar highlight.
     */
    public void showCommunityPost(String postId)
    {
        selectTab("tab_community");
        bottomNavigationView.setSelectedItemId(R.id.navigation_community);
        
        CommentsFragment f = new CommentsFragment();
        f.setPostId(postId);

        showFragment(f, true, "", true);
    }
    
    /**
     * When logged in, the user is logged out first. The profile tab is reset to the features
     * screen and the avatar icon is restored in both the success and the error callback, so the
     * result of the request does not matter. When logged out, only the reset happens.
     */
    public void openExplore()
    {
        if(TorteTor.isLoggedIn())
        {
            TorteTor.logout(new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int code, JSONObject response) {
                    resetTabTo("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this, "TorteTorExplore"));
                    setProfileIcon();
                }
                @Override
                public void onError(String errorMessage, int code, JSONObject rs) {
                    resetTabTo("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this, "TorteTorExplore"));
                    setProfileIcon();
                }
            });
        }
        else
        {
            resetTabTo("tab_profile", new FeaturesFragment(), TorteTor.getLocalizedString(BottomNavigationActivity.this, "TorteTorExplore"));
        }
    }
    
    /**
     * Acts only while the store tab is on screen. It pops everything above the root and then shows
     * a fresh subscription screen that matches the current status. The new fragment is not written
     * into the stack, so the stack's root entry stays the earlier instance.
     */
    public void ensureStoreTab() {
        String tab = "tab_store";
        
        if (!currentTab.equals(tab)) return;

        try {
            while(((java.util.Stack)tabStacks.get(tab)).size() > 1) {
                popFragment();
            }

            if(((java.util.Stack)tabStacks.get(tab)).size() == 1) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                
                if(TorteTor.isSubscribed()) {
                    SubscriptionFragment f = new SubscriptionFragment(true);
                    fragmentTransaction.replace(R.id.fragment_container, f);
                } else {
                    // When not subscribed, the root is cast to SubscriptionFragmentNew. If that
                    // root is still loading, nothing is replaced and an empty transaction is
                    // committed. If the root is a SubscriptionFragment instead, the cast throws
                    // and the method returns early.
                    if(!((SubscriptionFragmentNew) ((java.util.Stack)tabStacks.get(tab)).get(0)).isLoading) {
                        SubscriptionFragmentNew f = new SubscriptionFragmentNew();
                        fragmentTransaction.replace(R.id.fragment_container, f);
                    }
                }
                
                fragmentTransaction.commit();
            }

            
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Clears the tab's history and makes f its only entry, then shows f in the container even when
     * tab is not currentTab. updateActionBar still reads currentTab, so the title shown comes from
     * the current tab.
     */
    public void resetTabTo(String tab, Fragment f, String title) {
        try {
            ((java.util.Stack)tabStacks.get(tab)).clear();
            ((java.util.Stack)tabTitles.get(tab)).clear();

            ((java.util.Stack)tabStacks.get(tab)).push(f);
            ((java.util.Stack)tabTitles.get(tab)).push(title);
            
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, f);
            fragmentTransaction.commit();

            updateActionBar();
        }
        catch(Exception e) {
            
        }
    }
    
    /**
     * Assumes the profile item is at menu index 4. The work is posted to the UI thread because the
     * logout callbacks in openExplore call this method.
     */
    public void setProfileIcon()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomNavigationView.getMenu().getItem(4).setIcon(DrawableUtils.getDrawable(BottomNavigationActivity.this, R.mipmap.ic_avatar));
            }
        });
    }

    /**
     * Only NullPointerException is caught here. A ClassCastException (root is a
     * SubscriptionFragment) or an ArrayIndexOutOfBoundsException (empty stack) reaches the caller,
     * which in onOptionsItemSelected catches every Exception.
     */
    public void refreshSubscriptionFragment() {
        try {
            ((SubscriptionFragmentNew) ((java.util.Stack)tabStacks.get("tab_store")).get(0)).restorePurchases();
        }
        catch(NullPointerException e) {
            
        }
    }
    
    /**
     * Works on currentTab. With isPush false, f is shown without being recorded, so back
     * navigation and the title ignore it. Only the first animation pair applies, because the
     * transaction is never added to the fragment back stack.
     */
    public void showFragment(Fragment f, boolean isPush, String title, boolean animate) {
        try {
            if(isPush) {
                ((java.util.Stack)tabStacks.get(currentTab)).push(f);
                ((java.util.Stack)tabTitles.get(currentTab)).push(title);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            
            if(animate) fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);

            fragmentTransaction.replace(R.id.fragment_container, f);
            fragmentTransaction.commit();

            updateActionBar();
        }
        catch(Exception e) {
            
        }
    }

    /**
     * These five statuses get the subscriber screen SubscriptionFragment(true); any other status
     * gets the purchase screen. Either one is pushed onto currentTab, which is tab_store only when
     * this is reached through selectTab.
     */
    public void openPremium()
    {
        if(TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_ALL
            || TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.SUBSCRIBED_APP
            || TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.WRONG_USER
            || TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.EXPIRED_BUT_RENEWING_APP
            || TorteTor.getAppInstance().subscriptionStatus == TorteTor.SubscriptionStatus.EXPIRED_BUT_RENEWING_BUNDLE)
        {
            showTabFragment(currentTab, new SubscriptionFragment(true), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Premium"), false);
        }
        else
        {
            showTabFragment(currentTab, new SubscriptionFragmentNew(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Premium"), false);
        }
        
    }
    
    /**
     * Always pushes onto tab_profile, whichever tab is current; the only caller here invokes it
     * while the profile tab is current.
     */
    public void openAccountSettings()
    {
        showTabFragment("tab_profile", new AccountFragment(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "AccountSettings"), true);
    }

    public void showSettingsMoved()
    {
        TorteTor.showMessageDialog(this, "SettingsMoved");
    }

    
    /**
     * At depth 1, finish() is called but execution continues: elementAt(-1) throws, the stack
     * trace is printed and the stacks are left unchanged. Example: at depth 3 the fragment at
     * index 1 is shown and the entry at index 2 is popped from both stacks.
     */
    public void popFragment() {
        if(((java.util.Stack)tabStacks.get(currentTab)).size() == 1) {
            finish();
        }
        
        try {
            Fragment f = (Fragment) ((java.util.Stack)tabStacks.get(currentTab)).elementAt(((java.util.Stack)tabStacks.get(currentTab)).size()-2);
            
            ((java.util.Stack)tabStacks.get(currentTab)).pop();
            ((java.util.Stack)tabTitles.get(currentTab)).pop();
            
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            
            // The slide directions are the reverse of the push animation in showFragment.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right);
            
            fragmentTransaction.replace(R.id.fragment_container, f);
            fragmentTransaction.commit();

            updateActionBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Maps bar item ids to tab keys. Returning false for an unknown id tells the navigation view
     * not to select that item.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        if(item.getItemId() == R.id.close) {
            finish();
            return true;    
        }

        if(item.getItemId() == R.id.navigation_home) {
            selectTab("tab_home");
            return true;
        }
        if(item.getItemId() == R.id.navigation_community) {
            selectTab("tab_community");
            return true;
        }
        if(item.getItemId() == R.id.navigation_store) {
            selectTab("tab_store");
            return true;
        }
        if(item.getItemId() == R.id.navigation_profile) {
            selectTab("tab_profile");
            return true;
        }

        if(item.getItemId() == R.id.action_share) {
            openShareExperience();
            return true;
        }
        
        return false;
    }


    /**
     * Tracks whether delete-selected is visible. It flips on each successful select-library press
     * and is not read back from the fragment.
     */
    boolean menuToggled = false;

    public long touchDownTime;

    /**
     * Measures how long each press lasts so a short tap anywhere closes the soft keyboard. The
     * event always goes on to super, so the tapped view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
        }

        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            long duration = System.currentTimeMillis() - touchDownTime;

            // Short tap detection threshold (in ms)
            if (duration < 200 && getCurrentFocus() != null) {
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(),
                    0
                );
            }
        }

        return super.dispatchTouchEvent(ev);
    }
    


    /**
     * Like showFragment, but for an explicit tab. It also invalidates the options menu so the
     * per-tab items are recomputed.
     */
    public void showTabFragment(String tab, Fragment f, boolean isPush, String title, boolean animate) {
        try {
            if(isPush) {
                ((java.util.Stack)tabStacks.get(tab)).push(f);
                ((java.util.Stack)tabTitles.get(tab)).push(title);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if(animate) fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);

            fragmentTransaction.replace(R.id.fragment_container, f);
            fragmentTransaction.commit();

            updateActionBar();

            BottomNavigationActivity.this.invalidateOptionsMenu();
        }
        catch(Exception e) {
            
        }
    }
    
    /**
     * currentTab is changed first, so updateActionBar and the menu use the new tab even if a later
     * step throws.
     */
    public void selectTab(String newTab) {
        try {
            currentTab = newTab;
            
            // An empty stack is seeded with the tab's root. The store root comes through
            // openPremium, which pushes onto currentTab and so onto tab_store. A name with no case
            // here, such as tab_close, shows nothing.
            if (((java.util.Stack)tabStacks.get(currentTab)).size() == 0){
                switch(currentTab)
                {
                    case "tab_home":
                        showTabFragment(currentTab, new LibraryFragment(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Videos"), false);
                        break;
                    case "tab_community":
                        showTabFragment(currentTab, new FeedFragment(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Explore"), false);
                        break;
                    case "tab_store":
                        openPremium();
                        break;
                    case "tab_profile":

                        if(TorteTor.isLoggedIn()) {
                            PageFragment f = new PageFragment();
                            f.setPageIdOnly(TorteTor.getCurrentProfileId());
                            showTabFragment(currentTab, f, true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Profile"), false);
                        }
                        else {
                            showTabFragment(currentTab, new FeaturesFragment(), true, TorteTor.getLocalizedString(BottomNavigationActivity.this, "Profile"), false);
                        }
                        break;
                }
            } else {
                // A non-empty stack just shows its top again without pushing; the title argument
                // is unused because isPush is false.
                showTabFragment(newTab, (Fragment) ((java.util.Stack)tabStacks.get(newTab)).lastElement(), false, "NoTitleNeeded", false);
            }

            invalidateOptionsMenu();
        }
        catch(Exception e) {
            
        }
    }

    /**
     * The title is the top of the current tab's title stack. The up button is shown only when
     * there is something to pop (depth above 1). An empty stack makes get(-1) throw, and the title
     * is left as it was.
     */
    public void updateActionBar()
    {
        try {
            getSupportActionBar().setTitle((CharSequence) (((java.util.Stack)tabTitles.get(currentTab)).get(((java.util.Stack)tabTitles.get(currentTab)).size()-1)));
            if(((java.util.Stack)tabStacks.get(currentTab)).size() > 1) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }
        catch(Exception e) {
            
        }
    }
    
    @Override
    public void onBackPressed() {
        try {
            // At a tab's root, back closes the activity instead of popping.
            if(((java.util.Stack)tabStacks.get(currentTab)).size() == 1) {
                finish();
                return;
            }

            popFragment();
            BottomNavigationActivity.this.invalidateOptionsMenu();
        }
        catch(Exception e)
        {
            
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores currentTab by hand, so the tab is known before selectTab runs below.
        if (savedInstanceState != null) {
            this.onRestoreInstanceState(savedInstanceState);
        }
        
        try
        {
            // A missing extras bundle throws NullPointerException, which is mapped to the default
            // value; the next three blocks work the same way.
            initialPage = getIntent().getExtras().getString("page");
        }
        catch(Exception e)
        {
            initialPage = null;
        }
                
        try
        {
            initialPost = getIntent().getExtras().getString("post");
        }
        catch(Exception e)
        {
            initialPost = null;
        }
                
        try
        {
            openNotifications = getIntent().getExtras().getBoolean("notifications");
        }
        catch(Exception e)
        {
            openNotifications = false;
        }
        
        // Kept local, because it is read only by the last launch branch below.
        boolean launchMap = false;
        try
        {
            launchMap = getIntent().getExtras().getBoolean("launchMap");
        }
        catch(Exception e)
        {
          
        }

        setContentView(R.layout.ghost_tube_activity_main);

        Window window = getWindow();
        window.setNavigationBarColor(getColor(R.color.background));
        
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        
        // With the "china" setting on, the community and profile items are hidden from the bar.
        if(TorteTor.getBooleanSetting("china", false) == true) {
            bottomNavigationView.getMenu().findItem(R.id.navigation_community).setVisible(false);
            bottomNavigationView.getMenu().findItem(R.id.navigation_profile).setVisible(false);
        }

        // A null tint keeps each icon's own colors, which the avatar bitmap set in onResume
        // depends on.
        bottomNavigationView.setItemIconTintList(null);

        // For localization
        setMenuItemTitle(this, R.id.navigation_home, TorteTor.getLocalizedString(this, "Videos"));
        setMenuItemTitle(this, R.id.navigation_store, TorteTor.getLocalizedString(this, "Premium"));
        setMenuItemTitle(this, R.id.navigation_community, TorteTor.getLocalizedString(this, "Explore"));
        setMenuItemTitle(this, R.id.navigation_profile, TorteTor.getLocalizedString(this, "Profile"));

        // A new activity instance starts with this field null, so the stacks always start empty
        // here. Only currentTab comes back from saved state; previous fragments are not rebuilt
        // into the stacks.
        if(tabStacks == null) {
            tabStacks = new HashMap();

            tabStacks.put("tab_home", new Stack<Fragment>());
            tabStacks.put("tab_community", new Stack<Fragment>());
            tabStacks.put("tab_close", new Stack<Fragment>());
            tabStacks.put("tab_store", new Stack<Fragment>());
            tabStacks.put("tab_profile", new Stack<Fragment>());

            tabTitles = new HashMap();

            tabTitles.put("tab_home", new Stack<Object>());
            tabTitles.put("tab_community", new Stack<Object>());
            tabTitles.put("tab_close", new Stack<Object>());
            tabTitles.put("tab_store", new Stack<Object>());
            tabTitles.put("tab_profile", new Stack<Object>());
        }
        
        bottomNavigationView.setOnItemSelectedListener(this);

        // Null on a first launch, when nothing was restored.
        if(currentTab == null) currentTab = "tab_home";
        
        selectTab(currentTab);

        
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
        catch(Exception e) {

        }
                        
        
        
        // Launch extras are handled in order: page, then post, then notifications, then map, and
        // only the first one present is used. Each pushes onto the community or profile tab over
        // its seeded root, without animation.
        if(initialPage != null)
        {
            selectTab("tab_community");
            bottomNavigationView.setSelectedItemId(R.id.navigation_community);
            
            PageFragment f = new PageFragment();
            f.setPageIdOnly(initialPage);
            showFragment(f, true, "", false);
        }
        else if(initialPost != null)
        {
            selectTab("tab_community");
            bottomNavigationView.setSelectedItemId(R.id.navigation_community);
            
            CommentsFragment f = new CommentsFragment();
            f.setPostId(initialPost);

            showFragment(f, true, "", false);
        }
        else if(openNotifications == true)
        {
            showProfileTab();
        }
        else if(launchMap == true)
        {
            selectTab("tab_community");
            bottomNavigationView.setSelectedItemId(R.id.navigation_community);

            MapsFragment f = new MapsFragment();
            showFragment(f, true, "", false);
        }
    }



    
    
    
    /**
     * Kept so onOptionsItemSelected can change the visibility of delete-selected;
     * onPrepareOptionsMenu refreshes it.
     */
    Menu optionsMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ghost_tube_menu, menu);
        this.optionsMenu = menu;
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow behaves like the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Library actions always target the home tab's root, even when another fragment is on top.
        // A wrong type or an empty stack is silently ignored, and menuToggled flips only if the
        // call succeeded.
        if(item.getItemId() == R.id.action_select_library) {
            try {
                ((LibraryFragment)((java.util.Stack)tabStacks.get("tab_home")).get(0)).setAllSelected(!((LibraryFragment)((java.util.Stack)tabStacks.get("tab_home")).get(0)).isAllSelected());
                menuToggled = !menuToggled;
                
                for (int i = 0; i < optionsMenu.size(); i++) {
                    MenuItem mi = optionsMenu.getItem(i);
                    if (mi.getItemId() == R.id.action_delete_selected) {
                        mi.setVisible(menuToggled);
                        break;
                    }
                }
            }
            catch(Exception e) {
                
            }
            
            return true;
        }

        if(item.getItemId() == R.id.action_delete_selected) {
            try {
                ((LibraryFragment)((java.util.Stack)tabStacks.get("tab_home")).get(0)).showDeleteConfirmation();
            }
            catch(Exception e) {
       
            }
            
            return true;
        }
        if(item.getItemId() == R.id.action_select_all_library) {

            try {
                ((LibraryFragment)((java.util.Stack)tabStacks.get("tab_home")).get(0)).toggleSelectAll();
            }
            catch(Exception e) {
        
            }
            
            return true;
        }

        // On the home tab this shows a notice, and on the profile tab it opens account settings.
        // Other tabs do nothing, but the press is still consumed.
        if(item.getItemId() == R.id.action_settings) {
            if(currentTab.equals("tab_home"))
                showSettingsMoved();
            else if(currentTab.equals("tab_profile"))
                openAccountSettings();
            
            return true;
        }

        if(item.getItemId() == R.id.action_share) {
            runCurrentFragmentAction();
            return true;
        }

        if(item.getItemId() == R.id.action_restore) {
            try {
                refreshSubscriptionFragment();
            }
            catch(Exception e) {
              
            }
            return true;
        }

        // This branch does not return, so after the profile tab is shown the item is also passed
        // to super.
        if(item.getItemId() == R.id.action_home) {
            showProfileTab();
        }
        
        return super.onOptionsItemSelected(item);
    }
    

    /**
     * Items are removed after inflation to fit the current tab. removeItem on an id already gone
     * does nothing, so repeated removals are harmless.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        
        if(menu.findItem(R.id.action_see_new_updates) != null) menu.removeItem(R.id.action_see_new_updates);
        if(menu.findItem(R.id.action_django_refresh) != null) menu.removeItem(R.id.action_django_refresh);
        
        switch(currentTab) {
            case "tab_home":
                menu.removeItem(R.id.action_restore);
                menu.removeItem(R.id.action_share);
                menu.removeItem(R.id.action_delete_selected);
                menu.removeItem(R.id.action_home);
                menu.removeItem(R.id.action_settings);
                break;
            // Logged in at depth 1 keeps settings and home. A deeper stack, or a logged-out user,
            // removes both.
            case "tab_profile":
                menu.removeItem(R.id.action_restore);
                
                try {
                    if(TorteTor.isLoggedIn() && ((java.util.Stack)tabStacks.get("tab_profile")).size() > 1) {
                        menu.removeItem(R.id.action_settings);
                        menu.removeItem(R.id.action_home);
                    } else if(!TorteTor.isLoggedIn()) {
                        menu.removeItem(R.id.action_settings);
                        menu.removeItem(R.id.action_home);
                    }
                }
                catch(NullPointerException e) {

                }
                
                menu.removeItem(R.id.action_select_library);
                menu.removeItem(R.id.action_share);
                menu.removeItem(R.id.action_delete_selected);
                menu.removeItem(R.id.action_select_all_library);
                break;
            case "tab_community":
                menu.removeItem(R.id.action_restore);
                menu.removeItem(R.id.action_settings);
                menu.removeItem(R.id.action_select_library);
                menu.removeItem(R.id.action_delete_selected);
                menu.removeItem(R.id.action_home);
                menu.removeItem(R.id.action_select_all_library);
                break;
            case "tab_store":
                menu.removeItem(R.id.action_restore);
                menu.removeItem(R.id.action_settings);
                menu.removeItem(R.id.action_select_library);
                menu.removeItem(R.id.action_delete_selected);
                menu.removeItem(R.id.action_share);
                menu.removeItem(R.id.action_home);
                menu.removeItem(R.id.action_select_all_library);
                break;
            default:
                menu.removeItem(R.id.action_restore);
                menu.removeItem(R.id.action_settings);

                menu.removeItem(R.id.action_select_library);
                menu.removeItem(R.id.action_share);
                menu.removeItem(R.id.action_delete_selected);
                menu.removeItem(R.id.action_home);
                menu.removeItem(R.id.action_select_all_library);
                break;
        }
        
        // Share is hidden for logged-out users on every tab, after the per-tab pruning.
        if(!TorteTor.isLoggedIn()) menu.removeItem(R.id.action_share);

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key matches the one written in onSaveInstanceState, and tab_home is the fallback.
        currentTab = savedInstanceState.getString("mCurrentTab", "tab_home");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The store tab is rebuilt first. Then the top fragment of the current tab is refreshed if
        // it is a page or a feed, and a cast that does not match is ignored.
        ensureStoreTab();
        try {
            ((PageFragment)((java.util.Stack)tabStacks.get(currentTab)).lastElement()).refreshPage();
        }
        catch(Exception e)
        {
            
        }
        try {
            ((FeedFragment)((java.util.Stack)tabStacks.get(currentTab)).lastElement()).refreshFeed();
        }
        catch(Exception e)
        {
           
        }
        // The profile item, assumed to be at index 4, gets the default avatar at once. When logged
        // in, that icon is replaced by a rounded copy of the user's avatar once it has loaded.
        final MenuItem profileItem = bottomNavigationView.getMenu().getItem(4);
        profileItem.setIcon(DrawableUtils.getDrawable(this, R.mipmap.ic_avatar));

        if(TorteTor.isLoggedIn())
        {    
            TorteTor.loadImage("/page/" + TorteTor.getCurrentProfileId() + "/avatar", new TorteTor.ImageCallback() {           
                @Override
                public void onSuccess(Bitmap bitmap){
                    Bitmap roundedBitmap = BitmapUtils.avatarProcessor.process(bitmap);
                    
                    Drawable avatarDrawable = new BitmapDrawable(getResources(), roundedBitmap);
                    // The loader callback sets the icon through runOnUiThread, because menu views
                    // must be changed on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileItem.setIcon(avatarDrawable);
                        }
                    });
                }

                @Override
                public void onError(int errorId){

                }

                @Override
                public void onStart(){

                }
                });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the tab name is saved; onRestoreInstanceState reads it back under the same key.
        savedInstanceState.putString("mCurrentTab", currentTab);
    }
    
}
