/*
 * Runs ML Kit face detection on CameraX analysis frames and turns one detected face into
 * normalized liveness signals. analyze hands the frame to a lazily built detector and also returns
 * an upright bitmap of the frame, mirrored for the front camera, whenever one can be made.
 * computeSignals derives position, size, head turn, eye openness, smile and mouth gap from the
 * face. bitmapFromProxy chains applyRotation and mirrorHorizontal to build that bitmap.
 */
package ng.netapps.kycinsight.liveness

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.tasks.await
import kotlin.math.abs

/**
 * ML Kit face detection wrapper for liveness + KYC capture.
 *
 * Uses CameraX ImageAnalysis frames. Every call returns a [FaceFrameSignals]
 * object; when no face or more than one face is in frame, or detection fails,
 * [FaceFrameSignals.EMPTY] is returned together with the frame bitmap.
 */
class FaceLandmarkDetector {

    enum class CameraFacing { FRONT, BACK }

    /**
     * Built on first use. Classification supplies the eye and smile probabilities, and contours
     * supply the lip edges read by mouthOpenRatio. Faces smaller than a quarter of the image are
     * not reported.
     */
    private val detector: FaceDetector by lazy {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setMinFaceSize(0.25f)
            .build()
        FaceDetection.getClient(options)
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    suspend fun analyze(imageProxy: ImageProxy, facing: CameraFacing): Pair<FaceFrameSignals, Bitmap?> {
        val mediaImage = imageProxy.image
        if (mediaImage == null) return FaceFrameSignals.EMPTY to null

        val rotation = imageProxy.imageInfo.rotationDegrees
        val inputImage = InputImage.fromMediaImage(mediaImage, rotation)

        // Any detection failure becomes EMPTY, but the caller still gets the frame bitmap.
        val faces = runCatching { detector.process(inputImage).await() }.getOrNull()
            ?: return FaceFrameSignals.EMPTY to bitmapFromProxy(imageProxy, facing, rotation)

        val bitmap = bitmapFromProxy(imageProxy, facing, rotation)
        // Zero faces and several faces both yield EMPTY, so signals only ever describe a lone
        // face.
        if (faces.size != 1) return FaceFrameSignals.EMPTY to bitmap

        val face = faces.first()
        // The box is given in the upright frame, so a quarter turn swaps the frame's sides.
        val sideways = rotation == 90 || rotation == 270
        val signals = computeSignals(
            face,
            if (sideways) inputImage.height else inputImage.width,
            if (sideways) inputImage.width else inputImage.height,
        )
        return signals to bitmap
    }

    private fun computeSignals(face: Face, frameWidth: Int, frameHeight: Int): FaceFrameSignals {
        val box = face.boundingBox
        val w = frameWidth.toDouble()
        val h = frameHeight.toDouble()
        if (w <= 0 || h <= 0) return FaceFrameSignals.EMPTY

        val cx = (box.exactCenterX() / w)
        val cy = (box.exactCenterY() / h)
        // The box centre must fall within 0.35..0.65 of the width and 0.30..0.70 of the height.
        // For example, a centre at x=400 in a 1000-wide frame gives 0.4 and passes.
        val isCentered = abs(cx - 0.5) < 0.15 && abs(cy - 0.5) < 0.20

        val sizeRatio = (box.height() / h)
        val sizeOk = sizeRatio in 0.25..0.75

        val yaw = face.headEulerAngleY.toDouble()
        // Map yaw to 0..1, with 0.5 meaning facing straight ahead
        val turnLR = ((yaw / 90.0) + 0.5).coerceIn(0.0, 1.0)

        // A missing probability counts as fully open, so an absent classification never reads as a
        // blink.
        val leftOpen = face.leftEyeOpenProbability?.toDouble() ?: 1.0
        val rightOpen = face.rightEyeOpenProbability?.toDouble() ?: 1.0
        val avgEyeOpen = (leftOpen + rightOpen) / 2.0
        // Maps eye openness linearly onto 0.05..0.40: closed eyes give 0.05, open eyes 0.40, and
        // 0.5 gives 0.225.
        val ear = 0.05 + 0.35 * avgEyeOpen

        val smilingProbability = face.smilingProbability?.toDouble() ?: 0.0
        val mouthOpen = mouthOpenRatio(face, h)

        return FaceFrameSignals(
            faceDetected = true,
            earAvg = ear,
            yawRatio = turnLR,
            faceCentered = isCentered && sizeOk,
            brightness = 128.0, // neutral default; not measured here
            smileScore = smilingProbability,
            mouthOpenRatio = mouthOpen,
        )
    }

    private fun mouthOpenRatio(face: Face, frameHeight: Double): Double {
        val upperLip = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points
        val lowerLip = face.getContour(FaceContour.LOWER_LIP_TOP)?.points
        if (upperLip.isNullOrEmpty() || lowerLip.isNullOrEmpty()) return 0.0

        // Averages the y of each lip edge. For example, 510 and 540 over a 300-pixel-high box give
        // a ratio of 0.1.
        val upperMid = upperLip.map { it.y }.average()
        val lowerMid = lowerLip.map { it.y }.average()
        val gap = abs(lowerMid - upperMid)
        val faceHeight = face.boundingBox.height().toDouble()
        return if (faceHeight > 0) (gap / faceHeight).coerceIn(0.0, 1.0) else 0.0
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun bitmapFromProxy(imageProxy: ImageProxy, facing: CameraFacing, rotationDegrees: Int): Bitmap? {
        imageProxy.image ?: return null
        return try {
            val frameBitmap = imageProxy.toBitmap()
            // Rotation comes before mirroring so the flip runs across the upright image. Any
            // conversion error yields null instead of failing the frame.
            val rotated = applyRotation(frameBitmap, rotationDegrees)
            // Mirror front-camera frames so they match the self view.
            if (facing == CameraFacing.FRONT) mirrorHorizontal(rotated) else rotated
        } catch (_: Throwable) {
            null
        }
    }

    private fun applyRotation(src: Bitmap, degrees: Int): Bitmap {
        // Zero degrees returns the same instance. Other angles produce a new, filtered bitmap.
        if (degrees == 0) return src
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    private fun mirrorHorizontal(src: Bitmap): Bitmap {
        val matrix = Matrix().apply { preScale(-1f, 1f) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }
}

/*
 * Helpers that estimate a bitmap's average luminance by sparse sampling and encode a bitmap as a
 * JPEG data URL.
 */
fun bitmapBrightness(bitmap: Bitmap, stride: Int = 16): Double {
    val w = bitmap.width
    val h = bitmap.height
    if (w <= 0 || h <= 0) return 128.0
    var total = 0.0
    var count = 0
    var y = 0
    while (y < h) {
        var x = 0
        while (x < w) {
            val pixel = bitmap.getPixel(x, y)
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            // Rec. 709 luma weights with alpha ignored. At stride 16, a 64x32 bitmap reads 8
            // pixels, and stride must be positive for the loops to advance.
            total += 0.2126 * r + 0.7152 * g + 0.0722 * b
            count++
            x += stride
        }
        y += stride
    }
    return if (count > 0) total / count else 128.0
}

fun bitmapToDataUrl(bitmap: Bitmap, quality: Int = 92): String {
    val stream = ByteArrayOutputStream()
    // Quality is clamped to 50..100, and NO_WRAP keeps the Base64 on one line.
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 100), stream)
    val bytes = stream.toByteArray()
    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    return "data:image/jpeg;base64,$base64"
}
