/*
 * The service's record of one provider field, as listed in RawProvider.fields.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

/**
 * A type outside FieldKind decodes as UNKNOWN (the client coerces unknown enum values to the
 * default), and missing optional keys become null.
 */
@Serializable
data class RawField(
    val name: String,
    val label: String? = null,
    val type: FieldKind = FieldKind.UNKNOWN,
    val required: Boolean = false,
    val options: List<WidgetOption>? = null,
    val docType: String? = null,
    val sysSelectOptions: List<SysSelectOption>? = null,
)
