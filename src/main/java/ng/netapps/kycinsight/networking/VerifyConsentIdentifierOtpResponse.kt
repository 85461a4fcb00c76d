/*
 * Models the serialized OTP verification reply; message and code default to null when the payload
 * omits them.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyConsentIdentifierOtpResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val code: String? = null
)
