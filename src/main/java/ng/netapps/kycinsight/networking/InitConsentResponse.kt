/*
 * Carries a serializable response made of two required flags plus optional consent session,
 * widget, disclosure and identifier details.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Only success and error lack defaults, so decoding fails if either is missing, while any other
 * absent field becomes null.
 */
@Serializable
data class InitConsentResponse(
    val success: Boolean,
    val error: Boolean,
    val message: String? = null,
    val consentAcceptanceId: String? = null,
    val consentSessionId: String? = null,
    val expiresAt: String? = null,
    val mode: String? = null,
    val widgetConfig: ConsentWidgetConfig? = null,
    val providerType: String? = null,
    val levelName: String? = null,
    val disclosureScope: ConsentDisclosureScope? = null,
    val identifierFields: List<ConsentIdentifierField>? = null,
)
