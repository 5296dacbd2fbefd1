/*
 * Wraps a Google Mobile Ads native ad layout in a FrameLayout so it can be placed like any other
 * view. The constructor inflates the layout and adds it as the only child, then bindViews tells
 * the NativeAdView which sub-view shows each ad asset. setAd fills those registered views from a
 * NativeAd, hides any whose asset is absent, and finally hands the ad to the NativeAdView. setAd
 * relies on bindViews having run, with the nativeAdView field as the state they share.
 */
package com.tortetor.community;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import graphics.DrawableUtils;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class AdView extends FrameLayout {

    /**
     * Set by bindViews. While it is null, setAd returns without doing anything.
     */
    NativeAdView nativeAdView;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with no parent, so its root's XML layout params are dropped.
        // addView then gives it this FrameLayout's default params.
        View view = inflate(context, LayoutIds.nativeAdLayout, null);
        addView(view);
        bindViews(view);
    }

    /**
     * Binds relevant views to Native Ad view.
     *
     * @param view - NativeAdView inflated from the layout.
     */
    public void bindViews(View view) {
        // The layout's root must be a NativeAdView, or this cast throws from the constructor.
        nativeAdView = (NativeAdView) view;

        // Body
        nativeAdView.setBodyView(nativeAdView.findViewById(ViewIds.body));

        // Icon
        nativeAdView.setIconView(nativeAdView.findViewById(ViewIds.icon));

        // Advertiser
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(ViewIds.advertiser));

        // Star rating
        nativeAdView.setStarRatingView(nativeAdView.findViewById(ViewIds.starRating));

        // Store
        nativeAdView.setStoreView(nativeAdView.findViewById(ViewIds.store));

        // Price
        nativeAdView.setPriceView(nativeAdView.findViewById(ViewIds.price));

        // Call to action
        nativeAdView.setCallToActionView(nativeAdView.findViewById(ViewIds.callToAction));

        // Headline
        nativeAdView.setHeadlineView(nativeAdView.findViewById(ViewIds.headline));

        // MediaView is a ViewGroup, so a hierarchy listener can see the children the SDK adds to
        // show media. If the layout has no view with this id, mediaView is null and the listener
        // call below throws.
        ViewGroup mediaView = (MediaView) nativeAdView.findViewById(ViewIds.media);
        nativeAdView.setMediaView((MediaView) nativeAdView.findViewById(ViewIds.media));
        // This replaces any hierarchy listener already set on the MediaView.
        mediaView.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Let media images keep their aspect ratio
                ImageView imageView = null;
                // Only ImageView children are changed. Other children, such as a video player,
                // keep their own bounds handling.
                if (child instanceof ImageView) imageView = (ImageView) child;
                if (imageView != null) imageView.setAdjustViewBounds(true);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Empty on purpose.
            }
        });

    }

    /**
     * Assign ad object to Native Ad view
     *
     * @param nativeAd - Ad object to display.
     */
    public void setAd(NativeAd nativeAd) {
        // With no binding or no ad, the method returns early and the views keep whatever they
        // showed before.
        if (nativeAdView == null) return;
        if (nativeAd == null) return;

        // Body
        try {
            // Each asset has its own try block. A view missing from the layout or a null asset
            // gives a NullPointerException that skips only that asset while later ones still run.
            // A wrong view type gives a ClassCastException, which is not caught.
            TextView bodyView = (TextView) nativeAdView.getBodyView();
            // Hide the view if the ad has no body text
            if (nativeAd.getBody() == null) {
                bodyView.setVisibility(GONE);
            } else {
                bodyView.setVisibility(VISIBLE);
                bodyView.setText(nativeAd.getBody());
            }
        } catch (NullPointerException e) {

        }

        // Icon
        try {
            ImageView iconView = (ImageView) nativeAdView.getIconView();
            // Hide the view if the ad has no icon image
            if (nativeAd.getIcon() == null) {
                iconView.setVisibility(GONE);
            } else {
                iconView.setVisibility(VISIBLE);
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                // Clears any tint from the layout so the icon shows its own colours.
                iconView.setImageTintList(null);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (NullPointerException e) {

        }

        // Advertiser, falling back to the headline
        try {
            TextView advertiserView = (TextView) nativeAdView.getAdvertiserView();
            // When the ad has no advertiser, the headline fills this slot as well, so a headline
            // such as "X" can appear in both the advertiser view and the headline view.
            if (nativeAd.getAdvertiser() == null) {
                if (nativeAd.getHeadline() != null) {
                    advertiserView.setVisibility(VISIBLE);
                    advertiserView.setText(nativeAd.getHeadline());
                } else {
                    advertiserView.setVisibility(GONE);
                }
            } else {
                advertiserView.setVisibility(VISIBLE);
                advertiserView.setText(nativeAd.getAdvertiser());
            }
        } catch (NullPointerException e) {

        }

        // Star rating
        try {
            View starRatingView = nativeAdView.getStarRatingView();
            if (nativeAd.getStarRating() == null) {
                starRatingView.setVisibility(GONE);
            } else {
                starRatingView.setVisibility(VISIBLE);

                // The Double is unboxed here. Star n shows a filled image when rating >= n, and it
                // is visible only when rating >= n - 0.5. For example, 3.6 gives stars 1 to 3
                // filled, star 4 visible but empty, and star 5 hidden, while 4.0 gives four filled
                // stars and hides star 5.
                double starRating = nativeAd.getStarRating();

                ((ImageView) findViewById(ViewIds.star1)).setImageDrawable(DrawableUtils.getDrawable(getContext(), starRating >= 1 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                // The stars are looked up from this FrameLayout, not from the star rating view. If
                // any star id is missing, the NullPointerException skips the remaining stars.
                if (starRating < 0.5) {
                    findViewById(ViewIds.star1).setVisibility(GONE);
                } else {
                    findViewById(ViewIds.star1).setVisibility(VISIBLE);
                }

                ((ImageView) findViewById(ViewIds.star2)).setImageDrawable(DrawableUtils.getDrawable(getContext(), starRating >= 2 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRating < 1.5) {
                    findViewById(ViewIds.star2).setVisibility(GONE);
                } else {
                    findViewById(ViewIds.star2).setVisibility(VISIBLE);
                }

                ((ImageView) findViewById(ViewIds.star3)).setImageDrawable(DrawableUtils.getDrawable(getContext(), starRating >= 3 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRating < 2.5) {
                    findViewById(ViewIds.star3).setVisibility(GONE);
                } else {
                    findViewById(ViewIds.star3).setVisibility(VISIBLE);
                }

                ((ImageView) findViewById(ViewIds.star4)).setImageDrawable(DrawableUtils.getDrawable(getContext(), starRating >= 4 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRating < 3.5) {
                    findViewById(ViewIds.star4).setVisibility(GONE);
                } else {
                    findViewById(ViewIds.star4).setVisibility(VISIBLE);
                }

                ((ImageView) findViewById(ViewIds.star5)).setImageDrawable(DrawableUtils.getDrawable(getContext(), starRating >= 5 ? DrawableIds.starFilled : DrawableIds.starEmpty));
                if (starRating < 4.5) {
                    findViewById(ViewIds.star5).setVisibility(GONE);
                } else {
                    findViewById(ViewIds.star5).setVisibility(VISIBLE);
                }
            }
        } catch (NullPointerException e) {

        }

        // Store
        try {
            TextView storeView = (TextView) nativeAdView.getStoreView();
            if (nativeAd.getStore() == null) {
                storeView.setVisibility(GONE);
            } else {
                storeView.setVisibility(VISIBLE);
                storeView.setText(nativeAd.getStore());
            }
        } catch (NullPointerException e) {

        }

        // Price
        try {
            TextView priceView = (TextView) nativeAdView.getPriceView();
            if (nativeAd.getPrice() == null) {
                priceView.setVisibility(GONE);
            } else {
                priceView.setVisibility(VISIBLE);
                priceView.setText(nativeAd.getPrice());
            }
        } catch (NullPointerException e) {

        }

        // Call to action
        try {
            // The call-to-action view must be a Button, not just a TextView.
            Button callToActionView = (Button) nativeAdView.getCallToActionView();
            if (nativeAd.getCallToAction() == null) {
                callToActionView.setVisibility(GONE);
            } else {
                callToActionView.setVisibility(VISIBLE);
                callToActionView.setText(nativeAd.getCallToAction());
            }
        } catch (NullPointerException e) {

        }

        // Headline
        try {
            View headlineView = nativeAdView.getHeadlineView();
            if (nativeAd.getHeadline() == null) {
                headlineView.setVisibility(GONE);
            } else {
                headlineView.setVisibility(VISIBLE);
                // The registered headline view is a container, and its text goes into a child
                // found by the headlineText id.
                TextView headlineTextView = headlineView.findViewById(ViewIds.headlineText);
                headlineTextView.setText(nativeAd.getHeadline());
            }
        } catch (NullPointerException e) {

        }

        // This runs last, after every registered view has been filled, and it attaches the ad to
        // the NativeAdView so the SDK can track clicks and impressions on the views bound earlier.
        nativeAdView.setNativeAd(nativeAd);
    }

}
