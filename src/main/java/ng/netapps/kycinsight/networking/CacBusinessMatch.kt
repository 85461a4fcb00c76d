/*
 * Serializable record of one business match, where only id must be present.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * The other fields default to null, so input that lacks their keys still decodes.
 */
@Serializable
data class CacBusinessMatch(
    val id: String,
    val name: String? = null,
    val rcNumber: String? = null,
    val address: String? = null,
    val type: String? = null,
    val status: String? = null,
    val registrationDate: String? = null,
)
