/*
 * Response model with success and error flags and optional details.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding; success and error may not.
 */
@Serializable
data class CacExecuteResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val requirementState: String? = null,
    val kycSubmissionId: String? = null,
    val results: List<CacExecuteResultRow>? = null,
)
