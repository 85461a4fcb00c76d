/*
 * Deserializes a state record, reading id from "_id", with an optional code and optional lgas
 * list.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationState(
    @SerialName("_id") val id: String,
    val name: String,
    val code: String? = null,
    val lgas: List<String>? = null
)
