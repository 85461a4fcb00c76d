/*
 * Stand-in for ML Kit face detection (the model can't be had here). The detector reports the face
 * a stand-in camera frame carries (see stubs/camera), as the real one would find it: none when it
 * is smaller than the minimum face size, eye and smile probabilities only with classification,
 * lip contours only with contour mode. Only the members the widget calls.
 */
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import stubs.camera.CameraScene
import stubs.camera.SceneFrame

class FaceDetectorOptions private constructor(
    val classificationMode: Int,
    val contourMode: Int,
    val minFaceSize: Float,
) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var contourMode = CONTOUR_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(classificationMode, contourMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CONTOUR_MODE_ALL = 2
    }
}

class FaceContour(val points: List<PointF>) {
    companion object {
        const val UPPER_LIP_BOTTOM = 10
        const val LOWER_LIP_TOP = 11
    }
}

class Face internal constructor(seen: CameraScene.Face, options: FaceDetectorOptions) {
    val boundingBox = Rect(seen.box)
    val headEulerAngleY = seen.yawDegrees
    private val classified = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
    val leftEyeOpenProbability: Float? = seen.eyesOpen.takeIf { classified }
    val rightEyeOpenProbability: Float? = seen.eyesOpen.takeIf { classified }
    val smilingProbability: Float? = seen.smiling.takeIf { classified }
    private val contours = if (options.contourMode != FaceDetectorOptions.CONTOUR_MODE_ALL) emptyMap() else {
        // The lips meet two thirds of the way down the face, parted by the scene's lip gap.
        val mouthY = seen.box.top + seen.box.height() * 2f / 3f
        val gap = seen.box.height() * seen.lipGap
        fun lip(y: Float) = FaceContour(listOf(-0.15f, 0f, 0.15f).map { PointF(seen.box.exactCenterX() + it * seen.box.width(), y) })
        mapOf(FaceContour.UPPER_LIP_BOTTOM to lip(mouthY - gap / 2), FaceContour.LOWER_LIP_TOP to lip(mouthY + gap / 2))
    }

    fun getContour(contourType: Int): FaceContour? = contours[contourType]
}

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> {
            CameraScene.framesSeen += 1
            val seen = (image.mediaImage as? SceneFrame)?.face
            val big = seen != null && seen.box.height() >= options.minFaceSize * image.height
            return Tasks.forResult(if (big) listOf(Face(seen!!, options)) else emptyList())
        }
    }
}
