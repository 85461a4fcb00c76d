/*
 * Models a decoded customer session: a process token, optional descriptive fields, and its levels.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * Input lacking processToken or levels fails to decode; the other fields default to null.
 */
@Serializable
data class RawCustomerSession(
    val processToken: String,
    val merchantId: String? = null,
    val status: String? = null,
    val userRef: String? = null,
    val slug: String? = null,
    val name: String? = null,
    val levels: List<RawLevel>
)
