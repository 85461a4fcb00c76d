/*
 * Holds a requirement's status for kotlinx.serialization decoding; only requirementState must be
 * present, and every other field becomes null when missing from the input.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class RequirementStatusResponse(
    val consentAcceptanceId: String? = null,
    val requirementState: String,
    val consentStatus: String? = null,
    val decisionResult: String? = null,
    val kycSubmissionId: String? = null,
    val kycSubmissionStatus: String? = null,
    val consentGivenAt: String? = null,
    val webhookReceivedAt: String? = null,
    val finalizedAt: String? = null
)
