package com.tortetor.widgets

import glsurface.GlSurfaceViewBase
import waveform.WaveformRenderer
import decoder.AudioFileDecoder
import decoder.AudioFileDecoder.AudioDecoderListener
import audio.AudioTag
import audio.SimpleFft
import com.tortetor.billing.BillingManager
import com.tortetor.utils.TorteTor
import com.tortetor.utils.NumberUtils
import android.content.Context
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20
import android.opengl.Matrix
import android.util.AttributeSet
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.concurrent.Executors
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ScrubbableTimeBasedSoundView(
    context: Context,
    attrs: AttributeSet
) : GlSurfaceViewBase(context, attrs), AudioDecoderListener {

    /**
     * Setting the timestamp also passes the playback progress to the renderer
     */
    var currentTimestampMs: Long = 0
        set(currentTimestampMs) {
            field = currentTimestampMs
            // Progress is a fraction of the whole file. For example, 30000 ms into a 60 s file
            // gives 30000 / 60000 = 0.5.
            renderer?.setProgress(currentTimestampMs / (durationSeconds * 1000))
        }

    /**
     * Inserts a tag at the current timestamp and keeps the list sorted by time. When saving is
     * enabled, it rewrites the tag file off the calling thread.
     */
    fun addCurrentTimestampTag() {
        //Find the position that keeps the tags sorted by time
        var i = 0
        // The scan stops at the first tag whose time is not earlier than the current time. On an
        // empty list it inserts at 0. A new tag lands before any existing tag with an equal time.
        // With tags at 1000 and 3000 and a current time of 2000, it inserts at index 1. With a
        // current time of 4000, it appends at index 2.
        if (audioTags.size - 1 >= 0) {
            var j = 0
            while (true) {
                if (audioTags[i].timestampMs() < currentTimestampMs) {
                    if (i == audioTags.size - 1) {
                        i++
                        break
                    } else {
                        j = i + 1
                    }
                } else {
                    break
                }
                i = j
            }
        }

        audioTags.add(i, AudioTag(currentTimestampMs, 2.toShort()))

        if (BillingManager.instance().hasPremium()) {
            // Write string to file with .txt extension in same directory 
            val executor = Executors.newSingleThreadExecutor()
            // Each call creates its own single-thread executor, so the write never blocks the
            // caller.
            executor.execute { writeAudioTagsToFile(this) }
        }
        if (renderer != null) {
            renderer!!.refreshTags()
        }
    }

    // Interface to communicate with listeners
    interface WaveformListener {
        fun onWaveformReady()
    }

    private var renderer: WaveformRenderer? = null
    private var eglContext: EGLContext? = null
    private val mvpMatrix = FloatArray(16)
    private fun updateOrthoProjection() {
        val aspectRatio = width.toFloat() / height.toFloat()
        // The x axis spans 0 to the aspect ratio and y runs from 0 at the top to 1 at the bottom.
        // For example, a 1080x540 view maps x onto 0..2.
        Matrix.orthoM(mvpMatrix, 0, 0f, aspectRatio, 1f, 0f, -1f, 1f)
    }

    private fun createRenderer() {
        renderer = WaveformRenderer()
        renderer!!.setDurationMs((durationSeconds * 1000).toLong())
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        super.onSurfaceCreated(gl, config)
        eglContext = EGL14.eglGetCurrentContext()
        createRenderer()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        super.onSurfaceChanged(gl, width, height)
        updateOrthoProjection()
    }

    /**
     * Called on the rendering thread for every frame
     */
    override fun onDrawFrame(gl: GL10) {
        super.onDrawFrame(gl)

        try {
            // This lock is shared through TorteTor. If the wait is interrupted, the frame is
            // skipped without clearing or drawing.
            TorteTor.renderLock.acquire()
        } catch (e: InterruptedException) {
            return
        }
        GLES20.glClearColor(0f, 0f, 0f, 0.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        renderer!!.draw(mvpMatrix, 0f, 0f, width, height, width, height)
        TorteTor.renderLock.release()
    }

    var currentTagFile: File? = null
    var totalDecodedAudioDurationMs: Long = 0
    var fftCount = 0

    /**
     * Adds the audioTags contained in the audioTags list to a text file identifiable by the same name as the video audio file
     */
    private fun writeAudioTagsToFile(view: ScrubbableTimeBasedSoundView) {
        //Save tags to disk
        if (view.audioTags.size > 0) {
            try {
                val fOut = FileOutputStream(view.currentTagFile)
                val myOutWriter = OutputStreamWriter(fOut)
                for (i in view.audioTags.indices) {
                    Log.e(
                        "TagDebug",
                        "Writing tag millis: " + view.audioTags[i].timestampMs()
                    )
                    myOutWriter.write(
                        """${view.audioTags[i].timestampMs()},${view.audioTags[i].marker().toInt()}
"""
                    )
                }
                myOutWriter.close()
                fOut.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    var hasLoadedWaveform = false
    var waveFormDataPrimary: FloatArray? = null
    var waveFormDataSecondary: FloatArray? = null
    var waveFormDataTags: Array<AudioTag?>? = null

    /**
     * Each byte is between -128 and 127 (with 128 values)
     * Since there are shorts, bytes consists of two 8 bit bytes
     * Therefore the range is multiplied by 256 resulting in a 32,768 - 32,767 range.
     */
    val fftMultiplierForShorts = 1.0 / 32768
    val fftMultiplierForBytes = 1.0 / 128
    var waveformLastMagnitudeCalculationMs: Long = 0
    var waveFormListener: WaveformListener? = null

    /**
     * Set the audio tags loaded from disk into a class-level container array to be
     * added to magnitudes for the duration of this file load
     */
    var audioTags: ArrayList<AudioTag> = ArrayList(0)
    var audioTagsRemainingToProcess: ArrayList<AudioTag> =
        ArrayList(0)

    /**
     * Decoder data
     */
    var sampleRate = 0
    var bytesPerAudioSample = 2
    var channels = 0
    var pcmFormat = AudioFormat.ENCODING_PCM_16BIT
    var durationSeconds = 0f
    var bitRate = 0
    var beginDecodeTime: Long = 0
    var hasError = false
    var fft: SimpleFft? = null
    var fftSamples: DoubleArray? = null
    var magnitudeCount = 0
    var audioFileDecoder: AudioFileDecoder =
        AudioFileDecoder()
    var timeInBetweenMagnitudesMs: Long = 0
    var totalNumberMagnitudesNeededForWaveform = 0

    /**
     * Starts decoding the audio file
     */
    fun startDecoding(file: File, waveformListener: WaveformListener) {
        renderer?.setLoading(true)
        waveFormListener = waveformListener
        beginDecodeTime = System.currentTimeMillis()

        //Setup our variables
        waveFormDataPrimary = null
        waveFormDataSecondary = null
        waveFormDataTags = null
        hasError = false
        fft = null
        fftSamples = null
        waveformCurrentTimestampMs = 0
        // This large negative value makes the first magnitude check count as long overdue.
        waveformLastMagnitudeCalculationMs = -10000000L
        totalDecodedAudioDurationMs = 0
        fftCount = 0
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
        } catch (e: IOException) {
            return
        }

        /* Scan through tracks */
        val numTracks = extractor.trackCount
        // Only the first track that reports a channel count is used. The loop breaks after it, so
        // later audio tracks are ignored.
        for (i in 0 until numTracks) {
            val format_tmp = extractor.getTrackFormat(i)
            if (format_tmp.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                try {
                    sampleRate =
                        extractor.getTrackFormat(i).getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    durationSeconds =
                        extractor.getTrackFormat(i).getLong(MediaFormat.KEY_DURATION) / 1000000f
                    channels =
                        extractor.getTrackFormat(i).getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    bitRate =
                        extractor.getTrackFormat(i).getInteger(MediaFormat.KEY_BIT_RATE)

                    //Pass the duration to the renderer
                    renderer!!.setDurationMs((durationSeconds * 1000).toLong())
                } catch (e: Exception) {
                    hasError = true
                    return
                }
                break
            }
        }
        // If no audio track was found, the method returns before any arrays are allocated or
        // decoding starts.
        if (channels < 1) {
            return
        }
        bytesPerAudioSample = 2
        if (pcmFormat == AudioFormat.ENCODING_PCM_8BIT) {
            bytesPerAudioSample = 1
        }
        if (durationSeconds < 0) {
            durationSeconds = 1f
        }
        // For example, a 60 s file with a 50 ms default interval needs 1200 magnitudes spaced 50
        // ms apart.
        totalNumberMagnitudesNeededForWaveform =
            (durationSeconds * 1000f / renderer!!.defaultMagnitudeIntervalMs()).toInt()
        timeInBetweenMagnitudesMs =
            (durationSeconds * 1000f / totalNumberMagnitudesNeededForWaveform).toLong()

        //Setup our arrays
        waveFormDataPrimary = FloatArray(totalNumberMagnitudesNeededForWaveform)
        for (i in 0 until totalNumberMagnitudesNeededForWaveform) {
            waveFormDataPrimary!![i] = 0.0f
        }
        waveFormDataSecondary = FloatArray(totalNumberMagnitudesNeededForWaveform)
        for (i in 0 until totalNumberMagnitudesNeededForWaveform) {
            waveFormDataSecondary!![i] = 0.0f
        }
        waveFormDataTags = arrayOfNulls(totalNumberMagnitudesNeededForWaveform)
        for (i in 0 until totalNumberMagnitudesNeededForWaveform) {
            waveFormDataTags!![i] = null
        }
        magnitudeCount = 0

        //Stop the current audio decoder if it is running
        audioFileDecoder.stop()

        //Setup decoder listeners
        audioFileDecoder.setListener(this)

        //Set the magnitude interval
        audioFileDecoder.setMagnitudeIntervalMs(renderer!!.defaultMagnitudeIntervalMs())

        //Load the audio tags on a background thread, then start decoding
        val executor = Executors.newSingleThreadExecutor()
        // The decoder is started at the end of the tag loader. This means the tags from the file
        // are already in the lists when the first PCM buffer arrives.
        executor.execute { loadAudioTagsForFile(this, file) }
    }

    /**
     * Sets the audioTags array to the most up to date values from the tag text file
     */
    private fun loadAudioTagsForFile(
        view: ScrubbableTimeBasedSoundView,
        file: File
    ) {
        // Both predicates reject every tag, so these calls clear the lists before reloading.
        audioTags.retainAll { t -> acceptAudioTag(t) }
        audioTagsRemainingToProcess.retainAll { t ->
            acceptPendingAudioTag(t)
        }
        try {
            //Load the tags from file to array list
            //First get associated tag file
            //Replace file extension w/ .txt
            var currentTagFileName =
                file.path
            // Every ".mp4" in the path is replaced, not only the extension. A path without ".mp4"
            // gets ".txt" appended instead.
            currentTagFileName = currentTagFileName.replace(
                ".mp4",
                ".txt"
            )
            if (currentTagFileName == file.path) {
                currentTagFileName += ".txt"
            }
            currentTagFile = File(currentTagFileName)
            if (currentTagFile!!.exists()) {
                //Read file line by line
                val fileInputStream =
                    FileInputStream(currentTagFile)
                val inputStreamReader = InputStreamReader(fileInputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                // On an empty file this readLine returns null, and the assignment to a non-null
                // String throws. The outer catch absorbs it, and decoding still starts.
                var string: String = bufferedReader.readLine()
                while (true) {
                    // Only lines with exactly two comma-separated fields become tags. A field that
                    // does not parse as a number throws to the outer catch, which stops reading at
                    // that line while keeping the tags read so far.
                    if (string.split(",").size == 2) {
                        val millis: Long = string.split(",")[0].toLong()
                        val markerChar: Short =
                            string.split(",")[1].toShort()
                        val tag = AudioTag(millis, markerChar)
                        audioTags.add(tag)
                        audioTagsRemainingToProcess.add(tag)
                    }
                    try {
                        //A null line at the end of the file throws here
                        string = bufferedReader.readLine()
                    } catch (e: NullPointerException) {
                        break
                    }
                }
                bufferedReader.close()
                fileInputStream.close()
            }
        } catch (e: Exception) {
            //ignore
        }

        //Start the decoding
        view.audioFileDecoder
            .decode(file)
    }

    private fun acceptPendingAudioTag(audioTag: AudioTag): Boolean {
        return false
    }

    private fun acceptAudioTag(audioTag: AudioTag): Boolean {
        return false
    }

    /**
     * maxDB and minDB determine the decibel range mapped onto the waveform
     */
    var maxDB = 1f
    /**
     * This gives a range of -50 dB to 1 dB, so the headroom is 51. A reading of -25 dB normalizes
     * to 25 / 51 ≈ 0.49.
     */
    var minDB = -51 + 1.toFloat()
    var headroom = maxDB - minDB
    var headroomDivMultiplier = 1 / headroom

    /**
     * Adds a small random amount to the waveform values
     */
    var randomizer = Random()
    override fun onPcmData(buf: ByteArray, presentationTimeUs: Long) {
        try {
            //If the magnitude count is greater than our waveform length just return
            if (magnitudeCount > totalNumberMagnitudesNeededForWaveform) {
                return
            }
            // For example, 4096 bytes of 16-bit stereo at 44100 Hz is 1024 frames, which is about
            // 23 ms.
            val totalDurationEntryMs =
                ((buf.size / bytesPerAudioSample / channels).toFloat() / sampleRate * 1000).toLong()

            //Reset if this is a new decode/load attempt
            if (magnitudeCount == 0) {
                renderer!!.magnitudeIntervalMs()
                val numberMagnitudesToUse = (durationSeconds * 1000f / renderer!!
                        .magnitudeIntervalMs()).toInt()
                //Resize our volume arrays
                totalNumberMagnitudesNeededForWaveform = numberMagnitudesToUse
                waveFormDataPrimary =
                    FloatArray(numberMagnitudesToUse)
                waveFormDataSecondary =
                    FloatArray(numberMagnitudesToUse)
                waveFormDataTags = arrayOfNulls(numberMagnitudesToUse)
                for (i in 0 until numberMagnitudesToUse) {
                    waveFormDataTags!![i] = null
                }
            }

            //Check and see if it's valid, if it is go ahead with the read
            var positionToReadFrom =
                magnitudeCount.toLong() * renderer!!.magnitudeIntervalMs()
            val millisecondsAhead = positionToReadFrom - presentationTimeUs / 1000
            // A buffer is used only when the next slot's position, minus the presentation time, is
            // below one interval. Otherwise the buffer is dropped and not added to the decoded
            // duration.
            if (millisecondsAhead < renderer!!.magnitudeIntervalMs() * 1) {
                var millisAheadMultiplier = 1

                //If we're behind
                if (millisecondsAhead < 0) {
                    // When decoding is behind, the same value fills several slots. For example,
                    // being 150 behind with a 50 interval fills 3 slots. At least 1 slot is always
                    // filled.
                    val missed =
                        Math.max(1, Math.round((Math.abs(millisecondsAhead) / renderer!!.magnitudeIntervalMs()).toDouble()).toInt())
                    millisAheadMultiplier = missed
                }
                fftCount++
                ///////////////////////////////////////
                /// Set up the Fast Fourier Transform
                ///////////////////////////////////////
                val fftSamplesSize =
                    NumberUtils.fftSizeFor((buf.size.toFloat() / bytesPerAudioSample / channels).toInt())
                if (fft == null || fftSamples == null || fft!!.sampleRate() != sampleRate || fft!!.size() != fftSamplesSize || fftSamples!!.size != fftSamplesSize) {
                    //Get, set up new fft values 
                    fft = SimpleFft(fftSamplesSize, sampleRate)
                    fftSamples = DoubleArray(fftSamplesSize)
                }
                val bb =
                    ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                var avg = 0f
                if (bb != null) {
                    for (i in fftSamples!!.indices) {
                        // Slots whose index is a multiple of the channel count feed the FFT,
                        // scaled into -1..1. Every other slot only tracks the peak sample divided
                        // by 100 in avg. One short is read per slot, so the buffer must hold at
                        // least the FFT size in shorts.
                        if (i % channels == 0) {
                            fftSamples!![i] = bb.getShort() * fftMultiplierForShorts
                            if (fftSamples!![i].isNaN()) {
                                Log.e(
                                    "soundviewdebug",
                                    "SimpleFFT - Incoming fftSamples value is NAN"
                                )
                                // A NaN or infinite sample ends the whole process, not just this
                                // decode.
                                System.exit(-1)
                            }
                            if (fftSamples!![i].isInfinite()) {
                                Log.e(
                                    "soundviewdebug",
                                    "SimpleFFT - Incoming fftSamples value is INFINITE"
                                )
                                System.exit(-1)
                            }
                        } else {
                            val sampleValue = bb.getShort() / 100f
                            if (sampleValue > avg) {
                                avg = sampleValue
                            }
                        }
                    }
                }
                fft!!.process(fftSamples!!)
                val fftMagnitude = fft!!.magnitudeBetween(
                    0.0,
                    fft!!.maxFrequency()
                ).toFloat()
                val currentFftDB = SimpleFft.toDecibels(fftMagnitude).toFloat()
                var normalizedDB =
                    Math.min((currentFftDB - minDB) * headroomDivMultiplier, 1f)
                normalizedDB = Math.max(normalizedDB, 0f)
                // The value is capped at 0.9 so that, with up to 0.05 of jitter added below, the
                // primary line never exceeds 0.95.
                if (normalizedDB > 0.9f) {
                    normalizedDB = 0.9f
                }
                val smallAmountToApplyAndDeapplyToTheGraph = randomizer.nextFloat() * 0.05f

                //Fill one magnitude for each interval this buffer covers
                for (iterator in 1..millisAheadMultiplier) {
                    //Only set if we have a value, otherwise this is invalid
                    if (waveFormDataPrimary == null) {
                        break
                    }
                    if (waveFormDataSecondary == null) {
                        break
                    }
                    if (magnitudeCount < waveFormDataPrimary!!.size) {
                        waveFormDataPrimary!![magnitudeCount] = normalizedDB
                        waveFormDataSecondary!![magnitudeCount] = avg
                        // The iterator starts at 1, so this branch always runs and jitter is
                        // always added to the primary value.
                        if (iterator > 0 || normalizedDB == 0f) {
                            waveFormDataPrimary!![magnitudeCount] =
                                normalizedDB + smallAmountToApplyAndDeapplyToTheGraph
                        }
                        // Jitter is added to the secondary value only when a positive peak was
                        // seen.
                        if (iterator > 0 && avg > 0) {
                            waveFormDataSecondary!![magnitudeCount] =
                                avg + smallAmountToApplyAndDeapplyToTheGraph
                        }
                        waveFormDataTags!![magnitudeCount] = null
                        // Pending tags are consumed from the front, assuming they are in time
                        // order. A slot takes at most one tag, so several tags inside one interval
                        // spill into later slots.
                        if (audioTagsRemainingToProcess.size > 0 && positionToReadFrom >= audioTagsRemainingToProcess[0]
                                .timestampMs()
                        ) {
                            waveFormDataTags!![magnitudeCount] =
                                audioTagsRemainingToProcess[0]
                            audioTagsRemainingToProcess.removeAt(0)
                        }

                        //Lastly increment the magnitude count
                        magnitudeCount++
                        positionToReadFrom += renderer!!.magnitudeIntervalMs().toLong()

                        //Once enough magnitudes fill the view, hand the data to the renderer
                        if (renderer != null && renderer!!.magnitudesToFillView() == magnitudeCount) {
                            renderer!!.setWaveformData(
                                waveFormDataPrimary,
                                waveFormDataSecondary,
                                waveFormDataTags
                            )
                            if (waveFormListener != null) {
                                waveFormListener!!.onWaveformReady()
                            }
                            renderer?.setLoading(false)
                        }
                    }
                }


                //Set the total amount of the audio decoded
                totalDecodedAudioDurationMs += totalDurationEntryMs
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    var waveformCurrentTimestampMs: Long = 0
    override fun onDecodeEnd() {
        // The arrays are trimmed to the slots actually filled, so the renderer sees no trailing
        // empty entries.
        if (magnitudeCount < waveFormDataPrimary!!.size) {
            waveFormDataPrimary =
                waveFormDataPrimary!!.copyOfRange(0, magnitudeCount)
            waveFormDataSecondary =
                waveFormDataSecondary!!.copyOfRange(0, magnitudeCount)
            waveFormDataTags = waveFormDataTags!!.copyOfRange(0, magnitudeCount)
        }
        hasLoadedWaveform = true
        // A file too short to fill the view never triggered the ready callback during decoding, so
        // it is signalled here instead.
        if (magnitudeCount < renderer!!.magnitudesToFillView()) {
            if (waveFormListener != null) {
                waveFormListener!!.onWaveformReady()
            }
            renderer?.setLoading(false)
        }
        renderer?.setWaveformData(
            waveFormDataPrimary,
            waveFormDataSecondary,
            waveFormDataTags
        )
    }

    override fun isReadyForPcm(): Boolean {
        return true
    }

    val magnitudesNeededToFillView: Int
        get() = renderer!!.magnitudesToFillView()

    /**
     * This is the span of audio one screen of magnitudes covers. For example, 50 ms × 200
     * magnitudes = 10000 ms.
     */
    val timeRepresentedByViewMs: Long
        get() = timeInBetweenMagnitudesMs * magnitudesNeededToFillView

    override fun performClick(): Boolean {
        return super.performClick()
    }
}
