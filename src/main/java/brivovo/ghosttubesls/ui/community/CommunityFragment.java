/*
 * Shows a paged feed of posts in a FeedView, with pull-to-refresh and loading of more posts on
 * scroll. The constructors pick the base feed path. loadPosts asks for the next page of that path,
 * appends the parsed posts to one shared list, and onFeedLoaded hands the whole list to the view
 * and hides the spinners. page, endReached and loadingMore are shared by the scroll listener,
 * refresh and the request callbacks. Any failed or unreadable reply is treated as the end of the
 * feed.
 */
package brivovo.ghosttubesls.ui.community;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import api.ApiRequest;
import com.tortetor.utils.TorteTor;
import brivovo.ghosttubesls.Location;
import app.comments.Post;
import brivovo.ghosttubesls.R;
import app.comments.Page;

import org.json.JSONObject;

public class CommunityFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null unless the activity implements CommunityHost.
     */
    private CommunityHost host;
    /**
     * Becomes true on the first onFeedLoaded; until then the user fetched in the Page constructor
     * is applied later by onFeedLoaded.
     */
    private boolean feedLoaded = false;
    /**
     * Set by any request error; loadPosts and the scroll listener do nothing more until resetFeed
     * clears it.
     */
    private boolean endReached = false;
    /**
     * Number of the last page asked for; it is raised before each request, so the first request is
     * for page 1.
     */
    private int page = 0;
    /**
     * Keeps the scroll listener from starting a second request while one is still pending.
     */
    private boolean loadingMore;
    private View rootView;
    private FeedView feedView;
    /**
     * Grows across pages and is passed whole to the FeedView on each load.
     */
    private ArrayList<Post> posts = new ArrayList<>();
    /**
     * Only the Page constructor sets this; a successful profile request replaces it with the full
     * Page.
     */
    private Page user = null;
    /**
     * Lets a recreated view show the posts already held instead of fetching page 1 again.
     */
    private boolean initialLoadStarted = false;
    /**
     * Base path; "/page/N" is appended for each request.
     */
    private String feedPath;
    SwipeRefreshLayout swipeRefresh;


    /**
     * Falls back to the current user's feed.
     */
    public CommunityFragment() {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        page = 0;
        endReached = false;
        posts = new ArrayList<>();
        feedPath = "/me/feed";
    }

    /**
     * The path is used as given; a null path is replaced by the first path passed to loadPosts.
     */
    public CommunityFragment(String path) {
        feedPath = path;
        page = 0;
        endReached = false;
        posts = new ArrayList<>();
    }

    public CommunityFragment(Location at) {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        page = 0;
        endReached = false;
        posts = new ArrayList<>();
        feedPath = "/location/" + at.id + "/posts";
    }

    /**
     * The profile request starts here, possibly before the fragment is attached or its view
     * exists.
     */
    public CommunityFragment(Page from) {
        TorteTor.log("CommunityFragment", "Empty initialiser");
        user = from;
        page = 0;
        endReached = false;
        posts = new ArrayList<>();
        TorteTor.getRequest("/user/" + from.pageId, null, true, null, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int code, JSONObject data) {
                user = new Page(data);
                // If the feed has not loaded yet, onFeedLoaded applies the stored user instead.
                if(feedView != null && feedLoaded) feedView.setUser(user);
            }

            // Errors are ignored, so the Page passed in stays in use.
            @Override
            public void onError(String error, int code, JSONObject response) {

            }
        });
        feedPath = "/user/" + from.pageId + "/posts";
    }

    public interface CommunityHost {

    }

    /**
     * Runs after every request, successful or not, and when a view is recreated; feedView must
     * already be set by onCreateView.
     */
    public void onFeedLoaded()
    {
        TorteTor.log("CommunityFragment", "Finish Loading");
        feedLoaded = true;
        if(user != null) feedView.setUser(user);
        feedView.showPosts(posts);
        // When detached, only the spinner hiding is skipped; the posts were still handed over
        // above.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View loadingView = rootView.findViewById(R.id.loading);
                if(loadingView != null) loadingView.setVisibility(View.GONE);
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Example: with page at 0 the request goes to fromPath + "/page/1"; on error page returns to 0
     * and endReached is set. forInit is passed straight through to getRequest.
     */
    public void loadPosts(final String fromPath, final boolean forInit)
    {
        // After an error, only resetFeed, through onRefresh, allows another fetch.
        if(endReached)
        {
            TorteTor.log("CommunityFragment", "Reache end of feed! " + fromPath);
            return;
        }
        TorteTor.log("CommunityFragment", "Fetching posts... " + fromPath);
        page++;
        loadingMore = true;
        if(feedPath == null) feedPath = fromPath;
        showRefreshing();
        TorteTor.getRequest(fromPath + "/page/" + page, null, forInit, null, new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int code, JSONObject data) {
                try {
                    // The reply must hold a "feed" array; a missing key throws and falls to the
                    // catch, before any post is added.
                    final Post[] apiPosts = Post.fromJsonArray(data.getJSONArray("feed"));
                    for(final Post apiPost : apiPosts)
                    {
                        posts.add(apiPost);
                    }
                    TorteTor.log("CommunityFragment", "Received " + apiPosts.length + " new posts");

                    onFeedLoaded();
                    // This is cleared after the feed is shown. A reply that can't be read is
                    // handled as an error.
                    loadingMore = false;
                } catch (Exception e) {
                    TorteTor.log("CommunityFragment", "There was an error reading posts received...");
                    e.printStackTrace();
                    // An unreadable reply takes the error path: page is rolled back and the feed
                    // is marked as ended.
                    onError(e.toString(), code, data);
                }
            }

            @Override
            public void onError(String error, int code, JSONObject response) {
                TorteTor.log("CommunityFragment", "Request error, possibly reached end");
                // Undoes the increment so page again names the last page that loaded.
                --page;
                loadingMore = false;
                endReached = true;
                onFeedLoaded();
            }
        });
    }

    /**
     * The list is cleared in place, not replaced; loadingMore and initialLoadStarted keep their
     * values.
     */
    public void resetFeed()
    {
        TorteTor.log("CommunityFragment", "Reset fragment()");
        feedLoaded = false;
        endReached = false;
        page = 0;
        posts.clear();
    }

    /**
     * getActivity() must not be null when this is called from loadPosts.
     */
    public void showRefreshing()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(swipeRefresh != null) swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host is kept only when the activity implements the interface.
        if (context instanceof CommunityHost) {
            host = (CommunityHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates is built with the no-argument constructor.
        if (savedInstanceState != null) feedPath = savedInstanceState.getString("feedPath", feedPath);
        // Both values are read and discarded.
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a feed path other than the default across recreation.
        outState.putString("feedPath", feedPath);
    }

    @Override
    public void onRefresh()
    {
        // Resets paging and the post list, then loads page 1 again.
        TorteTor.log("CommunityFragment", "OnRefresh()");
        resetFeed();
        // Drops the cached first page of this feed before reloading, so that the refresh fetches
        // it fresh.
        TorteTor.getInstance().imageCache.invalidate(feedPath + "/page/1");
        loadPosts(feedPath, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TorteTor.log("CommunityFragment", "onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_community, container, false);
        feedView = (FeedView) rootView.findViewById(R.id.communityFeedView);
        // The cast relies on FeedView's constructor installing a LinearLayoutManager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) feedView.getLayoutManager();
        feedView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                TorteTor.log("CommunityFragment", "onScroll: " + dy);
                // Example: with 10 posts, lastVisible 7 meets 7 >= 10 - 3 and loads the next page;
                // with no posts, -1 >= -3 also holds.
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                TorteTor.log("CommunityFragment", "lastVisible: " + lastVisible + " / " + posts.size() + " re: " + endReached);
                // Fetch the next page once the third-last post is reached
                if (lastVisible >= posts.size() - 3 && !endReached && !loadingMore) {
                    loadPosts(feedPath, true);
                }
            }
        });

        // On the first view a fetch starts; a later view of the same instance just shows the posts
        // already held.
        if(!initialLoadStarted)
        {
            loadPosts(feedPath, true);
            initialLoadStarted = true;
        }
        else
        {
            onFeedLoaded();
        }
        // Assigned after the first loadPosts call, which is why showRefreshing and onFeedLoaded
        // check it for null.
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
