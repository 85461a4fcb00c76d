/*
 * Holds the server's reply to a consent identifier submission: success and error flags plus
 * optional details.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null are optional, so replies that leave them out still decode.
 */
@Serializable
data class SubmitConsentIdentifierResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val phoneHint: String? = null,
    val otpSentAt: String? = null,
    val code: String? = null,
)
