/*
 * Serializable search reply; success and error must be present, while message and matches default
 * to null.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacSearchResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val matches: List<CacBusinessMatch>? = null,
)
