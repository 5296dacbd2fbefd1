/*
 * A vertical RecyclerView that shows feed posts and a user header through a FeedAdapter created
 * with it. Each setter changes the adapter's data on the calling thread, then posts
 * notifyDataSetChanged to the UI thread of the hosting Activity.
 */
package brivovo.ghosttubesls.ui.community;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.comments.Page;
import app.comments.Post;

public class FeedView extends RecyclerView
{
    private FeedAdapter feedAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The LinearLayoutManager set here is the one CommunityFragment casts and reads scroll
     * positions from.
     */
    public FeedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        feedAdapter = new FeedAdapter();
        setAdapter(feedAdapter);
    }

    public void setUser(Page user)
    {
        if(feedAdapter != null)
        {
            // getContext() must be an Activity, or the cast below throws ClassCastException.
            feedAdapter.setUser(user);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void showPosts(ArrayList<Post> feedItems)
    {
        // No null check here; the adapter comes from the constructor.
        feedAdapter.setPosts(feedItems);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
    }
}
