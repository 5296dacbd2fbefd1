/*
 * A vertical RecyclerView that lists a post's comments through a CommentsAdapter created with it.
 * Each setter hands data to the adapter on the calling thread, then posts notifyDataSetChanged to
 * the UI thread of the hosting Activity.
 */
package brivovo.ghosttubesls.ui.community;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.comments.Comment;
import app.comments.Post;

public class CommentsView extends RecyclerView
{
    private CommentsAdapter commentAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The layout manager and adapter are set up here, so the list exists before any post or
     * comments arrive.
     */
    public CommentsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        commentAdapter = new CommentsAdapter();
        setAdapter(commentAdapter);
    }

    public void setPost(Post post)
    {
        if(commentAdapter != null)
        {
            // The context must be an Activity, or the cast below throws ClassCastException; only
            // the refresh runs on the UI thread.
            commentAdapter.setPost(post);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    commentAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void showComments(ArrayList<Comment> comments)
    {
        // Unlike setPost, there is no null check here, which relies on the constructor having set
        // the adapter.
        commentAdapter.setComments(comments);
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentAdapter.notifyDataSetChanged();
            }
        });
    }
}
