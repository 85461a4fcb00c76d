/*
 * Groups a selfie image, liveness images and an optional liveness session id.
 */
package ng.netapps.kycinsight.ui

data class LivenessFieldValue(
    val selfieImage: String,
    val livelinessImages: List<String>,
    val livenessSessionId: String?
)
