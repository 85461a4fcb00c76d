/*
 * Carries a finalize-requirement reply, decoded and encoded by kotlinx.serialization from these
 * named fields.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be absent when decoding; the other three are required.
 */
@Serializable
data class FinalizeRequirementResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val requirementState: String,
    val kycSubmissionId: String? = null,
    val alreadyFinalized: Boolean? = null
)
