/*
 * Holds one submitted field by name, with an optional value of any shape and an optional type.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class RawSubmittedField(
    val field: String,
    @Serializable(with = AnyCodableSerializer::class)
    val value: AnyCodable? = null,
    val type: String? = null,
)
