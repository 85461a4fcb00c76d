/*
 * Decoded BVN verification status: state is required, and every other field defaults to null when
 * missing.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class BvnStatus(
    val state: BvnStatusState,
    val kycStatus: String? = null,
    val sessionAgeSeconds: Int? = null,
    val verificationUrl: String? = null,
    val message: String? = null,
)
