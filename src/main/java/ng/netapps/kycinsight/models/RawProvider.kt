/*
 * Serializable provider record with required fields and optional submitted data.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "_id" fills id, and missing optional keys become null.
 */
@Serializable
data class RawProvider(
    @SerialName("_id") val id: String,
    val service: String,
    val type: String,
    val shortName: String? = null,
    val status: String? = null,
    val fields: List<RawField>,
    val data: RawProviderData? = null
)
