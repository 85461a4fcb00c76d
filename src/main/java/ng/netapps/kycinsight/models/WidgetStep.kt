/*
 * Serializable step record carrying status, sections and an update flag.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * Input without requiresUpdate decodes it as false.
 */
@Serializable
data class WidgetStep(
    val id: String,
    val name: String,
    val slug: String,
    val status: WidgetStatus,
    val sections: List<WidgetSection>,
    val requiresUpdate: Boolean = false
)
