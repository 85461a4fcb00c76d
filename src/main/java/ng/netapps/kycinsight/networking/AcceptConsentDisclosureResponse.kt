/*
 * Serializable reply with success and error flags and an optional message.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class AcceptConsentDisclosureResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null
)
