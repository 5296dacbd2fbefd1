/*
 * Records the filtered camera picture, the detection overlays and the microphone to an MP4 file,
 * using one encoder thread per recording. startRecording starts this Runnable, waits on readyLock
 * until run has created the EncoderHandler, and then posts MSG_START. The GL thread posts frames,
 * texture ids, context changes and filter swaps as messages, and the handler processes them in
 * order on the encoder thread. The audio thread calls writeAudio, which encodes and muxes under
 * audioLock and muxerLock. The muxer starts only once both tracks are known and writes nothing
 * before the first video key frame. stopRecording posts MSG_STOP and then MSG_QUIT, so the file is
 * finished before the looper ends and run clears the handler.
 */
package brivovo.ghosttubesls;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;

import ie.Effect;
import inference.Detection;
import inference.KeyPoint;
import n3.Color2;
import n3.FilterProgram;
import n3.Grid;
import n3.Overlay;
import n3.RenderPass;

/**
 * Records the filtered camera picture, the detection overlays and the microphone to an MP4 file:
 * H.264 video from an encoder input surface drawn on its own thread (sharing the preview's EGL
 * context), AAC audio from writeAudio, both muxed with MediaMuxer.
 */
class Recorder implements Runnable {
    private static final String TAG = "Recorder";

    /** What one recording needs; built by PreviewRenderer on its first recording frame. */
    static class SessionConfig {
        final String path;
        final int width;
        final int height;
        final int bitrate;
        /**
         * 90 or 270 makes handleStart encode a portrait frame, with the long side as the height.
         */
        final int orientation;
        /**
         * Degrees (0, 90, 180 or 270) applied to each frame's texture matrix by applyRotation.
         */
        final int rotation;
        final int displayRotation;
        /**
         * Ordinal of the starting FilterType, also used to pick the overlay colours.
         */
        final int filterMode;
        /**
         * The preview's context. Creating the encoder context in its share group makes the camera
         * texture id usable on the encoder thread.
         */
        final EGLContext sharedContext;

        SessionConfig(String path, int width, int height, int bitrate, int orientation, int rotation, int displayRotation, int filterMode, EGLContext sharedContext) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.orientation = orientation;
            this.rotation = rotation;
            this.displayRotation = displayRotation;
            this.filterMode = filterMode;
            this.sharedContext = sharedContext;
        }
    }

    /**
     * Message codes for EncoderHandler; messages are handled in the order they are sent.
     */
    private static final int MSG_START = 0;
    private static final int MSG_STOP = 1;
    private static final int MSG_FRAME = 2;
    private static final int MSG_TEXTURE = 3;
    private static final int MSG_CONTEXT = 4;
    private static final int MSG_FILTER = 5;
    private static final int MSG_QUIT = 6;

    /**
     * Only a hint for the encoder: the real timing comes from each frame's presentation time.
     */
    private static final int FRAME_RATE = 30;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Wait for a codec buffer, 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    // Set by MainActivity
    public int filter;
    /**
     * Non-null after a failure in this recording. handleStop then deletes the file, and
     * failDuringRecording reports only the first error.
     */
    public volatile Object encoderError;
    /**
     * 0 until the encoder thread draws the first frame. writeAudio drops audio until then, so the
     * sound never starts before the picture.
     */
    public volatile long firstFrameTime;
    /**
     * Time base for both tracks: video presentation times and audio timestamps are measured from
     * it.
     */
    public volatile long startTimeNanos;

    /**
     * Shared with the preview renderer and held for each draw, so the two threads never draw at
     * the same time.
     */
    private final Semaphore drawLock;
    private MainActivity activity;
    /**
     * Volatile fields like these are set from other threads and read on the encoder thread for
     * each frame.
     */
    private volatile boolean trackingEnabled = true;
    private volatile boolean flashOn;
    private volatile List overlays;
    private volatile int filterMode;

    /**
     * Guards the ready/handler handshake between startRecording and run.
     */
    private final Object readyLock = new Object();
    private volatile EncoderHandler handler;
    private boolean ready;
    /**
     * True from startRecording until handleStop finishes or the looper exits. It blocks a second
     * startRecording and gates frameAvailable and writeAudio.
     */
    private volatile boolean recording;

    // Encoder thread state
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface inputSurface;
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer muxer;
    /**
     * Guards the muxer and its track state: the encoder thread drains video, and the audio thread
     * drains audio through writeAudio.
     */
    private final Object muxerLock = new Object();
    /**
     * -1 until the codec reports its output format and the track is added.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * False until the first video key frame is muxed. Video and audio samples both wait for it, so
     * the file opens on a decodable frame.
     */
    private boolean keyFrameWritten;
    /**
     * True once any video sample is written. handleStop keeps the file only in that case.
     */
    private boolean wroteSamples;
    private RenderPass pass;
    private Grid grid;
    private Overlay marker;
    /**
     * -1 until MSG_TEXTURE arrives; until then handleFrame skips frames.
     */
    private int textureId = -1;
    private SessionConfig config;
    /**
     * Reused for each frame on the encoder thread, so no array is allocated per frame.
     */
    private final float[] texMatrix = new float[16];
    private final float[] projection = new float[16];
    /**
     * Both colours are set again for each frame by setColorsForMode.
     */
    private final Color2 markerColor = new Color2(0, 1, 0, 0.5f);
    private final Color2 lineColor = new Color2(1, 1, 1, 0.5f);
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    /**
     * Guards audioEncoder between the audio thread and the encoder thread, which creates, flushes
     * and releases it.
     */
    private final Object audioLock = new Object();

    Recorder(Semaphore drawLock) {
        this.drawLock = drawLock;
    }

    void attach(MainActivity activity) {
        this.activity = activity;
    }

    boolean isRecording() {
        return recording;
    }

    /** Clears the state of the previous recording before a new one starts. */
    void start() {
        // With firstFrameTime back at 0, writeAudio drops audio until the new recording draws its
        // first frame.
        encoderError = null;
        firstFrameTime = 0L;
        startTimeNanos = 0L;
    }

    void setFlash(boolean flashOn) {
        this.flashOn = flashOn;
    }

    void setFilter(int filter) {
        this.filter = filter;
    }

    void setTrackingEnabled(boolean enabled) {
        this.trackingEnabled = enabled;
    }

    void setOverlays(List overlays) {
        this.overlays = overlays;
    }

    /** Swaps the encoder's filter; mode picks the overlay colours, as in the preview. */
    void changeFilter(FilterProgram.FilterType type, float[] params, int mode) {
        // The mode is stored at once and read by the encoder thread for colours. The program swap
        // is queued, and without a running encoder thread only the mode changes.
        filterMode = mode;
        EncoderHandler h = handler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(MSG_FILTER, new Object[]{type, params}));
        }
    }

    /** Called on the GL thread with the preview's EGL context: starts the encoder thread and the file. */
    void startRecording(SessionConfig config) {
        // The lock makes the recording check and the thread start one step, so two calls can't
        // start two threads. A second call while recording logs and returns.
        synchronized (readyLock) {
            if (recording) {
                Log.w(TAG, "Recording already in progress");
                return;
            }
            recording = true;
            new Thread(this, "Recorder").start();
            // The loop guards against spurious wakeups and interrupts. Once run sets ready,
            // handler is non-null.
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Set before MSG_START so the first frames already use this mode's colours.
        filterMode = config.filterMode;
        handler.sendMessage(handler.obtainMessage(MSG_START, config));
    }

    void stopRecording() {
        EncoderHandler h = handler;
        if (h == null) {
            return;
        }
        // STOP is queued before QUIT, so the encoders are drained and the file is finished before
        // the looper exits.
        h.sendMessage(h.obtainMessage(MSG_STOP));
        h.sendMessage(h.obtainMessage(MSG_QUIT));
    }

    /**
     * Used when the preview recreates its EGL context; the encoder thread then rebuilds its own
     * context to share with the new one.
     */
    void updateSharedContext(EGLContext sharedContext) {
        EncoderHandler h = handler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(MSG_CONTEXT, sharedContext));
        }
    }

    void setTextureId(int id) {
        EncoderHandler h = handler;
        if (h != null) {
            // The id travels in arg1; the encoder thread stores it in handleFrame's textureId.
            h.sendMessage(h.obtainMessage(MSG_TEXTURE, id, 0));
        }
    }

    /** Called on the GL thread after each preview frame: hands the frame's transform and time to the encoder. */
    void frameAvailable(SurfaceTexture surfaceTexture) {
        EncoderHandler h = handler;
        if (h == null || !recording) {
            return;
        }
        // A new array for each frame, because the message is read later on the encoder thread
        // while the GL thread goes on.
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        // The timestamp is taken when the message is posted, from System.nanoTime, the same base
        // as writeAudio's nanos.
        h.sendMessage(h.obtainMessage(MSG_FRAME, new Object[]{matrix, System.nanoTime()}));
    }

    /** Called from the audio thread with 16-bit mono PCM captured at nanos (System.nanoTime base). */
    void writeAudio(byte[] buffer, long nanos) {
        // Holding audioLock keeps the encoder thread from releasing the codec or ending its stream
        // in the middle of this call.
        synchronized (audioLock) {
            MediaCodec encoder = audioEncoder;
            // Drops audio before the first video frame, and audio captured before the video's
            // start time.
            if (encoder == null || !recording || firstFrameTime == 0L || nanos < startTimeNanos) {
                return;
            }
            try {
                // If no input buffer frees up within 10 ms, this chunk of audio is dropped.
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    ByteBuffer input = encoder.getInputBuffer(index);
                    input.clear();
                    // Cuts a chunk to the buffer's room, which the 16384-byte KEY_MAX_INPUT_SIZE
                    // bounds. A 20000-byte chunk would then lose its last 3616 bytes.
                    int length = Math.min(buffer.length, input.remaining());
                    input.put(buffer, 0, length);
                    // Timestamps are in microseconds: audio captured 1,500,000,000 ns after the
                    // start gets 1,500,000 µs.
                    encoder.queueInputBuffer(index, 0, length, (nanos - startTimeNanos) / 1000L, 0);
                }
                // Drains output at once, so audio samples are muxed on the audio thread under
                // muxerLock.
                drainAudio(false);
            } catch (Exception e) {
                Log.e(TAG, "Audio encoding failed", e);
            }
        }
    }

    @Override
    public void run() {
        // The looper must exist before the handler is made, so the handler binds to this thread.
        Looper.prepare();
        synchronized (readyLock) {
            handler = new EncoderHandler(this);
            ready = true;
            // Wakes startRecording, which is waiting for the handler to exist.
            readyLock.notify();
        }
        Looper.loop();
        // After quit, clearing the handler makes later calls such as setTextureId do nothing, and
        // clearing recording allows a new startRecording.
        synchronized (readyLock) {
            ready = false;
            handler = null;
            recording = false;
        }
    }

    private static class EncoderHandler extends Handler {
        private final Recorder recorder;

        EncoderHandler(Recorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    recorder.handleStart((SessionConfig) msg.obj);
                    break;
                case MSG_STOP:
                    recorder.handleStop();
                    break;
                case MSG_FRAME:
                    Object[] frame = (Object[]) msg.obj;
                    recorder.handleFrame((float[]) frame[0], (Long) frame[1]);
                    break;
                case MSG_TEXTURE:
                    // Stored without a lock: only this thread reads textureId.
                    recorder.textureId = msg.arg1;
                    break;
                case MSG_CONTEXT:
                    recorder.handleContext((EGLContext) msg.obj);
                    break;
                case MSG_FILTER:
                    Object[] filter = (Object[]) msg.obj;
                    recorder.handleFilter((FilterProgram.FilterType) filter[0], (float[]) filter[1]);
                    break;
                case MSG_QUIT:
                    // Ends Looper.loop in run, which then clears the handler.
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + msg.what);
            }
        }
    }

    /**
     * Maps a mode to a FilterType by ordinal. Mode 0 gives the first value, and a negative or
     * too-large mode falls back to TEXTURE_EXT.
     */
    private static FilterProgram.FilterType typeForMode(int mode) {
        FilterProgram.FilterType[] types = FilterProgram.FilterType.values();
        return mode >= 0 && mode < types.length ? types[mode] : FilterProgram.FilterType.TEXTURE_EXT;
    }

    private void handleStart(SessionConfig config) {
        this.config = config;
        keyFrameWritten = false;
        wroteSamples = false;
        try {
            // Portrait recordings get a portrait frame.
            boolean portrait = config.orientation == 90 || config.orientation == 270;
            int longSide = Math.max(config.width, config.height);
            int shortSide = Math.min(config.width, config.height);
            int width = portrait ? shortSide : longSide;
            int height = portrait ? longSide : shortSide;

            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            MediaCodec audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audio.start();

            // Created under muxerLock because writeAudio can already be draining audio into it.
            synchronized (muxerLock) {
                muxer = new MediaMuxer(config.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                videoTrack = -1;
                audioTrack = -1;
                muxerStarted = false;
            }

            // Needs inputSurface, which becomes the EGL window surface drawn into.
            createEgl(config.sharedContext);
            pass = new RenderPass(new FilterProgram(typeForMode(config.filterMode)));
            grid = new Grid(false, 1f);
            marker = new Overlay(0, 0, 20, 20, 1, 1, 1, 1, 0, 100, 100);
            // The audio encoder is published last, under audioLock, so writeAudio only sees it
            // once the muxer and the video side exist.
            synchronized (audioLock) {
                audioEncoder = audio;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not start the encoder", e);
            encoderError = e;
            releaseEncoder();
        }
    }

    private void handleFrame(float[] matrix, long timestampNanos) {
        if (videoEncoder == null || pass == null || textureId == -1) {
            return;
        }
        try {
            // Output pending from earlier frames is collected first, so the encoder doesn't run
            // out of output buffers.
            drainVideo(false);
            // The first drawn frame sets the time base and gets presentation time 0.
            if (firstFrameTime == 0L) {
                startTimeNanos = timestampNanos;
                firstFrameTime = timestampNanos;
            }
            System.arraycopy(matrix, 0, texMatrix, 0, 16);
            applyRotation(texMatrix, config.rotation);
            // The viewport is the real surface size, which can differ from the sizes asked for in
            // handleStart.
            GLES20.glViewport(0, 0, frameWidth(), frameHeight());
            // The texture and the overlays are drawn while holding drawLock, and it is released
            // even if a draw throws.
            drawLock.acquire();
            try {
                pass.drawFrame(textureId, texMatrix);
                if (trackingEnabled) {
                    drawOverlayLayer();
                }
            } finally {
                drawLock.release();
            }
            // Nanoseconds since the first frame. A frame 33,000,000 ns after the start shows at 33
            // ms.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNanos - startTimeNanos);
            // The swap sends the frame to the video encoder.
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        } catch (Exception e) {
            failDuringRecording(e);
        }
    }

    /**
     * For a 1080x1920 frame, side is 1080 and extra = 840/1080 ≈ 0.78. The tall axis then spans
     * ±1.78, so the overlay's -1..1 square fills the width and sits centred vertically.
     */
    private void drawOverlayLayer() {
        int w = frameWidth();
        int h = frameHeight();
        // The overlay square spans the short side, centred, as in the preview.
        int side = Math.min(w, h);
        float extra = (Math.max(w, h) - side) / (float) side;
        if (w < h) {
            Matrix.orthoM(projection, 0, 1, -1, 1 + extra, -1 - extra, 0, 1);
        } else {
            Matrix.orthoM(projection, 0, 1 + extra, -1 - extra, 1, -1, 0, 1);
        }
        setColorsForMode(filterMode);
        List current = overlays;
        if (current != null) {
            drawOverlays(projection, current, grid, marker, side, side, markerColor, lineColor);
        }
    }

    private void setColorsForMode(int mode) {
        // Mode 1 gives (1, 0, 1) markers and any other mode (0, 1, 0), all at alpha 0.5.
        markerColor.set(mode == 1 ? 1 : 0, mode == 1 ? 0 : 1, mode == 1 ? 1 : 0, 0.5f);
        lineColor.set(1, 1, 1, 0.5f);
    }

    /**
     * Queried from EGL on each call, so it matches the surface the encoder really has.
     */
    private int frameWidth() {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_WIDTH, value, 0);
        return value[0];
    }

    private int frameHeight() {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_HEIGHT, value, 0);
        return value[0];
    }

    /**
     * Rotates the texture matrix about the z axis, then translates so the coordinates land back in
     * 0..1. For 90, a texture point (x, y) becomes (1 − y, x); for 180 it becomes (1 − x, 1 − y);
     * for 270 it becomes (y, 1 − x). Any other value leaves the matrix unchanged.
     */
    private static void applyRotation(float[] m, int rotation) {
        switch (rotation) {
            case 90:
                Matrix.rotateM(m, 0, 90, 0, 0, 1f);
                Matrix.translateM(m, 0, 0, -1f, 0);
                break;
            case 180:
                Matrix.rotateM(m, 0, 180, 0, 0, 1f);
                Matrix.translateM(m, 0, -1f, -1f, 0);
                break;
            case 270:
                Matrix.rotateM(m, 0, 270, 0, 0, 1f);
                Matrix.translateM(m, 0, -1f, 0, 0);
                break;
            default:
                break;
        }
    }

    private void handleFilter(FilterProgram.FilterType type, float[] params) {
        // Ignored before the pass exists, or when the type already matches; the same type keeps
        // its current parameters.
        if (pass == null || pass.getProgram().getFilterType() == type) {
            return;
        }
        pass.changeProgram(new FilterProgram(type));
        // Parameters apply to the new program; null leaves its defaults.
        if (params != null) {
            pass.getProgram().setParams(params, 0);
        }
    }

    private void handleContext(EGLContext sharedContext) {
        // Without an input surface no recording has started, so there is nothing to rebuild.
        if (inputSurface == null) {
            return;
        }
        try {
            // The pass is released while the old context is current. The new context needs its own
            // program, grid and marker, because the old GL objects belong to the old context.
            releaseEgl();
            createEgl(sharedContext);
            pass = new RenderPass(new FilterProgram(typeForMode(filterMode)));
            grid = new Grid(false, 1f);
            marker = new Overlay(0, 0, 20, 20, 1, 1, 1, 1, 0, 100, 100);
        } catch (Exception e) {
            failDuringRecording(e);
        }
    }

    private void handleStop() {
        boolean saved = false;
        try {
            if (videoEncoder != null) {
                // The input surface ends the video stream, and the drain below then runs until the
                // end-of-stream buffer.
                videoEncoder.signalEndOfInputStream();
                drainVideo(true);
            }
            synchronized (audioLock) {
                if (audioEncoder != null) {
                    int index;
                    // Keeps draining output while waiting, so the codec can free an input buffer
                    // for the end-of-stream marker.
                    while ((index = audioEncoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                        drainAudio(false);
                    }
                    if (index >= 0) {
                        // The end marker is stamped with the time since start, or 0 if no frame
                        // was ever drawn.
                        long pts = startTimeNanos == 0L ? 0L : (System.nanoTime() - startTimeNanos) / 1000L;
                        audioEncoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    drainAudio(true);
                }
            }
            // The file is kept only if at least one video sample was written and no error
            // occurred.
            saved = wroteSamples && encoderError == null;
        } catch (Exception e) {
            Log.e(TAG, "Could not finish the recording", e);
            encoderError = e;
        }
        // Release runs after success and after failure alike, before the screen is updated.
        releaseEncoder();
        recording = false;
        MainActivity host = activity;
        if (host != null) {
            if (saved) {
                host.stopAndReset();
            } else {
                if (config != null) {
                    // Removes the incomplete file.
                    new File(config.path).delete();
                }
                // Nothing saved: the screen goes back to idle as stopAndReset does, without its "Saved" and count.
                host.hideSavingProgress();
                host.stopRecordingState();
                host.menu.setSuppressed(false);
            }
            // clearResumeCallback is posted to the UI thread.
            host.runOnUiThread(host::clearResumeCallback);
        }
    }

    private void failDuringRecording(Exception e) {
        Log.e(TAG, "Encoder failed while recording", e);
        // Only the first error is stored and reported; later ones are only logged.
        if (encoderError != null) {
            return;
        }
        encoderError = e;
        MainActivity host = activity;
        if (host != null) {
            host.cameraError = "Encoder error";
            host.markCameraError();
        }
    }

    /**
     * With endOfStream false, this returns as soon as no output is ready. With true, it keeps
     * waiting until the end-of-stream buffer comes out.
     */
    private void drainVideo(boolean endOfStream) {
        while (true) {
            int index = videoEncoder.dequeueOutputBuffer(videoInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (muxerLock) {
                    // Adds the video track; the muxer starts once the audio track is also known.
                    videoTrack = muxer.addTrack(videoEncoder.getOutputFormat());
                    startMuxerIfReady();
                }
            } else if (index >= 0) {
                ByteBuffer data = videoEncoder.getOutputBuffer(index);
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; the track's format added above
                    // carries it.
                    videoInfo.size = 0;
                }
                boolean keyFrame = (videoInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                synchronized (muxerLock) {
                    // The file starts with a key frame once both tracks are known.
                    if (videoInfo.size != 0 && muxerStarted && (keyFrameWritten || keyFrame)) {
                        data.position(videoInfo.offset);
                        data.limit(videoInfo.offset + videoInfo.size);
                        muxer.writeSampleData(videoTrack, data, videoInfo);
                        keyFrameWritten = true;
                        wroteSamples = true;
                    }
                }
                videoEncoder.releaseOutputBuffer(index, false);
                // The end-of-stream buffer stops the drain after it is released.
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void drainAudio(boolean endOfStream) {
        while (true) {
            int index = audioEncoder.dequeueOutputBuffer(audioInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (muxerLock) {
                    audioTrack = muxer.addTrack(audioEncoder.getOutputFormat());
                    startMuxerIfReady();
                }
            } else if (index >= 0) {
                ByteBuffer data = audioEncoder.getOutputBuffer(index);
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    audioInfo.size = 0;
                }
                synchronized (muxerLock) {
                    // Audio waits for the first video key frame, so the file doesn't start with
                    // sound alone.
                    if (audioInfo.size != 0 && muxerStarted && keyFrameWritten) {
                        data.position(audioInfo.offset);
                        data.limit(audioInfo.offset + audioInfo.size);
                        muxer.writeSampleData(audioTrack, data, audioInfo);
                    }
                }
                audioEncoder.releaseOutputBuffer(index, false);
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Called under muxerLock from both drains; the second track to arrive starts the muxer.
     */
    private void startMuxerIfReady() {
        if (muxerStarted || videoTrack < 0 || audioTrack < 0) {
            return;
        }
        muxer.start();
        muxerStarted = true;
        // Frames encoded before the start were dropped: ask for a key frame to begin the file with.
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        videoEncoder.setParameters(params);
    }

    /**
     * Runs on the encoder thread and leaves the new context current there. EGL_RECORDABLE_ANDROID
     * asks for a config whose surfaces can feed a video encoder.
     */
    private void createEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("No recordable EGL config");
        }
        eglConfig = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing with the preview's context makes its camera texture usable here.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, sharedContext, contextAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Could not create the EGL context");
        }
        // The window surface wraps the encoder's input surface, so each swap becomes an encoder
        // frame.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Could not create the EGL surface");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Unbinds the context before the surface and the context are destroyed. The display stays
     * initialized for handleContext, and releaseEncoder terminates it.
     */
    private void releaseEgl() {
        if (pass != null) {
            pass.release(true);
            pass = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    private void releaseEncoder() {
        // The audio encoder is released under audioLock, so writeAudio never uses a released
        // codec. Stop errors are ignored so the release still happens.
        synchronized (audioLock) {
            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();
                } catch (Exception ignored) {
                }
                audioEncoder.release();
                audioEncoder = null;
            }
        }
        if (videoEncoder != null) {
            try {
                videoEncoder.stop();
            } catch (Exception ignored) {
            }
            videoEncoder.release();
            videoEncoder = null;
        }
        releaseEgl();
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        synchronized (muxerLock) {
            if (muxer != null) {
                try {
                    // Only a started muxer is stopped, because MediaMuxer.stop throws if start was
                    // never called.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Muxer stop failed", e);
                }
                muxer.release();
                muxer = null;
                muxerStarted = false;
            }
        }
    }

    /** Draws each effect as a marker; coordinates of the overlay square run from -1 to 1. */
    static void drawEffects(float[] projection, Effect[] effects, Grid grid, Overlay overlay, int width, int height, Color2 markerColor, Color2 lineColor) {
        // The shared overlay takes each effect's size for its one draw; the saved width is put
        // back afterwards.
        for (Effect effect : effects) {
            float saved = overlay.width;
            overlay.width = effect.size;
            overlay.height = effect.size;
            overlay.draw(projection, effect.x, effect.y, Math.min(width, height), markerColor);
            overlay.width = saved;
            overlay.height = saved;
        }
    }

    /**
     * Draws each detection: its box outlined in lineColor and its key points as markers in markerColor.
     * Detection coordinates (0..1 of the square detector input) map onto the overlay square (-1..1).
     */
    static void drawOverlays(float[] projection, List overlays, Grid grid, Overlay overlay, int width, int height, Color2 markerColor, Color2 lineColor) {
        // Key point markers are drawn at the scale of the square's side in pixels.
        int pixels = Math.min(width, height);
        for (Object item : overlays) {
            // Only Detection items are drawn; anything else in the list is skipped.
            if (!(item instanceof Detection)) {
                continue;
            }
            Detection detection = (Detection) item;
            // Maps 0..1 onto -1..1: a left edge of 0.25 becomes -0.5.
            float left = detection.getBoundingBox().left * 2f - 1f;
            float top = detection.getBoundingBox().top * 2f - 1f;
            float right = detection.getBoundingBox().right * 2f - 1f;
            float bottom = detection.getBoundingBox().bottom * 2f - 1f;
            // Eight vertices forming four line segments, one per pair: the top, right, bottom and
            // left edges.
            float[] box = {left, top, right, top, right, top, right, bottom, right, bottom, left, bottom, left, bottom, left, top};
            grid.draw(projection, box, 8, lineColor, 2f);
            for (KeyPoint point : detection.getKeyPoints()) {
                // Key points scoring below 0.2 are not drawn.
                if (point.getScore() < 0.2f) {
                    continue;
                }
                overlay.draw(projection, point.getPosition().x * 2f - 1f, point.getPosition().y * 2f - 1f, pixels, markerColor);
            }
        }
    }
}
