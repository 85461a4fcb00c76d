/*
 * Serializable record of one level: its name, slug, status and raw provider entries.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class RawLevel(
    val levelName: String,
    val levelSlug: String,
    val status: String,
    val providersInfo: List<RawProvider>
)
