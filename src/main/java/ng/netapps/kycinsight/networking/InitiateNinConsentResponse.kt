/*
 * Reply to initiateNinConsent: the consent session and the provider page that collects the
 * consent.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class InitiateNinConsentResponse(
    val sessionId: String,
    val widgetUrl: String,
    val clientId: String? = null,
    val scope: String? = null,
    val userRef: String? = null,
)
