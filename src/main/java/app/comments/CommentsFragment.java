/*
 * Shows one post with its paged comment list and a composer for writing comments and replies. An
 * inner RecyclerView adapter loads the post, then pages of top-level comment ids. It keeps all ids
 * in one flat list and requests full Comment objects only for ids that Comment.fetch cannot
 * resolve; reply pages are spliced into that same list right after the tapped comment. Every state
 * change goes through the adapter's notifyChanged, which rebuilds the row list on the UI thread. A
 * generation counter, bumped by a pull-to-refresh reset, makes top-level page callbacks started
 * before the reset drop their results. Sending a comment posts it, builds a local Comment from the
 * response, and inserts its id at the top or under the replied-to comment.
 */
package app.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortetor.authentication.LinkSubscriptionActivity;
import com.tortetor.authentication.LoginActivity;
import com.tortetor.billing.PurchasePopupActivity;
import com.tortetor.community.CommentView;
import com.tortetor.community.PostView;
import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.TorteTor;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.account.Hasher;

import api.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is also the SwipeRefreshLayout listener, so a pull gesture lands in onRefresh and
 * resets the adapter.
 */
public class CommentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Registered in onCreateView and handed to each bound PostView; results of the activities it
     * starts come back through handleResult.
     */
    ActivityResultLauncher mediaPostLauncher;
    public ImageView sendButton;
    public EditText commentInput;
    public ProgressBar progressBar;

    /**
     * Post whose comments are shown; it may be set before or after the view exists, see setPostId.
     */
    public String postId = null;
    /**
     * When true, onCreateView opens the keyboard on the comment input about 300 ms after the view
     * is built.
     */
    public boolean focusInputOnCreate = false;

    public TextView replyingToLabel;
    /**
     * Reply state is set by onReplyButtonClicked and cleared by handleSuccess; while
     * replyToCommentId is non-null, submitComment sends a reply instead of a top-level comment.
     */
    String replyToUsername = null;
    /**
     * Always the id of the thread's top-level comment, even when the tapped comment is itself a
     * reply.
     */
    String replyToCommentId = null;
    Comment replyToComment = null;
    /**
     * Index in commentIds of the tapped comment; the sent reply is inserted at this index plus
     * one.
     */
    Integer replyPosition = null;

    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    private CommentsFragment.CommentAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Backs the list with a rebuilt list of Row entries: kind 0 error, 1 loading spinner, 2 the
     * post, 3 a comment, 4 footer. For kind 3 the Row index points into commentIds; the other
     * kinds use index 0.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        /**
         * One list entry. Its kind doubles as the RecyclerView view type, and its index selects a
         * comment only for kind 3.
         */
        private class Row {
            final int kind;
            final int index;

            public Row(int index, int kind) {
                this.index = index;
                this.kind = kind;
            }
        }

        /**
         * Rebuilt from scratch by buildRows on every notifyChanged; getItemCount and
         * getItemViewType read it directly.
         */
        final ArrayList<Row> rows = new ArrayList<Row>();

        /**
         * Stays null until loadPost resolves the post; while it is null, buildRows shows only a
         * spinner.
         */
        private Post post = null;
        public String postId = null;
        public boolean postLoading = false;
        public boolean commentsLoading = false;
        /**
         * Captured by each top-level page request. reset increments it, so callbacks started
         * before a refresh see a mismatch and return without touching state.
         */
        private int loadGeneration = 0;
        /**
         * Cursor for the next top-level page, starting at "0". Null means no more pages; it is set
         * when the response lacks next_page or the request fails.
         */
        public String nextPage = "0";

        /**
         * Display order of comment ids: top-level comments in page order, with loaded replies
         * inserted directly after the comment whose reply page was opened.
         */
        public final ArrayList<String> commentIds = new ArrayList<String>();

        public boolean loadFailed = false;

        /**
         * Both maps are keyed by the thread's top-level comment id. lastCommentIds holds the last
         * reply loaded so far while more pages remain, and only that reply shows the "more
         * replies" footer. nextPages
         * holds the reply cursor, where "-1" means no more pages.
         */
        public final HashMap<String, String> lastCommentIds = new HashMap<String, String>();
        public final HashMap<String, String> nextPages = new HashMap<String, String>();

        public CommentAdapter() {
        }

        /**
         * Looks up only the views its kind uses and leaves the other fields null, so bind must
         * touch only the fields that match the row kind. Kind 4 looks up none.
         */
        private class CommentViewHolder extends RecyclerView.ViewHolder {
            public CommentView commentView;
            public PostView postView;

            public ProgressBar loader;
            public TextView errorTitle;
            public TextView errorMessage;

            public CommentViewHolder(View itemView, int kind) {
                super(itemView);
                if(kind == 0) {
                    this.errorTitle = itemView.findViewById(ViewIds.error_title);
                    this.errorMessage = itemView.findViewById(ViewIds.error_message);
                }
                if(kind == 1) {
                    this.loader = itemView.findViewById(ViewIds.loading_progress);
                }
                if (kind == 2) {
                    this.postView = itemView.findViewById(ViewIds.post_view);
                }
                if(kind == 3) {
                    this.commentView = itemView.findViewById(ViewIds.comment_view);
                }
            }
        }

        /**
         * Fetches the next top-level page. It needs a loaded post, a non-null cursor and no page
         * already in flight; otherwise it returns at once, which makes the repeated calls from
         * bind harmless.
         */
        private void loadMoreComments() {
            if(this.post == null) {
                return;
            }
            if(this.nextPage == null) {
                return;
            }
            if(this.commentsLoading) {
                return;
            }
            // The flag is set before the request, so buildRows adds a spinner row and further
            // calls return early until a callback clears it.
            this.commentsLoading = true;
            final int generation = this.loadGeneration;
            this.notifyChanged();
            // This request returns only ids and the next cursor; a second request then fetches
            // full comments for the ids not yet known.
            TorteTor.getRequest("/post/" + this.post.postId + "/comments/page/" + this.nextPage, null, true, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int status, JSONObject response) {
                    // A reset happened since this request started, so the page belongs to the old
                    // list and is dropped.
                    if (generation != CommentAdapter.this.loadGeneration) return;
                    try {
                        // A missing next_page ends paging: the cursor becomes null, and
                        // loadMoreComments returns at its cursor check from then on.
                        CommentAdapter.this.nextPage = response.getString("next_page");
                    }
                    catch (Exception err) {
                        CommentAdapter.this.nextPage = null;
                    }

                    JSONArray comments = new JSONArray();
                    try {
                        comments = response.getJSONArray("comments");
                    }
                    catch (Exception err) {

                    }
                    // Every id is appended to commentIds, but only ids that Comment.fetch cannot
                    // resolve are collected for the batch request.
                    ArrayList<String> fetchItems = new ArrayList<String>();
                    for(int i = 0; i < comments.length(); i++) {
                        try {
                            CommentAdapter.this.commentIds.add(comments.getString(i));
                        }
                        catch (Exception err) {

                        }
                        try {
                            Comment testComment = Comment.fetch(comments.getString(i));
                            if (testComment == null) {
                                fetchItems.add(comments.getString(i));
                            }
                        }
                        catch(Exception err) {
                        }
                    }
                    // All ids were already known, so the rows can be shown without a second
                    // request.
                    if(fetchItems.size() == 0) {
                        CommentAdapter.this.commentsLoading = false;
                        CommentAdapter.this.notifyChanged();
                        return;
                    }
                    JSONArray commentsCopy = comments;

                    // Asks for all unknown ids in one comma-joined request; with ids "a" and "b"
                    // the path ends in comment_ids=a,b.
                    TorteTor.getRequest("/comments?&comment_ids=" + String.join(",", fetchItems), null, false,  getContext(), new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(int status, JSONObject response) {
                            // Same generation check as in the outer callback, since a reset can
                            // happen between the two requests.
                            if (generation != CommentAdapter.this.loadGeneration) return;

                            JSONArray comments = new JSONArray();
                            try {
                                comments = response.getJSONArray("comments");
                            }
                            catch (Exception err) {

                            }

                            // Runs once per id the page listed and reads the object at the same
                            // index of the batch response. An index the response lacks throws and
                            // is skipped, as is any item that fails to parse.
                            for(int i = 0; i < commentsCopy.length(); i++) {
                                try {
                                    Comment commentObj = new Comment(comments.getJSONObject(i));
                                    commentObj.save();
                                }
                                catch(Exception err) {

                                }
                            }

                            CommentAdapter.this.commentsLoading = false;
                            CommentAdapter.this.notifyChanged();

                        }

                        @Override
                        public void onError(String message, int status, JSONObject response) {
                            // When the batch fails, only the loading state ends. The ids stay in
                            // commentIds, and bind hides rows whose comment cannot be resolved.
                            if (generation != CommentAdapter.this.loadGeneration) return;
                            CommentAdapter.this.commentsLoading = false;
                            CommentAdapter.this.notifyChanged();
                        }
                    });

                }

                @Override
                public void onError(String message, int status, JSONObject response) {
                    // A failed page also clears the cursor, so paging stops until a refresh resets
                    // it to "0".
                    if (generation != CommentAdapter.this.loadGeneration) return;
                    CommentAdapter.this.commentsLoading = false;
                    CommentAdapter.this.nextPage = null;
                    CommentAdapter.this.notifyChanged();
                }
            });

        }

        /**
         * Resolves the post, then starts the first comments page. A post that Post.fetchPost
         * returns skips the network; otherwise the post is requested and saved. Every path except
         * the null-id one stops the refresh spinner.
         */
        private void loadPost() {
            // Without an id nothing can be requested, so the list shows the error row.
            if(this.postId == null) {
                this.postLoading = false;
                this.loadFailed = true;
                this.notifyChanged();
                return;
            }
            String postPath = "/post/" + this.postId;
            this.post = Post.fetchPost(this.postId);
            if(this.post != null) {
                this.loadMoreComments();
                if(swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }

            // The response is wrapped in a Post and saved before paging starts, so
            // loadMoreComments finds a non-null post.
            TorteTor.getRequest(postPath, null, true, getContext(), new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(int status, JSONObject response) {
                    CommentAdapter.this.post = new Post(response);
                    CommentAdapter.this.post.save();
                    CommentAdapter.this.loadMoreComments();
                    if(swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void onError(String message, int status, JSONObject response) {
                    // The error path sets loadFailed, which makes buildRows show only the error
                    // row until reset clears it.
                    CommentAdapter.this.loadFailed = true;
                    CommentAdapter.this.postLoading = false;
                    CommentAdapter.this.notifyChanged();
                    if(swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });

        }

        /**
         * Derives rows from state in priority order: error, then a spinner while the post is
         * missing, then the post, the comments, an optional trailing spinner and the footer.
         * Example: a loaded post, three comment ids and a page in flight give post, three
         * comments, spinner and footer, six rows.
         */
        private void buildRows() {
            this.rows.clear();

            if(this.loadFailed) {
                this.rows.add(new Row(0, 0));
                return;
            }

            if(this.post == null || this.postLoading) {
                this.rows.add(new Row(0, 1));
                return;
            }

            this.rows.add(new Row(0, 2));

            // The loading check allows a spinner with zero comments while the first page is still
            // in flight.
            if(this.commentIds.size() > 0 || this.commentsLoading) {

                for (int i = 0; i < this.commentIds.size(); i++) {
                    this.rows.add(new Row(i, 3));
                }

                if (this.commentsLoading) {
                    this.rows.add(new Row(0, 1));
                }
            }

            // The footer is added whenever the post is shown, even when there are no comments.
            this.rows.add(new Row(0, 4));

        }

        /**
         * The rows are rebuilt and notifyDataSetChanged is called in the same step, so the
         * RecyclerView never reads rows that are out of step with its count.
         */
        private void rebuildAndNotify() {
            this.buildRows();
            CommentAdapter.this.notifyDataSetChanged();
        }

        /**
         * Posted to the RecyclerView's queue so the rebuild always runs on the UI thread; this
         * lets the network callbacks call it.
         */
        public void notifyChanged() {
            CommentsFragment.this.recyclerView.post(() -> rebuildAndNotify());
        }

        /**
         * Stores the id and starts loading; used by onCreateView and setPostId.
         */
        public void loadPostFor(String postId) {
            this.postId = postId;
            this.loadPost();
        }

        /**
         * Inflates one layout per view type. Any other type, including the footer's 4 and the -1
         * from getItemViewType, falls through to the footer layout.
         */
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.item_error, parent, false);

                return new CommentViewHolder(itemView, viewType);
            }

            if(viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.item_loading, parent, false);

                return new CommentViewHolder(itemView, viewType);
            }

            if(viewType == 2) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.item_post, parent, false);

                return new CommentViewHolder(itemView, viewType);
            }

            if(viewType == 3) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(LayoutIds.item_comment, parent, false);

                return new CommentViewHolder(itemView, viewType);
            }

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.item_footer, parent, false);

            return new CommentViewHolder(itemView, viewType);

        }

        /**
         * Tapping a comment body loads the next reply page for that comment's thread.
         */
        private void onRepliesClicked(Row row, CommentViewHolder holder, View view) {

            CommentsFragment.this.loadReplies(row.index, holder.commentView);
        }

        /**
         * Clears and focuses the input, then shows the localized ReplyingTo@ text with @ replaced
         * by the reply target's name. It relies on onReplyButtonClicked having set replyToUsername
         * first.
         */
        private void prepareReply() {
            CommentsFragment.this.commentInput.setText("");
            CommentsFragment.this.commentInput.requestFocus();
            CommentsFragment.this.replyingToLabel.setText(TorteTor.getLocalizedString(getContext(), "ReplyingTo@").replace("@", CommentsFragment.this.replyToUsername));
            CommentsFragment.this.replyingToLabel.setVisibility(View.VISIBLE);
        }

        /**
         * Records the reply state. The thread root id is used, so a reply to a reply is posted
         * under the same top-level comment.
         */
        private void onReplyButtonClicked(Comment comment, Row row, View view) {

            CommentsFragment.this.replyToUsername = comment.author.name;
            CommentsFragment.this.replyToCommentId = comment.parentCommentId != null ? comment.parentCommentId : comment.id;
            CommentsFragment.this.replyPosition = row.index;
            CommentsFragment.this.replyToComment = comment;
            CommentsFragment.this.requireActivity().runOnUiThread(() -> prepareReply());
        }

        /**
         * Same as tapping the body: a footer click loads the next reply page.
         */
        private void onReplyCountClicked(Row row, CommentViewHolder holder, View view) {

            CommentsFragment.this.loadReplies(row.index, holder.commentView);

        }

        /**
         * Binds a row by kind. Binding the row four from the end also schedules loadMoreComments,
         * posted so state does not change during binding; with twelve rows that is position 8.
         * With fewer than four rows no position matches.
         */
        public void bind(CommentViewHolder holder, int position) {
            if (position == this.rows.size() - 4) {
                CommentsFragment.this.recyclerView.post(() -> {
                    loadMoreComments();
                });
            }
            Row row = this.rows.get(position);
            if(row.kind == 0) {
                holder.errorTitle.setText(TorteTor.getLocalizedString(getContext(), "ThereWasAnError"));

                holder.errorMessage.setText(TorteTor.getLocalizedString(getContext(), "ErrorFetchingItem"));


                return;
            }
            if(row.kind == 1) {

                // Kind 1 holders carry only the spinner, so nothing else is bound.
                holder.loader.animate();

                return;
            }
            // The post row is hidden when the post is deleted. Kind 2 has no return, so the kind 3
            // check below also runs but does not match.
            if(row.kind == 2) {
                if(CommentsFragment.this.adapter.post != null) {

                    if (!CommentsFragment.this.adapter.post.deleted) {
                        holder.postView.setPost(CommentsFragment.this.adapter.post);
                        holder.postView.setMediaPostLauncher(CommentsFragment.this.mediaPostLauncher);
                        holder.postView.setVisibility(View.VISIBLE);
                        holder.postView.showFullBody();

                    } else {
                        holder.postView.setVisibility(View.GONE);
                    }

                }
                else {
                    holder.postView.setVisibility(View.GONE);
                }
            }
            if(row.kind == 3) {
                // A row can outlive its id when a bind runs against a rebuilt list; such a row is
                // hidden.
                if(row.index >= this.commentIds.size()) {
                    holder.commentView.setVisibility(View.GONE);
                    return;
                }

                holder.commentView.setVisibility(View.VISIBLE);

                // When Comment.fetch returns null the row is hidden; a rebuild after the batch
                // fetch can show it later.
                Comment comment = Comment.fetch(this.commentIds.get(row.index));

                if(comment != null) {

                    if (!comment.deleted) {
                        holder.commentView.setComment(comment);
                        holder.commentView.setVisibility(View.VISIBLE);
                        // Listeners are set again on each bind because holders are recycled across
                        // rows; each one captures this row and holder.
                        holder.commentView.bodyText.setOnClickListener(view -> this.onRepliesClicked(row, holder, view));
                        holder.commentView.actionIcon.setOnClickListener(view -> this.onReplyButtonClicked(comment, row, view));

                        // Top-level comments never show the more-replies footer.
                        if (comment.parentCommentId == null) {
                            holder.commentView.footer.setVisibility(View.GONE);
                        } else {
                            // The footer shows only on the last loaded reply of a thread, and only
                            // while that thread still has a cursor in nextPages. When no next_page
                            // came back, lastCommentIds has no entry for the thread, so the footer
                            // stays hidden.
                            if (CommentsFragment.this.adapter.lastCommentIds.get(comment.parentCommentId) == null || !CommentsFragment.this.adapter.lastCommentIds.get(comment.parentCommentId).equals(comment.id)) {
                                holder.commentView.footer.setVisibility(View.GONE);
                            } else {
                                if (CommentsFragment.this.adapter.nextPages.get(comment.parentCommentId) == null) {

                                    holder.commentView.footer.setVisibility(View.GONE);
                                } else {

                                    holder.commentView.footer.setVisibility(View.VISIBLE);
                                    holder.commentView.footer.setOnClickListener(view -> this.onReplyCountClicked(row, holder, view));
                                    holder.commentView.repliesProgress.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    else {
                        holder.commentView.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.commentView.setVisibility(View.GONE);
                }

            }


        }

        /**
         * Positions past the end of the row list give -1, which onCreateViewHolder inflates as a
         * footer.
         */
        @Override
        public int getItemViewType(int position) {
            if(position >= this.rows.size())
                return -1;

            return this.rows.get(position).kind;
        }

        @Override
        public int getItemCount() {
            return this.rows.size();
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            this.bind(holder, position);
        }

        /**
         * Used for pull-to-refresh. Drops the cached entries for the post and its first comments
         * page, clears all list and reply state, and bumps the generation so in-flight top-level
         * page callbacks are ignored. It then loads again from the first page.
         */
        public void reset() {
            if(this.post != null) {
                TorteTor.getAppInstance().imageCache.removeEntry("/post/" + this.post.postId);
                TorteTor.getAppInstance().imageCache.removeEntry("/post/" + this.post.postId + "/comments/page/0");
            }
            this.post = null;
            this.loadFailed = false;
            this.commentIds.clear();
            this.lastCommentIds.clear();
            this.nextPages.clear();
            // Must change before loadPost runs, so the new requests capture the new value.
            this.loadGeneration++;
            this.commentsLoading = false;
            this.nextPage = "0";
            this.notifyChanged();
            this.loadPost();
        }
    }

    /**
     * Send button handler; all checks live in submitComment.
     */
    private void onSendClicked(View view) {
        this.submitComment();
    }

    /**
     * Requests focus and shows the soft keyboard only when the input can take focus.
     */
    private void focusCommentInput() {
        if(commentInput.isFocusable()) {
            commentInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) commentInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Handles results from activities launched by a PostView. needsRefresh asks for a list
     * rebuild. openCommentsForPost opens a new CommentsFragment for that post, with its input
     * focused, through the hosting BottomNavigationActivity.
     */
    private void handleResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            try {
                if (data.getExtras().getBoolean("needsRefresh")) {
                    this.adapter.notifyChanged();
                }
            }
            catch (Exception err) {

            }
            String navigateToPostId = data.getExtras().getString("openCommentsForPost");
            if(navigateToPostId != null) {
                CommentsFragment fragment = new CommentsFragment();
                fragment.setPostId(navigateToPostId);
                fragment.focusInputOnCreate = true;
                ((BottomNavigationActivity) this.getContext()).showFragment(fragment, true, "", true);
            }
        }
    }

    /**
     * Builds the views and wires the composer. The adapter survives a view rebuild because it is
     * created only when null. It reloads only when it has no comments or no post; otherwise the
     * saved scroll position is restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_comments, container, false);
        recyclerView = view.findViewById(ViewIds.recycler_view);
        // Keeps up to 30 off-screen rows bound, and pools up to ten comment holders (type 3) and
        // one post holder (type 2).
        recyclerView.setItemViewCacheSize(30);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(3, 10); // comment items
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 1);
        layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);

        if(adapter == null) {
            adapter = new CommentsFragment.CommentAdapter();
        }
        recyclerView.setAdapter(adapter);

        swipeRefresh = view.findViewById(ViewIds.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        this.commentInput = view.findViewById(ViewIds.comment_input);
        this.sendButton = view.findViewById(ViewIds.send_button);
        this.progressBar = view.findViewById(ViewIds.send_progress);
        this.replyingToLabel = view.findViewById(ViewIds.replying_to_label);
        this.replyingToLabel.setVisibility(View.GONE);

        this.progressBar.setVisibility(View.GONE);

        this.commentInput.setHint(TorteTor.getLocalizedString(this.getContext(), "WriteAComment"));
        this.commentInput.setHintTextColor(this.getContext().getColor(DimenIds.hint_text));

        // The 300 ms delay lets the new view attach before the input is focused and the keyboard
        // shown.
        if(this.focusInputOnCreate) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                this.showKeyboardDelayed();
            }, 300);
        }

        // registerForActivityResult runs each time the view is created; the launcher is handed to
        // PostView on bind.
        mediaPostLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result));

        this.sendButton.setOnClickListener(view2 -> this.onSendClicked(view2));
        if (this.adapter.commentIds.size() == 0 || this.adapter.post == null) {
            this.adapter.loadPostFor(this.postId);
        }

        else if (savedInstanceState != null) {
            // Restores the scroll position that onSaveInstanceState saved under LIST_STATE.
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable("LIST_STATE");
            if(savedRecyclerLayoutState != null) {
                this.layoutManager.onRestoreInstanceState(savedRecyclerLayoutState);
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saves the LinearLayoutManager scroll state for onCreateView to restore.
        state.putParcelable("LIST_STATE", this.layoutManager.onSaveInstanceState());
    }

    /**
     * Hides the soft keyboard for the comment input; any exception, such as one thrown before the
     * view exists, is swallowed.
     */
    public void hideKeyboard() {
        try {
            Context context = this.commentInput.getContext();
            View view = this.commentInput;

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch(Exception err) {

        }
    }

    /**
     * Rebuilds the rows if the adapter exists; before onCreateView creates it, nothing happens.
     */
    public void refreshComments() {
        if(this.adapter != null) {
            this.adapter.notifyChanged();
        }
    }

    /**
     * Before onCreateView the adapter is null and only the id is stored; onCreateView then loads
     * it. After that, the adapter loads at once.
     */
    public void setPostId(String postId) {
        this.postId = postId;
        if (this.adapter != null) {
            this.adapter.loadPostFor(this.postId);
        }
    }

    @Override
    public void onRefresh() {
        this.adapter.reset();
    }

    /**
     * The focus work is moved to the UI thread; the catch covers requireActivity throwing when the
     * fragment has no activity.
     */
    public void showKeyboardDelayed() {
        try {
            this.requireActivity().runOnUiThread(() -> {
                this.focusCommentInput();
            });
        }
        catch(Exception err) {

        }
    }

    /**
     * Loads the next reply page for the thread of the comment at position and splices the reply
     * ids into commentIds right after it. The thread root is the comment itself or its parent. A
     * cursor of "-1" means all replies are loaded.
     */
    public void loadReplies(int position, CommentView view) {
        String commentId = this.adapter.commentIds.get(position);

        Comment comment = Comment.fetch(commentId);
        String parentCommentId = comment.parentCommentId != null ? comment.parentCommentId : comment.id;
        String nextPage = CommentsFragment.this.adapter.nextPages.get(parentCommentId);
        // No cursor yet means the thread's replies were never opened, so paging starts at "0".
        if(nextPage == null) {
            nextPage = "0";
        }

        if(nextPage.equals("-1")) {
            return;
        }

        // Replies load only when the tapped comment is the last item or is followed by a top-level
        // comment. With [A, A1, B], tapping A returns because A1 follows; tapping A1 proceeds and
        // inserts the new replies after A1.
        if (position + 1 < CommentsFragment.this.adapter.commentIds.size()) {
            Comment nextComment = Comment.fetch(CommentsFragment.this.adapter.commentIds.get(position + 1));
            if(nextComment == null || nextComment.parentCommentId != null) {
                return;
            }

        }

        // Shows a spinner in the tapped view before the request starts.
        requireActivity().runOnUiThread(() -> CommentsFragment.toggleCommentPanels(view));

        String url = "/comment/" + parentCommentId + "/comments/page/" + nextPage;
        String finalParentCommentId = parentCommentId;
        TorteTor.getRequest(url, null, true, getContext(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {


                JSONArray comments = new JSONArray();
                try {
                    comments = response.getJSONArray("comments");
                }
                catch(Exception err) {

                }

                // hideFooter is posted to the view's queue so the change to the view happens on
                // the UI thread.
                view.post(() -> hideFooter(view));
                ArrayList<String> fetchItems = new ArrayList<String>();
                // adjust keeps the reply order: with position 1 and replies r1 and r2, the ids
                // land at indexes 2 and 3. It grows only when an insert succeeds.
                int adjust = 0;

                String lastComment = null;
                for(int i = 0; i < comments.length(); i++) {
                    try {
                        CommentsFragment.this.adapter.commentIds.add(position + 1 + adjust, comments.getString(i));
                        lastComment = comments.getString(i);
                        adjust++;
                    }
                    catch(Exception err) {
                    }
                    try {
                        Comment testComment = Comment.fetch(comments.getString(i));
                        if (testComment == null) {
                            fetchItems.add(comments.getString(i));
                        }
                    }
                    catch(Exception err) {

                    }
                }
                // When a next_page comes back, the cursor and the last inserted reply are stored,
                // which makes bind show the footer on that reply. Without next_page, the thread is
                // marked "-1" and its footer entry removed, so no footer is shown and later taps
                // return early.
                try {
                    CommentsFragment.this.adapter.nextPages.put(
                            finalParentCommentId,
                            response.getString("next_page")
                    );
                    CommentsFragment.this.adapter.lastCommentIds.put(finalParentCommentId, lastComment);
                }
                catch(Exception err) {
                    CommentsFragment.this.adapter.nextPages.put(
                            finalParentCommentId,
                            "-1"
                    );
                    CommentsFragment.this.adapter.lastCommentIds.remove(finalParentCommentId);
                }

                // All replies are known locally, so only the spinners are cleared and the list
                // rebuilt.
                if(fetchItems.size() == 0) {
                    view.post(() -> finishLoading(view));
                    return;
                }
                JSONArray commentsCopy = comments;


                // Fetches full comments for the reply ids not yet known, in one comma-joined
                // request.
                TorteTor.getRequest("/comments?&comment_ids=" + String.join(",", fetchItems), null, false,  getContext(), new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int status, JSONObject response) {

                        JSONArray comments = new JSONArray();
                        try {
                            comments = response.getJSONArray("comments");
                        }
                        catch (Exception err) {

                        }

                        // One index per reply id the page listed; a missing or unparsable item at
                        // an index is skipped.
                        for(int i = 0; i < commentsCopy.length(); i++) {
                            try {
                                Comment commentObj = new Comment(comments.getJSONObject(i));
                                commentObj.save();
                            }
                            catch(Exception err) {

                            }
                        }

                        finishLoading(view);
                    }

                    @Override
                    public void onError(String message, int status, JSONObject response) {
                        finishLoading(view);
                    }

                    // Clears the tapped view's spinners and footer, stops any refresh spinner and
                    // rebuilds the list.
                    private void finishLoading(CommentView commentView) {
                        commentView.loadProgress.setVisibility(View.GONE);
                        commentView.footer.setVisibility(View.GONE);
                        commentView.repliesProgress.setVisibility(View.GONE);
                        if(CommentsFragment.this.swipeRefresh.isRefreshing()) {
                            CommentsFragment.this.swipeRefresh.setRefreshing(false);
                        }

                        refreshComments();
                    }

                    private void refreshComments() {
                        CommentsFragment.this.adapter.notifyChanged();
                    }
                });

            }

            // Same clean-up as the inner callback's finishLoading; used when no batch request is
            // needed and when the reply page fails.
            private void finishLoading(CommentView commentView) {
                commentView.loadProgress.setVisibility(View.GONE);
                commentView.footer.setVisibility(View.GONE);
                commentView.repliesProgress.setVisibility(View.GONE);
                if(CommentsFragment.this.swipeRefresh.isRefreshing()) {
                    CommentsFragment.this.swipeRefresh.setRefreshing(false);
                }
                refreshComments();
            }

            private void refreshComments() {
                CommentsFragment.this.adapter.notifyChanged();
            }

            @Override
            public void onError(String message, int status, JSONObject response) {
                // A failed reply page leaves the cursor and the ids as they were and only clears
                // the spinners.
                finishLoading(view);
            }

            private void hideFooter(CommentView commentView) {
                commentView.footer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Picks the spinner from the footer's visibility: a visible footer is swapped for
     * repliesProgress; otherwise the general loadProgress shows.
     */
    private static void toggleCommentPanels(CommentView view) {
        if(view.footer.getVisibility() != View.VISIBLE) {
            view.loadProgress.setVisibility(View.VISIBLE);
            view.loadProgress.animate();
        }
        else {
            view.loadProgress.setVisibility(View.GONE);
            view.repliesProgress.setVisibility(View.VISIBLE);
            view.repliesProgress.animate();
        }
    }

    /**
     * Validates the input, then posts it as a comment or a reply. The checks run in order: account
     * lock, empty text, missing post id, login. The send button is swapped for a progress bar
     * until the request ends.
     */
    public void submitComment() {

        // A locked account gets a dialog whose confirm does nothing, and no request is sent.
        if(TorteTor.isLockedExpired()) {
            TorteTor.showConfirmDialog(this.getContext(), "YourAccountIsBanned", () -> this.doNothing());
            return;
        }

        String body = this.commentInput.getText().toString();
        // Input that is empty or only whitespace is ignored without feedback.
        if(body.trim().length() == 0) {
            return;
        }

        if(this.postId == null) {
            return;
        }

        // Logged-out users are offered the login screen, and their text stays in the input.
        if(!TorteTor.isLoggedIn()) {
            TorteTor.showConfirmDialog(getContext(), "YouNeedToLogIn", () -> this.openLogin());
            return;
        }

        this.hideKeyboard();

        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.animate();
        this.sendButton.setVisibility(View.GONE);

        JSONObject params = new JSONObject();
        try {
            params.put("text", body);
            params.put("post_id", this.postId);

            // A reply goes to the thread root, and its text is prefixed with @ and the target's
            // name: for a target named N, the text "hi" is sent as "@N hi".
            if(this.replyToCommentId != null) {
                params.put("comment_id", this.replyToCommentId);
                params.put("text", "@" + CommentsFragment.this.replyToUsername + " " + body);
            }

            // The salt is a random integer from 0 to 999999, as text. The hash is Hasher's output
            // over the account id, app variant, device id and that salt, joined with colons. Both
            // go into the request.
            String randomNumberString = "" + (new Random()).nextInt(1000000);
            String rawString = TorteTor.getMyAccountId() + ":" + TorteTor.appVariant + ":" + TorteTor.getAppDeviceId() + ":" + randomNumberString;
            String hashValue = Hasher.INSTANCE.hash(rawString);
            params.put("salt", randomNumberString);
            params.put("hash", hashValue);
        } catch (Exception e) {
            // If building the parameters throws, the method returns without sending.
            return;
        }

        // finalBody is the input without the @ prefix; it becomes the text of the local comment.
        String finalBody = body;

        TorteTor.sendPostRequest("/comment", params, null, this.getContext(), new ApiRequest.ResultCallback() {
            private void startLinkSubscription() {
                Intent intent1 = new Intent(CommentsFragment.this.getContext(), LinkSubscriptionActivity.class);
                CommentsFragment.this.startActivity(intent1);
            }

            private void startPurchasePopup() {
                Intent intent1 = new Intent(CommentsFragment.this.getContext(), PurchasePopupActivity.class);
                intent1.putExtra("title", TorteTor.getLocalizedString(CommentsFragment.this.getContext(), "UnlockExplore"));
                intent1.putExtra("description", TorteTor.getLocalizedString(CommentsFragment.this.getContext(), "UnlockExploreDescription"));
                intent1.putExtra("isDark", true);
                CommentsFragment.this.startActivity(intent1);
            }

            // Maps the status to a dialog: 429 means a comment quota was reached and branches on
            // subscription state, 405 shows the email verification dialog, and anything else a
            // generic error. The send button then comes back.
            private void handleError(int status) {
                if (status == 429) {
                    // Subscribed without a subscription user id offers linking; subscribed and
                    // linked only informs; unsubscribed offers the purchase popup.
                    if (TorteTor.isSubscribed()) {
                        if (TorteTor.getSubscriptionUserId() == null) {

                            TorteTor.showConfirmDialog(CommentsFragment.this.getContext(), "CommentQuotaReachedUnlinked", () -> this.startLinkSubscription());
                        } else {
                            TorteTor.showMessageDialog(CommentsFragment.this.getContext(), "CommentQuotaReachedLinked");
                        }
                    } else {

                        TorteTor.showConfirmDialog(CommentsFragment.this.getContext(), "CommentQuotaReachedUnsubscribed", () -> this.startPurchasePopup());
                    }
                } else if (status == 405) {
                    TorteTor.showTitledDialog(CommentsFragment.this.getContext(), "VerifyEmailNagTitle", "EmailVerificationError");
                } else {
                    TorteTor.showMessageDialog(CommentsFragment.this.getContext(), "ThereWasAnError");

                }


                CommentsFragment.this.progressBar.setVisibility(View.GONE);
                CommentsFragment.this.sendButton.setVisibility(View.VISIBLE);
            }

            // Runs on the UI thread after the new id is already in commentIds. It clears the input
            // and the reply state and rebuilds the list so the new row appears.
            private void handleSuccess() {
                CommentsFragment.this.commentInput.setText("");
                CommentsFragment.this.commentInput.clearFocus();
                CommentsFragment.this.progressBar.setVisibility(View.GONE);
                CommentsFragment.this.sendButton.setVisibility(View.VISIBLE);
                // The reply is sent; the next comment starts a new thread unless reply is tapped
                // again.
                CommentsFragment.this.replyToUsername = null;
                CommentsFragment.this.replyToCommentId = null;
                CommentsFragment.this.replyToComment = null;
                CommentsFragment.this.replyPosition = null;
                CommentsFragment.this.replyingToLabel.setVisibility(View.GONE);
                CommentsFragment.this.adapter.notifyChanged();
            }

            // Fills out the response with the sent text, the current time, zero counts and the
            // current profile as author, then saves it as a Comment and inserts its id. Each put
            // is wrapped on its own, so one failure does not skip the rest.
            @Override
            public void onSuccess(int status, JSONObject response) {

                try {
                    response.put("text", finalBody);
                } catch (Exception err) {

                }

                try {
                    response.put("time", System.currentTimeMillis());
                } catch (Exception err) {

                }

                try {
                    response.put("total_likes", 0);
                } catch (Exception err) {

                }

                try {
                    response.put("total_comments", 0);
                } catch (Exception err) {

                }

                JSONObject author = new JSONObject();
                try {
                    author.put("page_id", TorteTor.getCurrentProfileId());
                } catch (Exception err) {

                }

                try {
                    author.put("name", TorteTor.getCurrentProfileName());
                } catch (Exception err) {

                }

                try {
                    author.put("has_avatar", true);
                } catch (Exception err) {

                }

                try {
                    response.put("author", author);
                } catch (Exception err) {

                }

                try {
                    // Null for a top-level comment, or the thread root for a reply, matching how
                    // replies carry parentCommentId elsewhere in this file.
                    response.put("parent_comment_id", CommentsFragment.this.replyToCommentId);
                } catch (Exception err) {

                }

                try {
                    response.put("parent_post_id", CommentsFragment.this.postId);
                } catch (Exception err) {

                }

                Comment comment = new Comment(response);
                comment.save();

                // A top-level comment goes to the top of the list. A reply goes right after the
                // comment it answers; the reply count of its thread's top comment is raised by one.
                int position = 0;

                // Example: for a reply to the comment at index 4 in thread root T, T's
                // totalComments goes up by one and the reply id is inserted at index 5.
                if (CommentsFragment.this.replyToComment != null) {
                    Comment thread = Comment.fetch(CommentsFragment.this.replyToCommentId);
                    if (thread != null) {
                        thread.totalComments++;
                        thread.save();
                    }
                    position = CommentsFragment.this.replyPosition + 1;
                }

                CommentsFragment.this.adapter.commentIds.add(position, comment.id);

                // Without an activity the UI update is skipped, but the id is already in the list,
                // so it shows at the next rebuild.
                if (CommentsFragment.this.getActivity() == null) {
                    return;
                }

                CommentsFragment.this.getActivity().runOnUiThread(() -> handleSuccess());

            }

            // Error dialogs run on the UI thread; they are skipped if the fragment is no longer
            // attached to an activity.
            @Override
            public void onError(String message, int status, JSONObject response) {
                if (CommentsFragment.this.getActivity() == null) {
                    return;
                }

                CommentsFragment.this.getActivity().runOnUiThread(() -> this.handleError(status));

            }
        });

    }

    /**
     * Starts the login screen; used as the confirm action of the logged-out dialog.
     */
    private void openLogin() {
        Intent intent = new Intent(this.getContext(), LoginActivity.class);
        this.requireContext().startActivity(intent);
    }

    /**
     * Empty confirm action for the locked-account dialog.
     */
    private static void doNothing() {

    }
}
