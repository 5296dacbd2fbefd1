package brivovo.ghosttubesls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.tortetor.utils.TorteTor;

public class VideoViewSurfaceView extends SurfaceView {

    public VideoViewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int videoWidth = 0;
    public int videoHeight = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fit the video's aspect ratio inside the current view size
        int width = getWidth();
        int height = getHeight();
        TorteTor.log("GT", "Video wxh " + videoWidth + "x" + videoHeight);
        // A videoWidth of 0 makes the float ratio Infinity or NaN before the cast, so the video
        // size should be set before layout.
        int videoHeightNewWidth = (int) (width * ((float) videoHeight / videoWidth));
        if (videoHeightNewWidth > height) { // We can't go bigger than the view.
            int newWidth = (int) (height * ((float) videoWidth / videoHeight));
            videoHeightNewWidth = height;
            width = newWidth;
            TorteTor.log("GT", "new height > view height");
        }
// MUST CALL THIS
        setMeasuredDimension(width, videoHeightNewWidth);
        TorteTor.log("TorteTor", "VideoSurfaceView: width x height = " + width + " x " + videoHeightNewWidth);
    }
}
