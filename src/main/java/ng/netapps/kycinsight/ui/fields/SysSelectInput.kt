/*
 * A sysSelect field: the user picks one of its providers by label, which stores
 * {selectedType: providerType} as the field's value, and then fills that option's sub-fields with
 * the same inputs as plain fields, each under its own id (the session mirrors them into the
 * parent on submit). Picking another option starts a fresh value and shows its sub-fields.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.state.KYCWidgetSession

@Composable
internal fun SysSelectInput(
    session: KYCWidgetSession,
    schema: WidgetSchema,
    section: WidgetSection,
    field: WidgetField,
    value: AnyCodable?,
) {
    val values by session.values.collectAsState()
    val options = field.sysSelectOptions.orEmpty()
    val selectedType = value?.dictValue?.get("selectedType")?.stringValue
    val chosen = options.firstOrNull { it.providerType == selectedType }
    OptionPicker(
        label = field.label,
        shown = chosen?.label,
        items = options,
        selectedId = selectedType,
        idFor = { (it as SysSelectOption).providerType },
        labelFor = { (it as SysSelectOption).label },
        onPick = { session.setValue(field.id, AnyCodable.of(mapOf("selectedType" to (it as SysSelectOption).providerType))) },
    )
    chosen?.fields?.forEach { sub -> FieldInput(session, schema, section, sub, values[sub.id]) }
}
