package com.tortetor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface is sized to fit the video's aspect ratio inside the size its parent offers.
 */
public class VideoViewSurfaceView extends SurfaceView {

    public int videoWidth = 0, videoHeight = 0;

    public VideoViewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int scaledHeight, scaledWidth;
        // The size the parent offers; the video is fitted inside it.
        scaledWidth = MeasureSpec.getSize(widthMeasureSpec);
        scaledHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 1920x1080 video in a 1000x900 view gives 562, which fits, so the result is
        // 1000x562. Until the video size is known (videoWidth 0), the whole size is kept.
        int boundedHeight = videoWidth == 0 ? scaledHeight : (int) ((float) videoHeight / (float) videoWidth * (float) scaledWidth);
        if (boundedHeight > scaledHeight) {
            scaledWidth = (int) ((float) videoWidth / (float) videoHeight * (float) scaledHeight);
        } else {
            scaledHeight = boundedHeight;
        }

        setMeasuredDimension(scaledWidth, scaledHeight);
    }
}
