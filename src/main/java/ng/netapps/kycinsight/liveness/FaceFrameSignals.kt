/*
 * Carries the face measurements for one camera frame as an immutable value, with EMPTY as the
 * default for a frame where no face was found.
 */
package ng.netapps.kycinsight.liveness

/**
 * Per-frame face signal bundle.
 */
data class FaceFrameSignals(
    val faceDetected: Boolean,
    val earAvg: Double,
    val yawRatio: Double,
    val faceCentered: Boolean,
    val brightness: Double,
    val smileScore: Double,
    val mouthOpenRatio: Double,
) {
    companion object {
        /**
         * Marks the face as neither detected nor centered and fills every numeric field with a
         * fixed value, so a frame without a face still yields a complete bundle.
         */
        val EMPTY = FaceFrameSignals(
            faceDetected = false,
            earAvg = 1.0,
            yawRatio = 0.5,
            faceCentered = false,
            brightness = 128.0,
            smileScore = 0.0,
            mouthOpenRatio = 0.0,
        )
    }
}
