/*
 * Stand-in for what is in front of the device's camera, which a run sets: a face or none (its box
 * in the frame, head turn, eye openness, smile, lip gap) and the light. The CameraX stand-in turns
 * it into frames; the ML Kit face-detection stand-in reports the face a frame carries.
 */
package stubs.camera

import android.graphics.Rect
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

object CameraScene {
    const val WIDTH = 240
    const val HEIGHT = 320

    /**
     * yawDegrees is the detector's head Euler Y (negative reads as turned left); eyesOpen and
     * smiling are 0..1; lipGap is the gap between the lips as a share of the face's height.
     */
    data class Face(
        val box: Rect = Rect(80, 100, 160, 220),
        val yawDegrees: Float = 0f,
        val eyesOpen: Float = 1f,
        val smiling: Float = 0f,
        val lipGap: Float = 0f,
    )

    @Volatile var face: Face? = null
    /** Luma of the scene, 0..255. */
    @Volatile var light: Int = 160
    /** False on a device without a camera: binding fails. */
    @Volatile var hasCamera: Boolean = true
    /** Frames the face detector has looked at. */
    @Volatile var framesSeen: Int = 0

    fun reset() {
        face = null
        light = 160
        hasCamera = true
        framesSeen = 0
    }
}

/** One captured frame as a YUV_420_888 image of the scene's light, carrying what was in front of the camera. */
class SceneFrame(val face: CameraScene.Face?, private val light: Int) : Image() {
    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    private val planes: Array<Image.Plane> = arrayOf(
        Plane(ByteBuffer.wrap(ByteArray(CameraScene.WIDTH * CameraScene.HEIGHT) { light.toByte() }), CameraScene.WIDTH),
        Plane(ByteBuffer.wrap(ByteArray(CameraScene.WIDTH * CameraScene.HEIGHT / 4) { 128.toByte() }), CameraScene.WIDTH / 2),
        Plane(ByteBuffer.wrap(ByteArray(CameraScene.WIDTH * CameraScene.HEIGHT / 4) { 128.toByte() }), CameraScene.WIDTH / 2),
    )
    private val timestamp = System.nanoTime()

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = CameraScene.WIDTH
    override fun getHeight() = CameraScene.HEIGHT
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() = Unit
}
