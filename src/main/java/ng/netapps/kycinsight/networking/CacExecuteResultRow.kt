/*
 * Serializable result of one check; billed, success and message default to null when their keys
 * are absent.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class CacExecuteResultRow(
    val check: String,
    val billed: Boolean? = null,
    val success: Boolean? = null,
    val message: String? = null,
)
