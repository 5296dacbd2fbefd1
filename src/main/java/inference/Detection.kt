package inference

import android.graphics.PointF
import android.graphics.RectF

/** One key point of a detected figure, in coordinates of the detector's input (0..1). */
data class KeyPoint(val position: PointF, val score: Float)

/** One figure found by the detector: its key points, its box (0..1) and its score. */
data class Detection(
    val keyPoints: List<KeyPoint>,
    val boundingBox: RectF,
    val score: Float
)
