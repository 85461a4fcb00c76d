/*
 * Optional provider data holding the submitted fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * An absent kycPayload yields null, not an empty list.
 */
@Serializable
data class RawProviderData(
    val kycPayload: List<RawSubmittedField>? = null
)
