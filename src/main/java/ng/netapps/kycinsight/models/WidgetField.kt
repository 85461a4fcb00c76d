/*
 * One input of a section: its id (the key of its value), the name it is submitted under, the
 * label shown, its kind and whether it is required. Choice kinds carry options, upload kinds a
 * docType, and a sysSelect field the providers it lets the user choose between.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * alreadySupplied marks a field whose value the service already holds, so an update flow may
 * leave it out.
 */
@Serializable
data class WidgetField(
    val id: String,
    val name: String,
    val label: String,
    val kind: FieldKind,
    val required: Boolean = false,
    val options: List<WidgetOption>? = null,
    val docType: String? = null,
    val sysSelectOptions: List<SysSelectOption>? = null,
    val alreadySupplied: Boolean? = null,
)
