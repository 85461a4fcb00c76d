/*
 * Helpers that estimate a bitmap's average luminance by sparse sampling and encode a bitmap as a
 * JPEG data URL.
 */
@file:JvmName("FaceLandmarkDetectorKt")

package ng.netapps.kycinsight.liveness

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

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
