/*
 * Deserializes a country record, reading id from the JSON key "_id"; code may be absent.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationCountry(
    @SerialName("_id") val id: String,
    val name: String,
    val code: String? = null
)
