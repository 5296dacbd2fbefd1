/*
 * Shows a scrolling community feed made of a search bar, a locations row, a share action, posts,
 * native ads and status rows for loading, errors, a blocked account and the end of the feed. The
 * inner adapter owns the feed state (post ids, paging token, loading and error flags) and turns it
 * into a flat item list in buildItems, which every change reaches through postRebuild.
 * loadNextPage fetches one page of post ids, fetches any posts that are not cached locally, and
 * may then ask the ad loader for a native ad. A loaded ad is cached by its response id and spliced
 * into the id list with an "AD:" prefix. A generation counter makes callbacks from requests
 * started before a pull-to-refresh do nothing, and results from the share and post activities come
 * back through two launchers.
 */
package app.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiRequest;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.community.AdView;
import com.tortetor.community.FeatureView;
import com.tortetor.community.MapsFragment;
import com.tortetor.community.PostView;
import com.tortetor.community.SearchFragment;
import com.tortetor.community.ShareExperienceActivity;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import services.AppService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that hosts the feed list and handles its navigation; the adapter and its data live as
 * long as the fragment instance, not the view.
 */
public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // View types of the feed list
    private static final int FEED_ITEM_ERROR = 0;
    /**
     * These values are returned by getItemViewType and matched in onCreateViewHolder and bindView,
     * so each must stay distinct; any value without a layout branch, including -1, gets the error
     * layout.
     */
    private static final int FEED_ITEM_LOADING = 1;
    private static final int FEED_ITEM_SEARCH = 2;
    private static final int FEED_ITEM_LOCATIONS = 3;
    private static final int FEED_ITEM_HEADER = 4;
    private static final int FEED_ITEM_FEATURE = 5;
    private static final int FEED_ITEM_ACTION = 6;
    private static final int FEED_ITEM_POST = 7;
    private static final int FEED_ITEM_EMPTY = 8;
    private static final int FEED_ITEM_AD = 9;
    private static final int FEED_ITEM_BLOCKED = 10;
    private static final int FEED_ITEM_END = 11;

    /**
     * Also used by the search view holder, which moves focus here, and by reload, which stops its
     * spinner.
     */
    SwipeRefreshLayout swipeRefresh;

    private FeedAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Both launchers are registered during onCreateView; mediaPostLauncher is handed to every
     * bound PostView so that activity's result returns to handleCommentsResult.
     */
    ActivityResultLauncher mediaPostLauncher;
    ActivityResultLauncher shareLauncher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutIds.fragment_feed, container, false);

        recyclerView = rootView.findViewById(ViewIds.recyclerView);
        // Keeps up to 10 off-screen item views and up to 10 recycled views of type 7, which is
        // FEED_ITEM_POST, so scrolling back and forth over posts reuses their heavier views.
        recyclerView.setItemViewCacheSize(10);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(7, 10);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created once per fragment instance, so when the view is rebuilt (for
        // example after returning from another fragment) the loaded posts and paging state are
        // kept.
        if(adapter == null)
        {
            adapter = new FeedAdapter();
        }

        recyclerView.setAdapter(adapter);

        swipeRefresh = rootView.findViewById(ViewIds.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);

        // Results of the activity opened from a post go to handleCommentsResult.
        mediaPostLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleCommentsResult(result));

        // Results of the share-experience activity go to handleShareResult.
        shareLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleShareResult(result));

        // Builds a native-ad loader with TorteTor.apiClientId as the ad unit id; each loaded ad
        // goes to onAdLoaded, and a failed load does nothing, so the feed just gets no ad that
        // round.
        AdLoader builder = new AdLoader.Builder(getContext(), TorteTor.apiClientId).forNativeAd(
                nativeAd -> onAdLoaded(nativeAd))
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        // Stored for loadNextPage, which only calls loadAd once this is set.
        adLoader = builder;

        // An empty id list means nothing has been fetched yet, so the first page is requested;
        // otherwise the kept data is shown and the saved scroll position is restored.
        if(adapter.postIds.size() == 0)
        {
            adapter.loadNextPage();
        }
        else if(savedInstanceState != null)
        {
            Parcelable listState = savedInstanceState.getParcelable("LIST_STATE");
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
            }
        }

        // Registers the hosting activity with the AppService singleton on every view creation.
        AppService.Companion.getInstance().register(requireActivity());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "LIST_STATE" key that onCreateView reads back.
        Parcelable listState = layoutManager.onSaveInstanceState();
        outState.putParcelable("LIST_STATE", listState);
    }

    /**
     * Ads arrive asynchronously and may land after the fragment lost its host; in that case the ad
     * is destroyed right away instead of being cached.
     */
    private void onAdLoaded(NativeAd ad)
    {
        Activity activity = (Activity) getContext();

        if(activity == null || activity.isDestroyed())
        {
            ad.destroy();
            return;
        }

        adapter.cacheAd(ad);

    }

    /**
     * Null until onCreateView builds it; loadNextPage checks for null before requesting an ad.
     */
    private AdLoader adLoader = null;

    @Override
    public void onRefresh() {

        // Pull-to-refresh discards all feed state and starts again from page "0".
        adapter.reload();

    }


    /**
     * Counts valid posts since the last ad request, starting at 7 so the first big page can
     * trigger one; with a first page of 9 valid posts it reaches 16, passes 15, and an ad is
     * requested while the counter returns to 0.
     */
    int adCounter = 7;

    /**
     * Adapter that keeps the raw feed state, flattens it into items and binds each item to its
     * view holder.
     */
    private class FeedAdapter extends RecyclerView.Adapter
    {

        /**
         * One row of the list: type picks the layout, section picks the binding branch, and index
         * points into postIds (or locationIds for feature rows).
         */
        private class FeedItem {
            int index;
            int type;
            String section;

            public FeedItem(int index, String section, int type)
            {
                this.index = index;
                this.section = section;
                this.type = type;
            }

        }

        /**
         * Looks up only the child views that its own type's layout has; every other field stays
         * null, so bindView may only touch the fields that match the item's type.
         */
        private class FeedViewHolder extends RecyclerView.ViewHolder
        {

            public PostView postView;
            public ProgressBar progressBar;
            public TextView titleView;
            public TextView subtitleView;
            public ImageView imageView;
            public View actionArea;
            public ImageButton secondaryButton;
            public EditText searchField;
            public ImageButton actionButton;
            public FeatureView featureView;
            public AdView adView;

            public FeedViewHolder(@NonNull View itemView, int sourceType) {
                super(itemView);

                if(sourceType == FEED_ITEM_HEADER)
                {
                    titleView = itemView.findViewById(ViewIds.text);
                    actionButton = itemView.findViewById(ViewIds.actionButton);
                }

                // These three types share one layout and the same title, subtitle and icon views.
                if(sourceType == FEED_ITEM_ERROR || sourceType == FEED_ITEM_BLOCKED || sourceType == FEED_ITEM_END)
                {
                    titleView = itemView.findViewById(ViewIds.text);
                    subtitleView = itemView.findViewById(ViewIds.secondaryText);
                    imageView = itemView.findViewById(ViewIds.icon);
                }

                if(sourceType == FEED_ITEM_LOADING)
                {
                    progressBar = itemView.findViewById(ViewIds.progressBar);
                }

                if(sourceType == FEED_ITEM_ACTION)
                {
                    titleView = itemView.findViewById(ViewIds.actionText);
                    imageView = itemView.findViewById(ViewIds.actionIcon);
                    actionArea = itemView.findViewById(ViewIds.actionArea);
                }

                if(sourceType == FEED_ITEM_POST)
                {
                    postView = itemView.findViewById(ViewIds.postView);

                }

                if(sourceType == FEED_ITEM_AD)
                {
                    adView = itemView.findViewById(ViewIds.ad);
                }

                if(sourceType == FEED_ITEM_FEATURE)
                {
                    featureView = itemView.findViewById(ViewIds.featureView);
                }

                if(sourceType == FEED_ITEM_LOCATIONS)
                {
                    actionButton = itemView.findViewById(ViewIds.starredButton);
                    secondaryButton = itemView.findViewById(ViewIds.nearbyButton);
                    imageView = itemView.findViewById(ViewIds.mapImageView);
                }

                // The search field is made non-focusable and focus is moved to the refresh layout
                // so tapping it opens the search screen instead of raising the keyboard.
                if(sourceType == FEED_ITEM_SEARCH)
                {
                    actionArea = itemView;
                    searchField = itemView.findViewById(ViewIds.searchField);
                    actionButton = itemView.findViewById(ViewIds.discardButton);
                    actionButton.setVisibility(View.GONE);
                    searchField.setHint(TorteTor.getLocalizedString(getContext(), "FindHauntedLocationsAndMore"));
                    searchField.setFocusable(false);
                    searchField.clearFocus();
                    swipeRefresh.requestFocus();

                    searchField.setOnClickListener(v -> onSearchClicked(v));
                    searchField.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));

                }

            }

            private void onSearchClicked(View view)
            {
                openSearch();
            }

            /**
             * Second path into the search screen: if the field still gains focus, the focus is
             * dropped at once and search is opened.
             */
            private void onSearchFocusChanged(View view, boolean isFocus)
            {
                if(isFocus && view.isFocused())
                {
                    view.clearFocus();
                    openSearch();
                }
            }


        }


        public FeedAdapter()
        {
            items = new ArrayList<>();
        }

        /**
         * Clears every piece of feed state, then bumps loadGeneration so any request already in
         * flight is ignored when it answers, and resets isLoading so the loadNextPage call below
         * is not blocked by that request.
         */
        public void reload()
        {
            // Evicts the entries stored under the first feed-page path and the nearby path from
            // the shared imageCache.
            TorteTor.getAppInstance().imageCache.removeEntry("/me/feed/page/0");
            TorteTor.getAppInstance().imageCache.removeEntry("/checkin/nearby");
            adCache.clear();
            postIds.clear();
            locationIds.clear();
            nextPage = "0";
            adCounter = 7;
            hasError = false;
            isLoading = false;
            loadGeneration++;
            // The rebuild shows the emptied list; loadNextPage then marks loading and posts a
            // second rebuild that adds the loading row.
            postRebuild();
            loadNextPage();
            if(swipeRefresh.isRefreshing())
            {
                swipeRefresh.setRefreshing(false);
            }
        }

        /**
         * Rebuilds items from the state fields. Example: ids [p1, AD:x, p2], not loading, nextPage
         * "2" gives Search, Locations, Action, Post, Ad, Post, Empty, which is 7 rows.
         */
        public void buildItems()
        {

            items.clear();

            // A locked account shows only the blocked row, with no search bar.
            if(TorteTor.isLockedExpired()) {
                items.add(new FeedItem(0, "Search", FEED_ITEM_BLOCKED));
                return;
            }

            items.add(new FeedItem(0, "Search", FEED_ITEM_SEARCH));

            // After a page error only the search bar and the error row remain until the next
            // reload.
            if(hasError)
            {
                items.add(new FeedItem(0, "Error", FEED_ITEM_ERROR));
                return;
            }

            items.add(new FeedItem(0, "Locations", FEED_ITEM_LOCATIONS));

            // The posts section, with its share action, appears as soon as a first page is
            // loading, even with no ids yet.
            if(postIds.size() > 0 || isLoading)
            {

                items.add(new FeedItem(0, "Posts", FEED_ITEM_ACTION));

                for(int i = 0; i< postIds.size(); i++) {

                    // Ad entries are stored in postIds with the "AD:" prefix added by addAd, so
                    // they keep their place among the posts.
                    if(((String) postIds.get(i)).contains("AD:"))
                    {
                        items.add(new FeedItem(i, "Posts", FEED_ITEM_AD));
                    }
                    else
                    {
                        items.add(new FeedItem(i, "Posts", FEED_ITEM_POST));
                    }
                }

                if(isLoading) {
                    items.add(new FeedItem(0, "Posts", FEED_ITEM_LOADING));
                }

            }

            // nextPage becomes null when a page response has no next_page, which marks the end of
            // the feed.
            if(nextPage == null) {
                items.add(new FeedItem(0, "End", FEED_ITEM_END));
            }

            // This row is always last when the list is not blocked and not in error.
            items.add(new FeedItem(0, "Empty", FEED_ITEM_EMPTY));

        }

        /**
         * Defers the rebuild to the recycler's message queue, so items is not changed and notified
         * while the RecyclerView is in the middle of a layout or bind, such as the bind that
         * triggers the next page.
         */
        public void postRebuild()
        {

            recyclerView.post(() -> {
                notifyItemsChanged();
            });

        }

        /**
         * buildItems and the notify run together so the item count the RecyclerView sees always
         * matches items.
         */
        private void notifyItemsChanged()
        {
            buildItems();
            adapter.notifyDataSetChanged();
        }

        public final String feedUrl = "/me/feed";

        /**
         * Holds post ids and "AD:"+responseId entries as Strings, in display order.
         */
        public final ArrayList postIds = new ArrayList<>();
        public final ArrayList locationIds = new ArrayList<>();
        public boolean isLoading = false;
        public String nextPage = "0";
        public boolean hasError = false;
        /**
         * Increased by each reload; page callbacks compare it with the value they captured and
         * return early when it has changed.
         */
        private int loadGeneration = 0;

        final ArrayList items;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Positions past the end get -1, which onCreateViewHolder turns into the error layout.
            if(position >= items.size())
            {
                return -1;
            }

            FeedItem item = (FeedItem) items.get(position);
            return item.type;

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindView((FeedViewHolder) holder, position);
        }

        @NonNull
        @Override
        public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == FEED_ITEM_HEADER)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_header, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_ERROR)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_empty, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_END)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_empty, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_LOADING)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_loading, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_FEATURE)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_list_item, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_LOCATIONS)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_locations, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_ACTION)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_share, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_SEARCH)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_search, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_BLOCKED)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_empty, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_POST)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_post, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else if(viewType == FEED_ITEM_AD)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_ad, parent, false);
                return new FeedViewHolder(view, viewType);
            }
            else
            {
                // Every type without its own branch, FEED_ITEM_EMPTY among them, uses the error
                // layout.
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_feed_error, parent, false);
                return new FeedViewHolder(view, viewType);
            }



        }

        /**
         * Binds one row by type and section; it also triggers paging by posting loadNextPage when
         * the row fourth from the end is bound, e.g. in a 15-row list that is position 11.
         */
        public void bindView(@NonNull FeedViewHolder holder, int position) {

            Context context = getContext();
            if(context == null)
            {
                return;
            }

            // Several binds near the end can post this more than once; the isLoading and nextPage
            // guards in loadNextPage turn the extra calls into no-ops.
            if(position == items.size() - 4)
            {
                recyclerView.post(() -> {
                    loadNextPage();
                });
            }

            FeedItem item = (FeedItem) items.get(position);

            // Status rows return early because they have no section-specific content.
            if(item.type == FEED_ITEM_LOADING)
            {
                holder.progressBar.animate();
                return;
            }

            if(item.type == FEED_ITEM_ERROR)
            {
                holder.titleView.setText(TorteTor.getLocalizedString(context, "ThereWasAnError"));
                holder.subtitleView.setText(TorteTor.getLocalizedString(context, "ErrorFetchingItem"));
                return;
            }

            if(item.type == FEED_ITEM_END)
            {
                try {
                    holder.imageView.setImageDrawable(AppCompatResources.getDrawable(context, DrawableIds.ic_undraw_gone_re_33s1));
                } catch (NullPointerException e) {
                }
                holder.titleView.setVisibility(View.GONE);
                holder.subtitleView.setText(TorteTor.getLocalizedString(context, "YouveReachedTheEndOfYourFeed"));
                return;
            }

            if(item.type == FEED_ITEM_BLOCKED)
            {
                holder.titleView.setText(TorteTor.getLocalizedString(context, "YourAccountHasBeenBlocked"));
                holder.subtitleView.setText(TorteTor.getLocalizedString(context, ""));
                // Days left are the whole days to expiry plus one: an expiry 36 hours away gives 1
                // + 1 = 2 days; at 1000 days or more the earlier subtitle text is kept, and no
                // expiry (0 or less) shows the check-back message.
                long expiry = TorteTor.getLockedExpiry();
                if(expiry > 0)
                {
                    long days = (int) ((expiry - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
                    days += 1;
                    if(days < 1000) {
                        holder.subtitleView.setText(TorteTor.getLocalizedString(context, "YourAccountWillBeRestoredIn#Days").replace("#", days + ""));
                    }
                }
                else
                {
                    holder.subtitleView.setText(TorteTor.getLocalizedString(context, "CheckBackTomorrow"));
                }
                return;
            }

            // The whole search row opens search, in addition to the handlers set on the field.
            if(item.type == FEED_ITEM_SEARCH)
            {
                holder.actionArea.setOnClickListener(v -> onSearchClick(v));
            }

            if(item.section.equals("Locations"))
            {
                if(item.type == FEED_ITEM_HEADER)
                {
                    holder.titleView.setText(TorteTor.getLocalizedString(context, "Nearby"));
                }

                if(item.type == FEED_ITEM_FEATURE)
                {
                    // Feature rows index into locationIds; a page not found through Page.fetchPage
                    // hides the row's view but keeps the row, so positions do not shift.
                    Page page = Page.fetchPage((String) locationIds.get(item.index));
                    if(page != null)
                    {
                        holder.featureView.setPage(page);
                        holder.featureView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.featureView.setVisibility(View.GONE);
                    }
                }

                if(item.type == FEED_ITEM_ACTION)
                {
                    holder.titleView.setText(TorteTor.getLocalizedString(context, "SeeMoreResults"));
                    holder.actionArea.setOnClickListener(v -> onNearbyClick(v));
                }

                // The locations row wires its starred button, nearby button and map image to their
                // screens.
                if(item.type == FEED_ITEM_LOCATIONS)
                {
                    holder.actionButton.setOnClickListener(v -> onStarredClick(context, v));
                    holder.secondaryButton.setOnClickListener(v -> onNearbyHeaderClick(context, v));
                    holder.imageView.setOnClickListener(v -> onMapClick(context, v));
                }
            }

            if(item.section.equals("Posts"))
            {
                if(item.type == FEED_ITEM_HEADER)
                {
                    holder.titleView.setText(TorteTor.getLocalizedString(context, "Posts"));
                }


                if(item.type == FEED_ITEM_ACTION)
                {
                    holder.titleView.setText(TorteTor.getLocalizedString(context, "ShareExperience"));
                    holder.actionArea.setOnClickListener(v -> onShareClick(v));
                }

                if(item.type == FEED_ITEM_POST)
                {
                    // Post.fetchPost reads posts saved earlier, so a post not yet fetched or
                    // marked deleted is hidden rather than removed, which keeps item indexes
                    // stable.
                    Post post = Post.fetchPost((String) postIds.get(item.index));
                    if(post != null)
                    {
                        if(!post.deleted) {
                            holder.postView.setPost(post);
                            holder.postView.setMediaPostLauncher(mediaPostLauncher);
                            holder.postView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.postView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        holder.postView.setVisibility(View.GONE);
                    }
                }

                if(item.type == FEED_ITEM_AD)
                {
                    // Stripping the prefix gives the response id under which cacheAd stored the
                    // ad.
                    String id = ((String) postIds.get(item.index)).replace("AD:", "");
                    NativeAd ad = (NativeAd) adCache.get(id);
                    holder.adView.setAd(ad);
                }

            }

        }

        /**
         * Maps an ad's response id to its NativeAd; cleared on reload together with the ids that
         * refer to it.
         */
        final Map adCache = new HashMap<>();

        /**
         * An ad needs a response id to be stored and referenced; without one it is dropped. The id
         * list is changed on the UI thread, which is also where buildItems reads it.
         */
        public void cacheAd(NativeAd ad)
        {

            if(ad.getResponseInfo() == null)
            {
                return;
            }

            String id = ad.getResponseInfo().getResponseId();

            if(id == null)
            {
                return;
            }

            adCache.put(id, ad);

            if(getActivity() == null)
            {
                return;
            }

            getActivity().runOnUiThread(() -> {

                addAd(id);

            });

        }

        /**
         * Places an ad by list size: with exactly 10 ids it goes in at index 6, between the 6th
         * and 7th entries; with more than 10 it is appended; with fewer than 10 it stays only in
         * the cache. The rebuild runs in all three cases.
         */
        private void addAd(String id)
        {
            try {
                if(adapter.postIds.size() == 10) {
                    adapter.postIds.add(6, "AD:" + id);
                } else if(adapter.postIds.size() > 10) {
                    adapter.postIds.add("AD:" + id);
                }
                adapter.postRebuild();
            }
            catch (Exception ignored) {
            }
        }

        private void loadNextPage()
        {

            // This guard keeps at most one current page request in flight, which matters because the bind
            // trigger and onCreateView can both call this.
            if(isLoading)
            {
                return;
            }

            // A null paging token means the last page was already loaded.
            if(nextPage == null)
            {
                return;
            }

            // A locked account never requests pages; the rebuild lets buildItems show the blocked
            // row.
            if(TorteTor.isLockedExpired())
            {
                adapter.postRebuild();
                return;
            }

            // The flag and the rebuild come before the request, so the loading row shows right
            // away and further calls return at the guard; the captured generation ties both
            // callbacks to this load.
            isLoading = true;
            final int generation = loadGeneration;
            postRebuild();

            TorteTor.getRequest("/me/feed/page/" + nextPage, null, true, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int responseCode, JSONObject response) {
                    if(generation != loadGeneration) return;

                    try {
                        // A response without next_page ends paging, so the End row appears and
                        // later calls return early.
                        nextPage = response.getString("next_page");
                    } catch (Exception ignored) {
                        nextPage = null;
                    }

                    JSONArray posts = new JSONArray();
                    try {
                        posts = response.getJSONArray("posts");
                    } catch (Exception ignored) {
                    }


                    ArrayList missingPostIds = new ArrayList<>();
                    int validPostsCount = 0;

                    for(int i = 0; i< posts.length(); i++)
                    {
                        // Only a repeat of the last stored id is skipped, which drops a post
                        // repeated across a page boundary; an equal id elsewhere in the list is
                        // still added.
                        int count = adapter.postIds.size();

                        try {
                            if (count > 0) {
                                if (!adapter.postIds.get(adapter.postIds.size() - 1).equals(posts.getString(i))) {
                                    adapter.postIds.add(posts.getString(i));
                                }
                            } else {
                                adapter.postIds.add(posts.getString(i));
                            }
                        }
                        catch (Exception ignored) {}

                        try {
                            // Posts already saved locally are counted now if not deleted; unknown
                            // ids are gathered for a second request.
                            Post post = Post.fetchPost(posts.getString(i));
                            if (post == null) {
                                missingPostIds.add(posts.getString(i));
                            } else if(!post.deleted) {
                                validPostsCount++;
                            }
                        }
                        catch (Exception ignored) {}



                    }

                    // When every post is already known the load ends here, with no second request.
                    if(missingPostIds.size() == 0)
                    {
                        isLoading = false;
                        adapter.postRebuild();

                        // Pages with fewer than 6 valid posts do not count toward the ad counter
                        // at all.
                        if(validPostsCount >= 6)
                        {
                            adCounter += validPostsCount;
                            if(adCounter > 15) {
                                adCounter = 0;
                                if(adLoader != null) {
                                    adLoader.loadAd(new AdRequest.Builder().build());
                                }
                            }
                        }

                        return;
                    }

                    // Copied into a final local so the nested callback can start its count from
                    // it.
                    final int finalValidPostsCount = validPostsCount;

                    // Asks for all unknown posts at once as a comma-separated id list.
                    TorteTor.getRequest("/posts?post_ids=" + String.join(",", missingPostIds), null, false, getContext(), new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int responseCode, JSONObject response) {

                            if(generation != loadGeneration) return;
                            int validPostsCount2 = finalValidPostsCount;

                            JSONArray mPosts = new JSONArray();

                            try {
                                mPosts = response.getJSONArray("posts");
                            } catch (Exception ignored) {
                            }

                            for(int j=0; j < mPosts.length(); j++)
                            {
                                try {
                                    // Each post is saved so that the Post.fetchPost in bindView
                                    // finds it after the rebuild below.
                                    Post post = new Post(mPosts.getJSONObject(j));
                                    post.save();
                                    if(!post.deleted) {
                                        validPostsCount2++;
                                    }
                                }
                                catch (Exception ignored) {}
                            }


                            // Same ad pacing as the cached path, with posts from both requests
                            // counted together.
                            if(validPostsCount2 >= 6)
                            {
                                adCounter += validPostsCount2;
                                if(adCounter > 15) {
                                    adCounter = 0;
                                    if(adLoader != null) {
                                        adLoader.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            }

                            // The loading flag is cleared only after the posts are saved, so the
                            // rebuild binds full posts instead of hidden rows.
                            isLoading = false;

                            adapter.postRebuild();

                        }

                        // A failed post fetch does not set hasError; its ids stay in the list and
                        // bind as hidden rows.
                        @Override
                        public void onError(String message, int code, JSONObject error) {
                            if(generation != loadGeneration) return;
                            isLoading = false;
                            adapter.postRebuild();
                        }
                    });

                }

                @Override
                public void onError(String message, int code, JSONObject error) {
                    // A failed page fetch sets hasError, so buildItems shows only search and the
                    // error row until a reload resets it.
                    if(generation != loadGeneration) return;
                    isLoading = false;
                    hasError = true;
                    adapter.postRebuild();
                }
            });

        }

        private void onSearchClick(View v)
        {
            openSearch();
        }

        private void onNearbyClick(View v)
        {
            openNearby();
        }

        /**
         * Shows the starred list in a NearbyFragment; the context must be a
         * BottomNavigationActivity for the cast to work.
         */
        private static void onStarredClick(Context context, View v)
        {

            NearbyFragment fragment = new NearbyFragment();
            fragment.loadStarredLocations();
            ((BottomNavigationActivity) context).showFragment(fragment, true, TorteTor.getLocalizedString(context, "StarredLocations"), true);

        }

        /**
         * Opens the nearby list from the locations row without the login check that openNearby
         * does.
         */
        private static void onNearbyHeaderClick(Context context, View v)
        {

            NearbyFragment fragment = new NearbyFragment();
            fragment.enableNearby();
            ((BottomNavigationActivity) context).showFragment(fragment, true, TorteTor.getLocalizedString(context, "Nearby"), true);

        }

        /**
         * Opens the map screen, returning early when the fragment has no context.
         */
        private void onMapClick(Context context, View v)
        {
            MapsFragment fragment = new MapsFragment();
            if(getContext() == null)
            {
                return;
            }
            ((BottomNavigationActivity) context).showFragment(fragment, true, "Nearby", true);
        }

        private void onShareClick(View v)
        {
            openShareExperience();
        }



    }

    /**
     * Logged-out users get a confirm dialog that leads to login instead of the share screen; the
     * share result comes back through shareLauncher.
     */
    public void openShareExperience()
    {
        if(!TorteTor.isLoggedIn())
        {
            TorteTor.showConfirmDialog(getContext(),"YouNeedToLogIn", () -> {
                launchLogin();
            });
            return;
        }
        Intent mediaPostIntent = new Intent(getContext(), ShareExperienceActivity.class);
        shareLauncher.launch(mediaPostIntent);
    }

    /**
     * Search is opened as a fragment in the host activity, which must be a
     * BottomNavigationActivity.
     */
    public void openSearch()
    {
        SearchFragment fragment = new SearchFragment();
        if(getContext() == null)
        {
            return;
        }
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, "Search", true);
    }

    /**
     * Rebuilds the list from the current state without fetching anything, and does nothing before
     * the adapter exists.
     */
    public void refreshFeed()
    {
        if (adapter != null) {
            adapter.postRebuild();
        }
    }

    /**
     * Nearby needs a login; otherwise it shows a NearbyFragment with nearby mode turned on.
     */
    public void openNearby()
    {

        if(!TorteTor.isLoggedIn())
        {
            TorteTor.showConfirmDialog(getContext(),"YouNeedToLogIn", () -> {
                launchLoginForNearby();
            });
            return;
        }

        NearbyFragment fragment = new NearbyFragment();
        fragment.enableNearby();
        if(getContext() == null)
        {
            return;
        }
        ((BottomNavigationActivity) getContext()).showFragment(fragment, true, "Nearby", true);
    }

    /**
     * Starts login without waiting for a result, so nearby is not opened on its own after login.
     */
    private void launchLoginForNearby()
    {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(intent);
    }

    private void launchLogin()
    {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        requireContext().startActivity(intent);
    }

    /**
     * Handles the result of the activity opened from a post: a "needsRefresh" extra rebuilds the
     * list, and an "openCommentsForPost" id opens that post's comments with the input focused.
     * Results other than RESULT_OK are ignored.
     */
    private void handleCommentsResult(ActivityResult result) {

        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent resultIntent = result.getData();

        try {
            if(resultIntent.getExtras().getBoolean("needsRefresh")) {
                adapter.postRebuild();
            }
        }
        catch (Exception ignored) {
        }

        String openCommentsForPost = resultIntent.getExtras().getString("openCommentsForPost");
        if(openCommentsForPost != null)
        {
            CommentsFragment mediaInfoFragment = new CommentsFragment();
            mediaInfoFragment.setPostId(openCommentsForPost);
            mediaInfoFragment.focusInputOnCreate = true;
            ((BottomNavigationActivity) getContext()).showFragment(mediaInfoFragment,true, "", true);
        }

    }

    /**
     * A newly shared post id is put at the top of the feed; the list is rebuilt whether or not the
     * share succeeded.
     */
    private void handleShareResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {

            Intent resultIntent = result.getData();

            String postId = resultIntent.getExtras().getString("post_id");
            if(postId != null) {
                adapter.postIds.add(0, postId);
            }
        }

        adapter.postRebuild();

    }


}
