/*
 * Reply to a consent OTP resend: success and error flags, with when the code went out and how
 * many resends this acceptance has had.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class ResendConsentOtpResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val otpSentAt: String? = null,
    val resendCount: Int? = null,
)
