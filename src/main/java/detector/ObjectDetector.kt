package detector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import inference.Backend
import inference.Detection
import inference.KeyPoint
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Finds up to six figures in a frame with the MoveNet multi-pose model (TensorFlow Lite).
 * Without the model asset the detector still builds, and detect() throws, which the caller treats
 * as "nothing found".
 */
class ObjectDetector private constructor(
    private val interpreter: Interpreter?,
    private val mode: DetectorMode
) : AutoCloseable {

    companion object {
        private const val TAG = "ObjectDetector"
        const val MODEL_FILE = "movenet_multipose_fp16.tflite"
        private const val INPUT_SIZE = 256
        private const val MAX_DETECTIONS = 6
        private const val KEY_POINTS = 17
        private const val VALUES_PER_DETECTION = 56

        @JvmStatic
        fun create(context: Context, backend: Backend, mode: DetectorMode): ObjectDetector {
            val options = Interpreter.Options()
            when (backend) {
                Backend.CPU -> options.setNumThreads(4)
                // The GPU delegate does not take dynamic input shapes; fixed-size input runs on the CPU too
                // because no GPU delegate is bundled.
                Backend.GPU -> options.setNumThreads(4)
                Backend.NNAPI -> options.setUseNNAPI(true)
            }
            val interpreter = try {
                Interpreter(loadModel(context), options)
            } catch (e: Exception) {
                Log.w(TAG, "Detector model not available: $e")
                null
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "TensorFlow Lite runtime not available: $e")
                null
            }
            return ObjectDetector(interpreter, mode)
        }

        private fun loadModel(context: Context): MappedByteBuffer {
            context.assets.openFd(MODEL_FILE).use { fd ->
                FileInputStream(fd.fileDescriptor).use { stream ->
                    return stream.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
                }
            }
        }
    }

    /** Returns the figures found in the bitmap, strongest first. */
    fun detect(bitmap: Bitmap): MutableList<Detection> {
        val model = interpreter ?: throw IllegalStateException("Detector model not loaded")
        val input = if (mode == DetectorMode.Fixed && (bitmap.width != INPUT_SIZE || bitmap.height != INPUT_SIZE)) {
            Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        } else {
            bitmap
        }
        // Dynamic input sizes must be multiples of 32.
        val width = input.width / 32 * 32
        val height = input.height / 32 * 32
        model.resizeInput(0, intArrayOf(1, height, width, 3))

        val pixels = IntArray(width * height)
        input.getPixels(pixels, 0, input.width, 0, 0, width, height)
        val buffer = ByteBuffer.allocateDirect(width * height * 3).order(ByteOrder.nativeOrder())
        for (pixel in pixels) {
            buffer.put((pixel shr 16 and 0xFF).toByte())
            buffer.put((pixel shr 8 and 0xFF).toByte())
            buffer.put((pixel and 0xFF).toByte())
        }
        buffer.rewind()

        val output = Array(1) { Array(MAX_DETECTIONS) { FloatArray(VALUES_PER_DETECTION) } }
        model.run(buffer, output)

        val detections = ArrayList<Detection>()
        for (values in output[0]) {
            // Per figure: 17 x (y, x, score), then the box (ymin, xmin, ymax, xmax) and its score.
            val score = values[KEY_POINTS * 3 + 4]
            if (score <= 0f) continue
            val keyPoints = (0 until KEY_POINTS).map { i ->
                KeyPoint(PointF(values[i * 3 + 1], values[i * 3]), values[i * 3 + 2])
            }
            val box = RectF(values[KEY_POINTS * 3 + 1], values[KEY_POINTS * 3],
                values[KEY_POINTS * 3 + 3], values[KEY_POINTS * 3 + 2])
            detections.add(Detection(keyPoints, box, score))
        }
        detections.sortByDescending { it.score }
        return detections
    }

    override fun close() {
        interpreter?.close()
    }
}
