/*
 * Renders camera frames on the GL thread, applies the selected colour filter and can record them
 * through a Recorder. onSurfaceCreated builds two RenderPass objects and a SurfaceTexture on a new
 * external texture, then hands that texture to frameHandler so the camera can fill it. Each
 * onDrawFrame first moves the recording state machine, then updates the texture and applies any
 * pending filter change. While holding frameLock it reads pixels back into MainActivity's buffer
 * on request, draws the filtered frame and the overlays, and finally passes the texture to the
 * Recorder. Setters called from other threads only store values, and the next draw applies them.
 */
package brivovo.ghosttubesls;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import ie.Effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import n3.Color2;
import n3.FilterProgram;
import n3.Grid;
import n3.Overlay;
import n3.RenderPass;
import n3.Shape;

class PreviewRenderer implements GLSurfaceView.Renderer {

    /**
     * Encoder frame size sent in SessionConfig when a recording starts; it is replaced by
     * applyVideoSize or configureEncoder.
     */
    public int previewWidth;
    public int previewHeight;

    private int format;
    private int rotation;
    private int orientation;
    private int quality;
    private final Context context;
    private Recorder controller;
    private final MainActivity.CameraHandler frameHandler;
    private SurfaceTexture cameraTexture;
    private RenderPass filterPipeline;
    private RenderPass readbackPipeline;
    private int textureId;
    /**
     * Recording state: 0 idle, 1 recording, 2 resumed after a surface rebuild. It starts at -1 and
     * onSurfaceCreated sets it to 0 or 2; onDrawFrame throws on any other value.
     */
    private int status;
    private String name;
    FilterProgram.FilterType filterType;
    private boolean recording;
    /**
     * When true, the next draw pushes surfaceWidth and surfaceHeight into both programs and clears
     * the flag.
     */
    private boolean viewportDirty;
    /**
     * Both sizes stay at -1 until setPreviewSize runs, and draws return early while either is not
     * positive.
     */
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Reused on every draw, first as the camera texture transform and then as the overlay
     * projection.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * appliedFilterMode is the mode in effect, filterMode the requested one; onDrawFrame calls
     * applyFilter whenever they differ.
     */
    public int appliedFilterMode;
    public int filterMode;

    private final Effect[] effects = new Effect[]{};
    public boolean hasNewFrame = false;
    /**
     * Set from other threads by refresh(); the draw that reads pixels back clears it.
     */
    final AtomicBoolean captureRequested = new AtomicBoolean(false);
    public boolean layoutLocked = false;
    List overlays = null;
    boolean drawingEnabled = true;
    boolean flipped = false;
    /**
     * Passed to the recorder with each filter change; the program's params are set only when it is
     * non-null.
     */
    final float[] filterParams=null;
    // matrices
    final float zero = 0.f;
    private final float[] projectionMatrix = new float[16];
    // sizes
    int viewWidth = 0;
    int viewHeight = 0;
    boolean frameSeen=false;
    // colors
    final Color2 markerColor = new Color2(0, 1, 0, 0.5f);
    final Color2 lineColor = new Color2(1, 1, 1, 0.5f);
    final Color2 fillColor = new Color2(0, 0, 0, 0.5f);
    // shapes
    Shape overlayShape;
    Grid gridShape;
    Overlay borderShape;
    /**
     * Forces the overlay shapes to be rebuilt on the next draw.
     */
    Boolean needsRebuild=false;
    int frameCounter=0;
    final int anchor=0;
    /**
     * Reassigned from the view size on every draw, before any pixel read-back.
     */
    int captureWidth=viewWidth;
    int captureHeight=viewHeight;
    /**
     * The last surface size is cached so inverseScale is recomputed only when the size changes.
     */
    float letterboxOffset=0;
    float lastWidth=0,lastHeight=0,inverseScale=0;
    /**
     * Held from after the texture update until the overlays are drawn, so whoever shares it is
     * excluded from that span.
     */
    final Semaphore frameLock;
    // State set by MainActivity
    public int filter;
    public int initialFilter;
    public int videoWidth;
    public int videoHeight;
    public boolean flashOn;
    public boolean previewConfigured;
    public boolean slsLimitReached;
    // Set when a read-back frame has been consumed (or dropped): the next frame is read back again.
    final AtomicBoolean frameConsumed = captureRequested;

    /**
     * Texture id, status and surface sizes start at -1, so no frame is drawn before
     * onSurfaceCreated and setPreviewSize have both run.
     */
    PreviewRenderer(MainActivity.CameraHandler frameHandler, Recorder controller, String name, int format, int quality, Context context, Semaphore lock) {
        super();
        this.frameLock = lock;
        this.previewWidth = 1280;
        this.previewHeight = 780;
        this.format = format;
        this.orientation = 90;
        this.quality = quality;
        this.context = context;
        this.frameHandler = frameHandler;
        this.controller = controller;
        this.name = name;
        this.textureId = -1;
        this.status = -1;
        this.recording = false;
        this.viewportDirty = false;
        this.surfaceHeight = -1;
        this.surfaceWidth = -1;
        this.appliedFilterMode=0;
        this.filterMode=0;
    }

    /**
     * Each rotation helper post-multiplies a z rotation and then a translation, so texture
     * coordinates are shifted first and then rotated back into the unit square.
     */
    private void applyRotation0(float[] M) {
        Matrix.rotateM(M, 0, 0, 0, 0, 1f);
        Matrix.translateM(M, 0, 0, 0, 0);
    }

    /**
     * A point (x,y) becomes (x,y-1) and then, rotated 90 degrees, (1-y,x). For example (0,0) maps
     * to (1,0).
     */
    private void applyRotation90(float[] M) {
        Matrix.rotateM(M, 0, 90, 0, 0, 1f);
        Matrix.translateM(M, 0, 0, -1.f, 0);
    }

    /**
     * Maps (x,y) to (x-1,y-1) and then to (1-x,1-y).
     */
    private void applyRotation180(float[] M) {
        Matrix.rotateM(M, 0, 180, 0, 0, 1f);
        Matrix.translateM(M, 0, -1.f, -1.f, 0);
    }

    /**
     * Maps (x,y) to (x-1,y) and then to (y,1-x).
     */
    private void applyRotation270(float[] M) {
        Matrix.rotateM(M, 0, 270, 0, 0, 1f);
        Matrix.translateM(M, 0, -1.f, 0, 0);
    }

    /**
     * Runs on the GL thread. Mode 0 to 5 is mapped to a filter type, and the program is swapped
     * only if that type differs from the current one. After a swap the flip is reapplied, the
     * viewport is marked dirty so the new program gets the texture size, and the recorder switches
     * filter too. appliedFilterMode is updated even if the swap throws, so a failing change is not
     * retried every frame.
     */
    private void applyFilter() {
        switch (filterMode) {
            case 0:
                filterType = FilterProgram.FilterType.TEXTURE_EXT;
                break;
            case 1:
                filterType = FilterProgram.FilterType.TEXTURE_EXT_GREEN;
                break;
            case 2:
                filterType = FilterProgram.FilterType.TEXTURE_EXT_PURPLE;
                break;
            case 3:
                filterType = FilterProgram.FilterType.TEXTURE_EXT_DEPTH;
                break;
            case 4:
                filterType = FilterProgram.FilterType.TEXTURE_EXT_HEAT;
                break;
            case 5:
                filterType = FilterProgram.FilterType.TEXTURE_EXT_INVERT;
                break;
            default:
                throw new RuntimeException("Unknown filter mode " + filterMode);
        }
        if (filterType != filterPipeline.getProgram().getFilterType()) {
            try {
                filterPipeline.changeProgram(new FilterProgram(filterType));
                filterPipeline.setFlipped(flipped);
                viewportDirty = true;
                if (filterParams != null) filterPipeline.getProgram().setParams(filterParams, 0);
                controller.changeFilter(filterType, filterParams, filterMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        appliedFilterMode = filterMode;
    }

    /**
     * Only records the request, which the next onDrawFrame applies on the GL thread.
     */
    public void setFilter(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * The encoder size follows the video size chosen by MainActivity.
     */
    void applyVideoSize() {
        previewWidth = videoWidth;
        previewHeight = videoHeight;
    }

    void setFlash(boolean flashOn) {
        this.flashOn = flashOn;
    }

    void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Requests a pixel readback the next time a frame is drawn.
     */
    void refresh() {
        captureRequested.set(true);
    }

    /**
     * Releases the camera texture and the render passes of this renderer.
     */
    void release() {
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (filterPipeline != null) {
            filterPipeline.release(false);
            filterPipeline = null;
            readbackPipeline = null;
        }
        surfaceHeight = -1;
        surfaceWidth = -1;
    }

    public void requestRebuild() {
        needsRebuild=true;
    }

    void setPreviewSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.viewportDirty = true;
    }

    /**
     * The same list is drawn by this renderer and passed to the recorder, so controller must be
     * non-null here.
     */
    void setDetections(List overlays) {
        this.overlays=overlays;
        this.controller.setOverlays(overlays);
    }

    void setRecorder(Recorder controller) {
        this.controller = controller;
    }

    void setTracking(boolean trackingEnabled) {
        controller.setTrackingEnabled(trackingEnabled);
    }

    /**
     * The value is kept so applyFilter and onSurfaceCreated can apply it to any new program.
     */
    void setFlipped(boolean flipped) {
        if (filterPipeline != null) filterPipeline.setFlipped(flipped);
        this.flipped=flipped;
    }

    /**
     * Only skips drawing the filtered camera frame; read-back and overlays still run.
     */
    void setCameraMode(boolean enabled) {
        this.drawingEnabled = enabled;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // While recording, status 0 starts a session and status 2 rebinds the recorder to the new
        // EGL context; both move status to 1.
        if (recording) {
            switch (this.status) {
                case 0:
                    // first frame of a new recording
                    this.controller.startRecording(new Recorder.SessionConfig(this.name, this.previewWidth, this.previewHeight, this.format, this.orientation, this.rotation, this.quality, this.appliedFilterMode, EGL14.eglGetCurrentContext()));
                    status = 1;
                    break;

                case 1:
                    // mid-recording
                    break;

                case 2:
                    // first frame of a resumed recording
                    this.controller.updateSharedContext(EGL14.eglGetCurrentContext());
                    status = 1;
                    break;

                default:
                    throw new RuntimeException("unknown status " + status);
            }
        } else {
            // frameSeen latches to true once hasNewFrame has been seen while not recording.
            if(!frameSeen)
            {
                if (hasNewFrame)
                {
                    frameSeen=true;
                }
            }
            switch (status) {
                case 0:
                    // not recording
                    break;

                // Leaving the recording state from 1 or 2 stops the recorder once and returns
                // status to 0.
                case 1:
                case 2:
                    // end any recording (if one exists)
                    if (this.controller != null) this.controller.stopRecording();
                    status = 0;
                    break;

                default:
                    throw new RuntimeException("unknown status " + status);
            }
        }
        // These early returns come before the semaphore is acquired, so skipped frames hold no
        // permit.
        if (cameraTexture == null) return;
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return;

        // The overlay shapes are created on the GL thread, on first use or after requestRebuild.
        if(overlayShape==null||gridShape==null||borderShape==null||needsRebuild)
        {
            overlayShape = new Shape(0, 0, anchor, Color2.DEFAULT,-1);
            gridShape = new Grid(false, 1f);
            borderShape = new Overlay(0,0,20,20,1,1,1,1,0,100,100);
            needsRebuild=false;
        }
        // The filter is applied before the viewport check so a newly built program gets its
        // texture size in the same frame.
        if (appliedFilterMode != filterMode) applyFilter();
        if (viewportDirty) {
            filterPipeline.getProgram().setTextureSize( surfaceWidth, surfaceHeight );
            readbackPipeline.getProgram().setTextureSize( surfaceWidth, surfaceHeight );
            viewportDirty = false;
        }
        // If the texture update throws, the frame is dropped before the lock is taken.
        try {
            cameraTexture.updateTexImage();
        } catch (Exception e) {
            return;
        }
        // Blocks until a permit is free; if the wait is interrupted the frame is dropped without
        // drawing.
        try {
            frameLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        cameraTexture.getTransformMatrix(transformMatrix);
        // Only rotations 0, 90, 180 and 270 change the matrix; any other value leaves the camera
        // transform as it is.
        if (this.rotation == 270) {
            applyRotation270(transformMatrix);
        } else if (this.rotation == 90) {
            applyRotation90(transformMatrix);
        } else if (this.rotation == 0) {
            applyRotation0(transformMatrix);
        } else if (this.rotation == 180) {
            applyRotation180(transformMatrix);
        }

        captureWidth=viewWidth;
        captureHeight=viewHeight;

        // read back the pixels when a capture was requested
        frameCounter++;
                // The read-back pass draws unfiltered into the current framebuffer, its pixels are
                // read, and the filtered pass then draws over them. The buffer is reallocated only
                // when its size changes: a 1080 by 1920 view needs 1080*1920*4 = 8,294,400 bytes.
                // Otherwise it is rewound and reused.
                if (captureRequested.get()&&frameCounter>=0) {
                    readbackPipeline.drawFrame(textureId, transformMatrix);
                    frameCounter=0;
                    if(((MainActivity)context).pixelBuffer == null
                            || ((MainActivity)context).pixelBuffer.capacity() != captureWidth * captureHeight * 4) {
                        ((MainActivity)context).pixelBuffer = ByteBuffer.allocateDirect(captureWidth * captureHeight * 4);
                        ((MainActivity)context).pixelBuffer.order(ByteOrder.nativeOrder());
                    } else {
                        ((MainActivity)context).pixelBuffer.rewind();
                    }

                    GLES20.glReadPixels(0, 0, captureWidth, captureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ((MainActivity)context).pixelBuffer);
                    ((MainActivity)context).onFrameSize(captureWidth, captureHeight);
                    captureRequested.set(false);
                }

        // draw
        if (drawingEnabled) filterPipeline.drawFrame(textureId, transformMatrix);

        // overlay colors for the applied filter
        switch (appliedFilterMode)
        {
            case 1:
                lineColor.set(1,1,1,0.5f);
                fillColor.set(0,0,0,0.f);
                markerColor.set(1,0,1,0.5f);
                break;
            case 2:
                markerColor.set(0,1,0,0.5f);
                lineColor.set(1,1,1,0.5f);
                fillColor.set(0,0,0,0.f);
                break;
            case 3:
                markerColor.set(0,1,0,0.5f);
                lineColor.set(1,1,1,0.5f);
                fillColor.set(0,0,0,0.f);
                break;
            case 5:
                markerColor.set(0,1,0,0.5f);
                lineColor.set(1,1,1,0.5f);
                fillColor.set(0,0,0,0.f);
                break;
            case 4:
                markerColor.set(0,1,0,0.5f);
                lineColor.set(1,1,1,0.5f);
                fillColor.set(1,1,1,0.f);
                break;
            default:
                markerColor.set(0,1,0,0.5f);
                lineColor.set(1,1,1,0.5f);
                fillColor.set(0,0,0,0.f);
                break;
        }


        // The matrix is reset here, after the camera draws, so it can serve as the overlay
        // projection.
        Matrix.setIdentityM(transformMatrix,0);
        // Portrait orientations swap the surface sides so the overlays are letterboxed across x.
        // For a 1080 by 1920 surface, lastHeight is 1080 and lastWidth is 1920, so the offset is
        // (1080-1920)*0.5/1080*2, about -0.778. The x range then runs 1.778 to -1.778, and y runs
        // 1 to -1, with both axes mirrored. While layoutLocked is set, no overlays are drawn.
        if(!layoutLocked&&(orientation!=0&&orientation!=180))
        {
            if(lastWidth!=surfaceHeight||lastHeight!=surfaceWidth) {
                lastHeight=surfaceWidth;
                lastWidth=surfaceHeight;
                inverseScale=1f/lastHeight;
            }
            letterboxOffset=(lastHeight-lastWidth)*0.5f*inverseScale*2;
            Matrix.orthoM(transformMatrix,0,1-letterboxOffset,-1+letterboxOffset,1,-1,0,1);
            if(effects.length>0)
                Recorder.drawEffects(transformMatrix,effects,gridShape,borderShape,viewHeight,viewHeight,markerColor,lineColor);
            if(overlays!=null)
                Recorder.drawOverlays(transformMatrix,overlays,gridShape,borderShape,viewHeight,viewHeight,markerColor,lineColor);
        }
        else if(!layoutLocked)
        {
            if(lastWidth!=surfaceWidth||lastHeight!=surfaceHeight) {
                lastHeight=surfaceHeight;
                lastWidth=surfaceWidth;
                inverseScale=1f/lastWidth;
            }
            letterboxOffset=(lastWidth-lastHeight)*0.5f*inverseScale*2;
            Matrix.orthoM(transformMatrix,0,1,-1,1-letterboxOffset,-1+letterboxOffset,0,1);
            if(effects.length>0)
                Recorder.drawEffects(transformMatrix,effects,gridShape,borderShape,viewWidth,viewWidth,markerColor,lineColor);
            if(overlays!=null)
                Recorder.drawOverlays(transformMatrix,overlays,gridShape,borderShape,viewWidth,viewWidth,markerColor,lineColor);
        }

        // The lock is released before the recorder is handed the frame, so encoding runs outside
        // it.
        frameLock.release();
        if (this.controller != null) {
            this.controller.setTextureId(textureId);
            this.controller.frameAvailable(cameraTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(projectionMatrix, 0,0f,width,0f,height,-1f,1f);
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * If the recorder is still recording, status 2 makes the first draw rebind it to this new
     * context. Message 0 carries the new SurfaceTexture to the camera handler.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        recording = this.controller.isRecording();
        status = recording ? 2 : 0;
        FilterProgram prog = new FilterProgram(FilterProgram.FilterType.TEXTURE_EXT);
        filterPipeline = new RenderPass(prog);
        filterPipeline.setFlipped(flipped);
        readbackPipeline = new RenderPass(new FilterProgram(FilterProgram.FilterType.TEXTURE_EXT));
        textureId = filterPipeline.createTextureObject();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        cameraTexture = new SurfaceTexture(textureId);
        frameHandler.sendMessage(frameHandler.obtainMessage(0, cameraTexture));
        // re-apply the last applied filter on the new surface
        int fMode=filterMode=appliedFilterMode;
        appliedFilterMode = 0;
        setFilter(fMode);
    }


    /**
     * Used as the session name when the next recording starts.
     */
    void setOutputPath(String name) {
        this.name = name;
    }

    /**
     * jpgOrientation sets orientation, which picks the overlay layout branch, and videoRotation
     * sets rotation, which picks the texture rotation. Both are also sent in SessionConfig.
     */
    void configureEncoder(int width, int height, int videoFormat, int jpgOrientation, int videoRotation, int videoQuality) {
        previewWidth = width;
        previewHeight = height;
        format = videoFormat;
        rotation = videoRotation;
        orientation = jpgOrientation;
        quality = videoQuality;
    }
}
