/*
 * Optional device details for a liveness submission; every field defaults to null.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class LivenessDeviceMetaInput(
    val userAgent: String? = null,
    val platform: String? = null,
    val cameraLabel: String? = null,
)
