/*
 * Serializable consent disclosure scope holding an id, an optional summary and the fields it
 * covers.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
public data class ConsentDisclosureScope(
    val scopeId: String,
    val summary: String? = null,
    val fields: List<ConsentDisclosureField>
)
