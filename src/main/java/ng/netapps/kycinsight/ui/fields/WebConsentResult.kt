/*
 * Sealed, so a when over its two subclasses needs no else branch.
 */
package ng.netapps.kycinsight.ui.fields

import ng.netapps.kycinsight.KYCWidgetError

/**
 * Outcome of a web consent: a reference on success, or an error.
 */
sealed class WebConsentResult {
    data class Success(val reference: String) : WebConsentResult()
    data class Failure(val error: KYCWidgetError) : WebConsentResult()
}
