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
        // Fit the video's aspect ratio inside the size the parent offers
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        TorteTor.log("GT", "Video wxh " + videoWidth + "x" + videoHeight);
        // Until the video size is known (videoWidth 0), the view takes the whole size offered.
        int videoHeightNewWidth = videoWidth == 0 ? height : (int) (width * ((float) videoHeight / videoWidth));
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
