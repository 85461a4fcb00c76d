/*
 * Serializable model of one section: provider, fields, status, submitted values, and whether an
 * update is required and why.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input.
 */
@Serializable
data class WidgetSection(
    val id: String,
    val name: String,
    val status: WidgetStatus,
    val providerId: String,
    val providerType: String,
    val fields: List<WidgetField>,
    val submittedValues: Map<String, AnyCodable>? = null,
    val requiresUpdate: Boolean = false,
    val requiresUpdateReason: RequiresUpdateReason? = null,
)
