/*
 * Serializable pairing of a process token with its list of WidgetStep entries.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class WidgetSchema(
    val processToken:String,
    val steps: List<WidgetStep>
)
