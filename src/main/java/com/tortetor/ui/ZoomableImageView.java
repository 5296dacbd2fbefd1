package com.tortetor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with matrix-based pinch zoom and drag, plus horizontal swipe paging. A short
 * horizontal swipe slides the view off screen and asks the SwipeHandler to load the next or
 * previous page.
 */
public class ZoomableImageView extends AppCompatImageView {

    private final PointF lastTouch = new PointF();
    private final PointF downTouch = new PointF();
    public int pageIndex = 0;
    public int pageCount = 0;
    SwipeHandler swipeHandler = null;
    private final Matrix matrix = new Matrix();
    private final float minScale = 0.5f;
    private ScaleGestureDetector scaleDetector;
    private float scale = 1.f;
    /**
     * Scratch buffer for Matrix.getValues, allocated once in init so touch handling does not
     * allocate it per event.
     */
    private float[] matrixValues;
    // Used to calculate max allowed offset when translating
    private float overflowX;
    /**
     * Computed in onScale and reset whenever the image is fitted to the view, so drag clamping
     * matches the current zoom.
     */
    private float overflowY;
    private float baseImageHeight;
    private float baseImageWidth;
    /**
     * 0 = no finger down, 1 = single-finger drag, 2 = multi-touch or pinch in progress.
     */
    private int touchMode = 0;
    boolean movedForward = false;
    long downTime = 0;


    public ZoomableImageView(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns 0 when no drawable is set; callers then divide by zero and get an infinite or NaN
     * fit scale.
     */
    private int getBmHeight() {
        Drawable d = getDrawable();
        if (d != null) {
            return d.getIntrinsicHeight();
        }
        return 0;
    }

    private int getBmWidth() {
        Drawable d = getDrawable();
        if (d != null) {
            return d.getIntrinsicWidth();
        }
        return 0;
    }

    /**
     * ScaleType.MATRIX is required for setImageMatrix to take effect; otherwise the view applies
     * its own scaling and ignores the matrix.
     */
    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * The fit is reset before the page changes, so the new page starts unzoomed. Does nothing on
     * the last page, and with pageCount 0 it does nothing at all.
     */
    private void showNextPage() {
        if (pageIndex >= pageCount - 1) return;

        fitToView();
        pageIndex++;
        movedForward = true;

        // Slides the view 50 px past its own width to the left, then jumps it the same distance
        // past the right edge. setImageBitmapAndPresent can then slide the new page back in from
        // the right.
        animate().translationXBy(-(getWidth() + 50)).setDuration(150)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate().translationXBy((getWidth() + 50) * 2).setDuration(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // swipeHandler is never null-checked here, so it must be
                                        // set before any swipe can finish.
                                        swipeHandler.onSwipe(1);
                                    }
                                });
                    }
                });
    }

    /**
     * Mirror of showNextPage. Here the index is decremented before fitting, which is harmless
     * because fitToView does not read pageIndex.
     */
    private void showPreviousPage() {
        if (pageIndex <= 0) return;

        pageIndex--;
        fitToView();
        movedForward = false;

        animate().translationXBy((getWidth() + 50)).setDuration(150)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Jumps to the far left, so the new page slides in from the left.
                        animate().translationXBy(-(getWidth() + 50) * 2).setDuration(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        swipeHandler.onSwipe(-1);
                                    }
                                });
                    }
                });

    }


    /**
     * Each measure pass refits the image and resets the zoom to 1, so any re-layout drops the
     * user's zoom and pan.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int bmHeight = getBmHeight();
        int bmWidth = getBmWidth();


        float viewWidth = (float) getMeasuredWidth();
        float viewHeight = (float) getMeasuredHeight();

        //Fit to screen.
        float scale;
        // In landscape the image is fitted by height, otherwise by width. The other axis can
        // therefore overflow the view.
        if (viewWidth > viewHeight) {
            //landscape
            scale = viewHeight / bmHeight;
        } else {
            //portrait
            scale = viewWidth / bmWidth;
        }

        matrix.setScale(scale, scale);
        // Reset the zoom level
        this.scale = 1.f;

        // Center the image
        float redundantYSpace = (viewHeight - (scale * bmHeight));
        float redundantXSpace = (viewWidth - (scale * bmWidth));

        baseImageWidth = scale * bmWidth;
        baseImageHeight = scale * bmHeight;
        overflowX = baseImageWidth - viewWidth;
        overflowY = baseImageHeight - viewHeight;

        // Halving the leftover space centres the image. Example: view 1080 wide, image 900 wide
        // after scaling, so it is shifted 90 px right.
        redundantXSpace /= (float) 2;
        redundantYSpace /= (float) 2;

        matrix.postTranslate(redundantXSpace, redundantYSpace);

        setImageMatrix(matrix);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so its onScaleBegin can set touchMode to 2
        // before the switch runs.
        scaleDetector.onTouchEvent(event);

        // Values of current matrix
        matrix.getValues(matrixValues);
        float currentTransX = matrixValues[Matrix.MTRANS_X];
        float currentTransY = matrixValues[Matrix.MTRANS_Y];

        // Value of current point of the touch event
        PointF currentTouch = new PointF(event.getX(), event.getY());

        // getAction, not getActionMasked, is used here. POINTER_DOWN and POINTER_UP match only
        // when the pointer index bits are zero.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                downTouch.set(lastTouch);
                downTime = System.currentTimeMillis();
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastTouch.set(event.getX(), event.getY());
                downTouch.set(lastTouch);
                touchMode = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag with two fingers, or with one finger while zoomed above the minimum scale
                if (touchMode == 2 || (touchMode == 1 && scale > minScale)) {

                    // Distance moved since the last touch event
                    float transX = currentTouch.x - lastTouch.x;
                    float transY = currentTouch.y - lastTouch.y;

                    // Scaled width and height of the image
                    float scaledImageWidth = Math.round(baseImageWidth * scale);
                    float scaledImageHeight = Math.round(baseImageHeight * scale);

                    boolean translateX = false;
                    boolean translateY = false;

                    // If the image overflows the view in either direction
                    if (scaledImageWidth >= getWidth() || scaledImageHeight >= getHeight()) {
                        if (scaledImageWidth >= getWidth()) {
                            translateX = true;
                        } else {
                            // If not, then center image horizontally
                            transX = 0;
                        }
                        if (scaledImageHeight >= getHeight()) {
                            translateY = true;
                        } else {
                            // if not, then center image vertically
                            transY = 0;
                        }
                    } else {
                        transX = 0;
                        transY = 0;
                    }

                    // If ready to translate accross Y
                    if (translateY) {
                        // If image would move past the top, allow it to translate just enough to line up with the edge
                        // of screen
                        if (currentTransY + transY > 0) {
                            transY = -currentTransY;
                        }
                        // If image would move past the bottom, allow it to translate just enough to line up with
                        // the edge of screen
                        else if (currentTransY + transY < -overflowY) {
                            // The lowest allowed translation is -overflowY, which puts the image's
                            // bottom edge on the view's bottom edge.
                            transY = -(currentTransY + overflowY);
                        }
                    }

                    // If ready to translate accross X
                    if (translateX) {
                        // If image on left and will translate past it, translate just past enough to line up with
                        // screen's edge
                        if (currentTransX + transX > 0) {
                            transX = -currentTransX;
                        }
                        // else if image is on right and will translate past it, translate just past enough to
                        // line up with edge of screen
                        else if (currentTransX + transX < -overflowX) {
                            transX = -(currentTransX + overflowX);
                        }
                    }

                    // Apply the translation to the current matrix
                    matrix.postTranslate(transX, transY);
                    lastTouch.set(currentTouch.x, currentTouch.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.v("ZoomableImage", "ActionUp");

                touchMode = 0;

                // Each distance is measured from ACTION_DOWN, not from the last move, so a drag
                // that returns near its start still counts as a click.
                int xDiff = (int) Math.abs(currentTouch.x - downTouch.x);
                int yDiff = (int) Math.abs(currentTouch.y - downTouch.y);
                // A move under 3 px on both axes is a click. A swipe must take under 300 ms, move
                // more than 100 px horizontally and less than 200 px vertically.
                if (xDiff < 3 && yDiff < 3) {
                    Log.v("ZoomableImage", "Is a click!");
                    performClick();
                } else if (System.currentTimeMillis() - downTime < 300 && yDiff < 200 && xDiff > 100) {
                    // A leftward movement (x decreased) moves to the next page.
                    if (currentTouch.x - downTouch.x <= 0) {
                        Log.v("ZoomableImage", "Swipe left");
                        showNextPage();
                    } else {
                        Log.v("ZoomableImage", "Swipe right");
                        showPreviousPage();
                    }
                } else {
                    Log.v("ZoomableImage", "Not a swipe");
                    Log.v("ZoomableImage", "yDiff: " + Math.abs(yDiff));
                    Log.v("ZoomableImage", "xDiff: " + Math.abs(xDiff));
                    Log.v("ZoomableImage", "time: " + (System.currentTimeMillis() - downTime));
                }
            // ACTION_UP falls through to here on purpose; both cases only reset touchMode.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
        }

        setImageMatrix(matrix);
        invalidate();
        return true; // indicate event was handled
    }

    /**
     * The view is off screen after a page change. Sliding another width plus 50 px in the same
     * direction brings it back to its resting place.
     */
    public void setImageBitmapAndPresent(Bitmap bitmap) {
        this.setImageBitmap(bitmap);
        if (movedForward) {
            animate().translationXBy(-(getWidth() + 50)).setDuration(150)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }
                    });
        } else {
            animate().translationXBy((getWidth() + 50)).setDuration(150)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }
                    });
        }

    }

    public void setSwipeHandler(SwipeHandler swipeHandler) {
        this.swipeHandler = swipeHandler;
    }


    /**
     * Same fit and centring as onMeasure, but uses the last measured size and does not re-measure.
     */
    public void fitToView() {
        int bmHeight = getBmHeight();
        int bmWidth = getBmWidth();


        float viewWidth = (float) getMeasuredWidth();
        float viewHeight = (float) getMeasuredHeight();

        //Fit to screen.
        float scale;
        if (viewWidth > viewHeight) {
            //landscape
            scale = viewHeight / bmHeight;
        } else {
            //portrait
            scale = viewWidth / bmWidth;
        }

        matrix.setScale(scale, scale);
        // Reset the zoom level
        this.scale = 1.f;

        // Center the image
        float redundantYSpace = (viewHeight - (scale * bmHeight));
        float redundantXSpace = (viewWidth - (scale * bmWidth));

        baseImageWidth = scale * bmWidth;
        baseImageHeight = scale * bmHeight;
        overflowX = baseImageWidth - viewWidth;
        overflowY = baseImageHeight - viewHeight;

        redundantXSpace /= (float) 2;
        redundantYSpace /= (float) 2;

        matrix.postTranslate(redundantXSpace, redundantYSpace);

        setImageMatrix(matrix);
    }

    /**
     * Handles scaling for the combinations of the scaled image being smaller or larger than the view.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Get the scale factor from event
            float scaleFactor = detector.getScaleFactor();
            float newScale = scale * scaleFactor;

            // Zoom is kept strictly between 0.5 and 4. A gesture step that would leave that range
            // is ignored entirely rather than clamped.
            if (newScale < 4.0f && newScale > 0.5f) {
                scale = newScale;
                // Used to calculate max offset that the image can be translated
                float viewWidth = (float) getWidth();
                float viewHeight = (float) getHeight();
                // Negative when the scaled image is smaller than the view; drag clamping then uses
                // that negative bound.
                overflowX = (baseImageWidth * scale) - viewWidth;
                overflowY = (baseImageHeight * scale) - viewHeight;

                float scaledImageWidth = (float) (baseImageWidth) * scale;
                float scaledImageHeight = (float) (baseImageHeight) * scale;

            /*
             * Scale image at the center when it fits within the view in either dimension
             */
                if (scaledImageWidth <= viewWidth || scaledImageHeight <= viewHeight) {
                    matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                }
                /*
                 * Scale image at the focus when it is larger than the view in both dimensions
                 */
                else {
                    matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }
            return true;
        }
    }

    /**
     * Receives 1 after a forward page change and -1 after a backward one, once the exit animation
     * ends.
     */
    public interface SwipeHandler {
        void onSwipe(int direction);
    }
}
