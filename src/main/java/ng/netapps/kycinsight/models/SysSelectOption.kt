/*
 * Pairs a provider's id, type and label with that option's list of widget fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
data class SysSelectOption(
    val providerId: String,
    val providerType: String,
    val label: String,
    val fields: List<WidgetField>,
)
