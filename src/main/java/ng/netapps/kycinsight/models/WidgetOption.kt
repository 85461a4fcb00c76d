/*
 * Holds two strings, a label and a value, encodable through kotlinx.serialization.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class WidgetOption(
    val label:String,
    val value:String,
)
