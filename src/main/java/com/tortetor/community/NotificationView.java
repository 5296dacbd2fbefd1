/*
 * Binds one stored notification record to a row view and handles the taps on it. setNotification
 * loads the record by id and calls updateView. updateView resets the buttons and avatar to
 * defaults, then picks the title, subtitle, buttons and avatar from the notification type, formats
 * a relative time and starts an avatar load. The like, follow, accept and dismiss actions first
 * change a flag on the shared notification field and save it locally. They then send server
 * requests whose callbacks are empty, and call updateView so the row shows the local flag at once.
 * The notification field must be set before updateView runs, because updateView reads it without a
 * null check.
 */
package com.tortetor.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetor.ui.BottomNavigationActivity;
import com.tortetor.utils.ColorUtils;
import com.tortetor.utils.TorteTor;

import androidx.appcompat.content.res.AppCompatResources;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.comments.Comment;
import app.comments.CommentsFragment;
import app.comments.Notification;
import app.comments.Page;
import app.comments.PageFragment;

import api.ApiRequest;

import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A FrameLayout that wraps an inflated row layout; it is built with a Context and AttributeSet, as
 * the framework does when the view appears in XML.
 */
public class NotificationView extends FrameLayout {

    /**
     * Child views are looked up once in initViews. updateView assumes the inflated layout contains
     * every one of them.
     */
    public ImageView avatarView;
    public ImageView likeButton;
    public ImageView acceptButton;
    public ImageView declineButton;
    public ImageView emptyActionView;
    public Button followButton;

    public TextView titleText;
    public TextView timeText;
    public TextView subtitleText;
    public View rowView;

    /**
     * The record this row currently shows, or null until setNotification finds one. The actions
     * change flags on this same object and save it, so the row and the local store stay in step.
     */
    public Notification notification;

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The inflated layout becomes this FrameLayout's only child, so the findViewById calls in
        // initViews search inside it.
        addView(View.inflate(context, LayoutIds.notificationView, null));

        // Runs in the constructor so that the fields and listeners exist before any caller binds a
        // notification.
        this.initViews();
    }

    // Initialization //

    public void initViews() {
        titleText = findViewById(ViewIds.title);
        subtitleText = findViewById(ViewIds.subtitle);
        timeText = findViewById(ViewIds.time);
        avatarView = findViewById(ViewIds.avatar);

        // A tap on the row opens the related content. The avatar gets its own listener later, in
        // updateView, and only when a sender id exists.
        rowView = (View) findViewById(ViewIds.row);
        rowView.setOnClickListener(this::onRowClick);

        likeButton = (ImageView) findViewById(ViewIds.like);
        likeButton.setOnClickListener(this::onLikeClick);

        emptyActionView = (ImageView) findViewById(ViewIds.emptyAction);
        // A listener that does nothing still makes this view clickable, so it handles its own taps
        // and does not pass them up to its parents.
        emptyActionView.setOnClickListener(NotificationView::onEmptyClick);

        acceptButton = (ImageView) findViewById(ViewIds.accept);
        acceptButton.setOnClickListener(this::onAcceptClick);

        declineButton = (ImageView) findViewById(ViewIds.decline);
        declineButton.setOnClickListener(this::onDeclineClick);

        followButton = (Button) findViewById(ViewIds.follow);
        followButton.setOnClickListener(this::onFollowClick);
    }

    // Events //

    @SuppressWarnings("unused")
    private void onRowClick(View sender) {
        this.openContent();
    }
    @SuppressWarnings("unused")
    private void onLikeClick(View sender) {
        this.toggleLike();
    }
    /**
     * Does nothing; it exists only to give the empty action view a listener.
     */
    private static void onEmptyClick(View sender) { }
    @SuppressWarnings("unused")
    private void onAcceptClick(View sender) {
        this.acceptFollowRequest();
    }
    @SuppressWarnings("unused")
    private void onDeclineClick(View sender) {
        this.dismiss();
    }
    @SuppressWarnings("unused")
    private void onFollowClick(View sender) {
        this.toggleFollow();
    }
    /**
     * Registered from updateView rather than initViews, so it is attached only to rows that have a
     * sender id.
     */
    @SuppressWarnings("unused")
    private void onAvatarClick(View sender) {
        this.openProfile();
    }

    // Actions //

    // Accept a follow request
    public void acceptFollowRequest() {
        // Without a notification there is nothing to accept.
        if (this.notification == null) return;

        // Both ids form the request path: parent is the page being followed and from is the page
        // that asked. If either is null, nothing is sent and no flag changes.
        if (this.notification.from == null) return;
        if (this.notification.parent == null) return;

        // Send a request to accept this follow request
        TorteTor.sendPostRequest("/page/" + this.notification.parent + "/follow_request/" + this.notification.from, null, null, getContext(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) { }

            @Override
            public void onError(String error, int statusCode, JSONObject response) { }
        });

        // Send a request to delete this notification
        TorteTor.deleteRequest("/notification/" + this.notification.id, null, getContext(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) { }

            @Override
            public void onError(String error, int statusCode, JSONObject response) { }
        });

        // Change accepted status
        this.notification.approved = true;
        this.notification.save();
        this.updateView();
    }

    // Toggle follow
    public void toggleFollow() {
        // Both guards return before anything is toggled, so a notification without a sender id
        // cannot change its follow state.
        if (this.notification == null) {
            return;
        }

        if (this.notification.from == null) {
            return;
        }

        // Toggle (the liked flag doubles as the follow state)
        this.notification.liked = !this.notification.liked;
        // Saved before any request is sent, so the local state changes even if a request fails.
        this.notification.save();

        // Apply
        Page page = Page.fetchPage(this.notification.from);
        if (page != null) {
            if (page.isFollowed != this.notification.liked) {
                page.isFollowed = this.notification.liked;
                page.save();
            }

            if (page.isFollowed) {
                TorteTor.sendPostRequest("/page/" + page.pageId + "/follow", null, null, getContext(), new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) { }

                    @Override
                    public void onError(String error, int statusCode, JSONObject response) { }
                });
            } else {
                TorteTor.deleteRequest("/page/" + page.pageId + "/follow", null, null, new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) { }

                    @Override
                    public void onError(String error, int statusCode, JSONObject response) { }
                });
            }
        } else {
            // Send a follow request
            if (this.notification.liked) {
                TorteTor.sendPostRequest("/page/" + this.notification.from + "/follow", null, null, getContext(), new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onError(String error, int statusCode, JSONObject response) {
                    }
                });
            } else {
                // Send an unfollow request
                TorteTor.deleteRequest("/page/" + this.notification.from + "/follow", null, getContext(), new ApiRequest.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onError(String error, int statusCode, JSONObject response) {
                    }
                });
            }
        }

        // Send a request to delete this notification
        TorteTor.deleteRequest("/notification/" + this.notification.id, null, getContext(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) { }

            @Override
            public void onError(String error, int statusCode, JSONObject response) { }
        });

        // Update ui
        this.updateView();
    }

    // Toggle like
    public void toggleLike() {
        // Without a bound notification there is nothing to toggle.
        if (this.notification == null) {
            return;
        }

        // Toggle
        this.notification.liked = !this.notification.liked;
        // The flag flips and is saved for every type, but only comment notifications send a
        // request below. For like, post or follow rows the change stays local.
        this.notification.save();

        // Apply
        if (this.notification.type.equals("comment")) {
            // Under a post, the comment to like is the one whose id is in child; under a comment,
            // it is the one in parent. A cached Comment is toggled through its own toggleLike.
            // Without one, a POST or DELETE to the comment's like path is chosen from the new
            // liked flag.
            if (this.notification.parentType.equals("post")) {
                Comment comment = Comment.fetch(this.notification.child);
                if (comment != null) {
                    comment.toggleLike();
                } else {
                    if (this.notification.liked) {
                        // Send a like request
                        TorteTor.sendPostRequest("/comment/" + this.notification.child + "/like", null, null, getContext(), new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onError(String error, int statusCode, JSONObject response) {
                            }
                        });
                    } else {
                        // Send an unlike request
                        TorteTor.deleteRequest("/comment/" + this.notification.child + "/like", null, getContext(), new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onError(String error, int statusCode, JSONObject response) {
                            }
                        });
                    }
                }
            }
            // This is a separate if, not an else-if. parentType can equal only one of the two
            // strings, so at most one branch runs.
            if (this.notification.parentType.equals("comment")) {
                Comment comment = Comment.fetch(this.notification.parent);
                if (comment != null) {
                    comment.toggleLike();
                } else {
                    if (this.notification.liked) {
                        // Send a like request
                        TorteTor.sendPostRequest("/comment/" + this.notification.parent + "/like", null, null, getContext(), new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onError(String error, int statusCode, JSONObject response) {
                            }
                        });
                    } else {
                        // Send an unlike request
                        TorteTor.deleteRequest("/comment/" + this.notification.parent + "/like", null, getContext(), new ApiRequest.ResultCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onError(String error, int statusCode, JSONObject response) {
                            }
                        });
                    }
                }
            }
        }

        // Update ui
        this.updateView();
    }

    // Open the profile or content this notification refers to
    public void openContent() {
        if (this.notification == null) return;

        // Follow-type rows open the sender's profile; openProfile applies its own checks on the
        // sender id and name.
        if (this.notification.type.equals("follow") || this.notification.type.equals("follow_request")) {
            this.openProfile();

            return;
        }

        // For a post parent the comments fragment opens on the parent id; for a comment parent it
        // opens on child instead. The context is cast to BottomNavigationActivity, so any other
        // host throws ClassCastException. Types such as tag, ban or removal match neither branch
        // and open nothing.
        if (this.notification.type.equals("post") || this.notification.type.equals("comment") || this.notification.type.equals("like")) {
            if (this.notification.parentType.equals("post")) {
                CommentsFragment fragment = new CommentsFragment();
                fragment.setPostId(this.notification.parent);
                ((BottomNavigationActivity)this.getContext()).showFragment(fragment, true, this.notification.name, true);
            }
            if (this.notification.parentType.equals("comment")) {
                CommentsFragment fragment = new CommentsFragment();
                fragment.setPostId(this.notification.child);
                ((BottomNavigationActivity)this.getContext()).showFragment(fragment, true, this.notification.name, true);
            }

            return;
        }
    }

    // Set notification
    public void setNotification(String notificationId) {
        // Binding the same id again returns at once without a redraw. A caller that changed the
        // stored record must call updateView itself.
        if (this.notification != null) {
            if (this.notification.id.equals(notificationId)) {
                return;
            }
        }

        // When fetch finds nothing, the field becomes null and updateView is not called, so the
        // widgets keep what the previous binding drew.
        this.notification = Notification.fetch(notificationId);

        if (this.notification == null) {
            return;
        }

        this.updateView();
    }

    // Open the associated profile
    public void openProfile() {
        // A missing name, and a sender id equal to "NaN", to an empty string or to "null" in any
        // casing, all count as no profile, and nothing opens. The name is passed to showFragment
        // along with the fragment.
        if (this.notification == null) return;
        if (this.notification.from == null) return;

        if (this.notification.name == null) return;
        if (this.notification.from.equals("NaN")) return;
        if (this.notification.from.equals("")) return;
        if (this.notification.from.equalsIgnoreCase("null")) return;

        // Open profile
        PageFragment fragment = new PageFragment();
        // The new fragment receives only the page id.
        fragment.setPageIdOnly(this.notification.from);

        ((BottomNavigationActivity)this.getContext()).showFragment(fragment, true, this.notification.name, true);
    }

    // Delete notification
    public void dismiss() {
        if (this.notification == null) {
            return;
        }

        // Delete
        TorteTor.deleteRequest("/notification/" + this.notification.id, null, this.getContext(), new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) { }

            @Override
            public void onError(String error, int statusCode, JSONObject response) { }
        });

        this.notification.deleted = true;
        this.notification.save();

        // Update ui
        this.updateView();
    }

    // Helper Methods
    public void updateView() {
        // Every binding starts from these defaults because one view can be bound to different
        // notifications in turn. Each case in the switch changes only what differs from them.
        likeButton.setVisibility(VISIBLE);
        emptyActionView.setVisibility(GONE);
        followButton.setVisibility(GONE);
        acceptButton.setVisibility(GONE);
        declineButton.setVisibility(GONE);

        subtitleText.setVisibility(VISIBLE);

        // The placeholder is tinted white on a background colour derived from the sender name. The
        // white filter is cleared only when a real avatar bitmap arrives.
        avatarView.setScaleType(ImageView.ScaleType.CENTER);
        avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.avatarPlaceholder));
        avatarView.setBackgroundColor(ColorUtils.toColor(this.notification.name));
        avatarView.setColorFilter(Color.argb(255, 255, 255, 255));

        // This must be set before the switch, because an unknown type on an earlier binding hid
        // the whole row. A dismissed notification stays hidden.
        this.setVisibility(this.notification.deleted ? GONE : VISIBLE);
        // The switch compares type by its String value, so a null type throws
        // NullPointerException.
        switch (this.notification.type) {
            case "like":
                // count includes the named user. Example: count 5 picks the many-people string,
                // puts the name in the first %@ and 4 in the rest. Counts of 0 or 1 use the single
                // form. A parentType other than post or comment leaves the title and subtitle from
                // the earlier binding.
                if (this.notification.parentType.equals("post")) {
                    if (this.notification.count <= 1) {
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XLikedYourPost").replace("%@", this.notification.name == null ? "" : this.notification.name));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    } else if (this.notification.count == 2) {
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAnd1OtherLikeYourPost").replace("%@", this.notification.name == null ? "" : this.notification.name));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    } else {
                        // The order matters: replaceFirst puts the name into the first %@, then
                        // replace fills every remaining %@ with count minus one.
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAndXPeopleLikeYourPost").replaceFirst("%@", this.notification.name == null ? "" : this.notification.name).replace("%@", (this.notification.count - 1) + ""));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    }
                } else if (this.notification.parentType.equals("comment")) {
                    if (this.notification.count <= 1) {
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XLikedYourComment").replace("%@", this.notification.name == null ? "" : this.notification.name));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    } else if (this.notification.count == 2) {
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAnd1OtherLikeYourComment").replace("%@", this.notification.name == null ? "" : this.notification.name));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    } else {
                        this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAndXPeopleLikeYourComment").replaceFirst("%@", this.notification.name == null ? "" : this.notification.name).replace("%@", "" + (this.notification.count - 1)));
                        this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                    }
                }
                // Like rows show neither the like button nor the empty action view.
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);

                break;
            case "comment":
                // The same count scheme as likes: 1 or less names one user, 2 adds "and 1 other",
                // and more shows count minus one others. For example, 3 gives the name and 2.
                if (this.notification.count <= 1) {
                    this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XCommented").replace("%@", this.notification.name == null ? "" : this.notification.name));
                    this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                } else if (this.notification.count == 2) {
                    this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAnd1OtherCommented").replace("%@", this.notification.name == null ? "" : this.notification.name));
                    this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                } else {
                    this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XAndXPeopleCommented").replaceFirst("%@", this.notification.name == null ? "" : this.notification.name).replace("%@", "" + (this.notification.count - 1)));
                    this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                }

                break;
            case "post":
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XPosted").replace("%@", this.notification.name == null ? "" : this.notification.name));
                this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);

                break;
            case "follow":
                // The follow button appears here, and its label and icon are chosen after the
                // switch from the liked flag.
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XFollowedYou").replace("%@", this.notification.name == null ? "" : this.notification.name));
                this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);
                followButton.setVisibility(VISIBLE);

                break;
            case "follow_request":
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XWantsToFollowYou").replace("%@", this.notification.name == null ? "" : this.notification.name));
                // The subtitle is fixed text, not the record's description.
                this.subtitleText.setText(TorteTor.getLocalizedString(this.getContext(), "FollowRequestDescription"));
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);
                followButton.setVisibility(GONE);
                acceptButton.setVisibility(VISIBLE);
                declineButton.setVisibility(VISIBLE);

                // Once accepted, the accept and decline buttons give way to the follow button,
                // which follows the liked flag like a plain follow row.
                if (this.notification.approved) {
                    acceptButton.setVisibility(GONE);
                    declineButton.setVisibility(GONE);
                    followButton.setVisibility(VISIBLE);
                }

                break;
            case "tag":
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "XTaggedYou").replace("%@", this.notification.name == null ? "" : this.notification.name));
                this.subtitleText.setText(this.notification.description == null ? "" : this.notification.description);

                break;
            case "ban":
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "AccountBannedNotification").replace("%@", this.notification.name == null ? "" : this.notification.name));
                // A count below 100 puts the name into the description text. At 100 or above, the
                // text is shown with its placeholder left unfilled.
                if (this.notification.count < 100) {
                    this.subtitleText.setText(TorteTor.getLocalizedString(this.getContext(), "AccountBannedDescription").replace("%@", this.notification.name == null ? "" : this.notification.name));
                } else {
                    this.subtitleText.setText(TorteTor.getLocalizedString(this.getContext(), "AccountBannedDescription"));
                }
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);
                // The moderation icon replaces the placeholder. The background colour comes from
                // an empty string rather than the sender name. The white colour filter set earlier
                // stays on.
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.moderationIcon));
                avatarView.setBackgroundColor(ColorUtils.toColor(""));

                break;
            case "subscription":
                // Gift rows use the same layout as ban rows, with a gift icon and a fixed
                // subtitle.
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "GiftReceived").replace("%@", this.notification.name == null ? "" : this.notification.name));
                this.subtitleText.setText(TorteTor.getLocalizedString(this.getContext(), "SubscriptionReceived"));
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.giftIcon));
                avatarView.setBackgroundColor(ColorUtils.toColor(""));

                break;
            case "removal":
                // Removal rows use the moderation icon and a fixed body text, with the name filled
                // into the title.
                this.titleText.setText(TorteTor.getLocalizedString(this.getContext(), "ContentRemoved").replace("%@", this.notification.name == null ? "" : this.notification.name));
                this.subtitleText.setText(TorteTor.getLocalizedString(this.getContext(), "ContentRemovedBody"));
                likeButton.setVisibility(GONE);
                emptyActionView.setVisibility(GONE);
                avatarView.setScaleType(ImageView.ScaleType.CENTER);
                avatarView.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.moderationIcon));
                avatarView.setBackgroundColor(ColorUtils.toColor(""));

                break;
            // Unknown types hide the row, overriding the visibility set just before the switch.
            default:
                this.setVisibility(GONE);
                break;
        }

        // The one liked flag drives both the like icon and the follow button below, because follow
        // rows store their follow state in it.
        if (this.notification.liked) {
            likeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.likedIcon));
        } else {
            likeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), DrawableIds.likeIcon));
        }

        if (this.notification.liked) {
            followButton.setText(TorteTor.getLocalizedString(this.getContext(), "Following"));
            // A fresh drawable is tinted with SRC_ATOP before it is placed to the left of the
            // button text.
            Drawable d = AppCompatResources.getDrawable(this.getContext(), DrawableIds.followingIcon);
            d.setColorFilter(getContext().getColor(DimenIds.followingTint), PorterDuff.Mode.SRC_ATOP);
            followButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        } else {
            followButton.setText(TorteTor.getLocalizedString(this.getContext(), "Follow"));
            Drawable d = AppCompatResources.getDrawable(this.getContext(), DrawableIds.followIcon);
            d.setColorFilter(getContext().getColor(DimenIds.followTint), PorterDuff.Mode.SRC_ATOP);
            followButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        // Fetch page avatar
        if (this.notification.from != null) {
            // Attached only when a sender id exists.
            this.avatarView.setOnClickListener(this::onAvatarClick);

            // The avatar loads only when a cached Page exists and reports hasAvatar; otherwise the
            // placeholder set at the top remains.
            Page page = Page.fetchPage(this.notification.from);
            if (page != null) {
                if (page.hasAvatar) {
                    // The load finishes later, and by then this view may show another
                    // notification. The callback compares this captured id with the current one
                    // and drops images for a stale binding.
                    final String notificationId = this.notification.id;
                    TorteTor.loadImage("/page/" + page.pageId + "/avatar", new TorteTor.ImageCallback() {
                        @Override
                        public void onStart() { }

                        @Override
                        public void onSuccess(Bitmap image) {
                            if (notification == null || !notificationId.equals(notification.id)) {
                                return;
                            }

                            // CENTER_CROP fills the frame with the photo. Removing the white
                            // filter keeps the tint used for the placeholder off the real image.
                            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            avatarView.setImageBitmap(image);
                            avatarView.setColorFilter(null);
                        }

                        @Override
                        public void onError(int statusCode) { }
                    });
                }
            }
        }

        // Calculate time
        long current = System.currentTimeMillis();
        // time is the age in whole seconds. Example: a notification created 7 minutes ago gives
        // 420, which lands in the minutes branch and shows 7.
        long time = (long)((current - this.notification.time) / 1000.0);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.notification.time);

        // Under 300 s shows JustNow. Up to an hour shows whole minutes, so 1,499 s gives 24. Up to
        // two hours shows AnHourAgo, so 5,400 s qualifies. Up to 24 h shows Today and up to 48 h
        // Yesterday, measured by age rather than by calendar day.
        if (time < 300) {
            this.timeText.setText(TorteTor.getLocalizedString(this.getContext(), "JustNow"));
        } else if (time < 60 * 60) {
            int minutes = (int)(time / 60);
            this.timeText.setText(TorteTor.getLocalizedString(this.getContext(), "#MinutesAgo").replace("#", "" + minutes));
        } else if (time < 60 * 60 * 2) {
            this.timeText.setText(TorteTor.getLocalizedString(this.getContext(), "AnHourAgo"));
        } else if (time < 60 * 60 * 24) {
            this.timeText.setText(TorteTor.getLocalizedString(this.getContext(), "Today"));
        } else if (time < 60 * 60 * 24 * 2) {
            this.timeText.setText(TorteTor.getLocalizedString(this.getContext(), "Yesterday"));
        } else if (time < 60 * 60 * 24 * 365) {
            try {
                // DateFormatSymbols.getMonths is indexed by the 0-based Calendar.MONTH. The text
                // is the day of the month followed by the month name in the default locale. Any
                // exception leaves a single space.
                this.timeText.setText(String.format("%1$s %2$s", cal.get(Calendar.DAY_OF_MONTH), new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)]));
            } catch (Exception ex) {
                this.timeText.setText(" ");
            }
        } else {
            // Ages of a year or more show the month name followed by the year.
            this.timeText.setText(String.format("%1$s %2$s", new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR)));
        }

        // Descriptions that were null became "" above, so those rows collapse the subtitle line
        // instead of keeping an empty gap.
        if (subtitleText.getText().equals("")) {
            subtitleText.setVisibility(GONE);
        }

        // postInvalidate asks for a redraw, and unlike invalidate it may be called from any
        // thread.
        this.postInvalidate();
    }
}
