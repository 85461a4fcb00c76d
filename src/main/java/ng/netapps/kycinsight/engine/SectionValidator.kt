/*
 * Checks user-entered widget values against each field's constraints and returns user-facing error
 * messages. The field-level validate first handles composite kinds whose value is a dictionary,
 * recursing into sub-fields for SYS_SELECT. It then applies a shared required check via isEmpty,
 * and finally format checks for email, number, URL and time strings. The section-level overload
 * runs the field check over every field and gathers the results by field id. The object holds no
 * mutable state, so its functions can be called in any order.
 */
package ng.netapps.kycinsight.engine

import java.net.URI
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection

/**
 * Pure validation functions for widget fields and sections.
 */
object SectionValidator {

    val emailRegex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    /**
     * Accepts 24-hour HH:MM with a two-digit hour from 00 to 23, so "09:30" and "23:59" pass but
     * "9:30" and "24:00" fail.
     */
    val timeRegex = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /** @return Error message, or null if value satisfies field constraints. */
    fun validate(field: WidgetField, value: AnyCodable?): String? {
        // Composite types delegate to their own sub-validation.
        when (field.kind) {
            // Every composite branch returns directly, so the generic emptiness and format checks
            // below never run for these kinds. A value that is not a dictionary counts as missing.
            FieldKind.LIVENESS -> {
                val selfie = value?.dictValue?.get("selfieImage")?.stringValue.orEmpty()
                if (selfie.isEmpty() && field.required) return "Please complete the photo capture."
                return null
            }
            FieldKind.FILE, FieldKind.IMAGE -> {
                val uploaded = (value?.dictValue?.get("fileId")?.stringValue).orEmpty()
                if (uploaded.isEmpty() && field.required) return "${field.label} is required."
                return null
            }
            FieldKind.NIN_CONSENT -> {
                val cid = value?.dictValue?.get("consentAcceptanceId")?.stringValue.orEmpty()
                if (cid.isEmpty() && field.required) return "Please complete NIN verification."
                return null
            }
            FieldKind.DRIVERS_LICENSE_CONSENT -> {
                val cid = value?.dictValue?.get("consentAcceptanceId")?.stringValue.orEmpty()
                if (cid.isEmpty() && field.required) return "Please complete Driver's License verification."
                return null
            }
            FieldKind.PASSPORT_CONSENT -> {
                val cid = value?.dictValue?.get("consentAcceptanceId")?.stringValue.orEmpty()
                if (cid.isEmpty() && field.required) return "Please complete International Passport verification."
                return null
            }
            FieldKind.CAC_BUSINESS_LOOKUP -> {
                // Falls back to `_id` when `kycSubmissionId` is absent.
                val id = value?.dictValue?.get("kycSubmissionId")?.stringValue
                    ?: value?.dictValue?.get("_id")?.stringValue.orEmpty()
                if (id.isEmpty() && field.required) return "Please complete the CAC business verification."
                return null
            }
            // An optional sys-select with no selection passes. Otherwise only the required
            // sub-fields of the chosen option are checked, in declaration order, and the first
            // failure is returned.
            FieldKind.SYS_SELECT -> {
                val composite = value?.dictValue
                val selectedType = composite?.get("selectedType")?.stringValue.orEmpty()
                if (selectedType.isEmpty()) {
                    return if (field.required) "${field.label} is required." else null
                }
                val option = field.sysSelectOptions?.firstOrNull { it.providerType == selectedType }
                    ?: return null // unknown type
                val subValues = composite?.get("values")?.dictValue
                    ?: emptyMap()
                for (sub in option.fields) {
                    if (sub.required) {
                        val subVal = subValues[sub.name]
                        val subErr = validate(sub, subVal)
                        if (subErr != null) return subErr
                        // Acts as a second guard when the sub-field's own check returns null,
                        // reporting an empty required sub-value with the "to continue" wording.
                        if (isEmpty(subVal)) return "${sub.label} is required to continue."
                    }
                }
                return null
            }
            else -> Unit
        }

        // Empty optional values skip the format checks, so an optional email left blank is valid.
        val empty = isEmpty(value)
        if (field.required && empty) return "${field.label} is required."
        if (empty) return null

        val str = value?.stringValue.orEmpty()
        when (field.kind) {
            FieldKind.EMAIL -> if (!emailRegex.containsMatchIn(str)) return "Enter a valid email address."
            FieldKind.NUMBER -> if (str.toDoubleOrNull() == null) return "Enter a valid number."
            // URI parsing on its own accepts relative strings such as "example.com", so the "://"
            // test demands an address with a scheme.
            FieldKind.URL ->
                if (!str.contains("://") || !isValidUrl(str)) return "Enter a valid URL (e.g. https://example.com)."
            FieldKind.TIME -> if (!timeRegex.containsMatchIn(str)) return "Enter a valid time (HH:MM, 24-hour)."
            else -> Unit
        }
        return null
    }

    /**
     * A malformed string makes the URI constructor throw, and that maps to false.
     */
    private fun isValidUrl(s: String): Boolean =
        try { URI(s); true } catch (_: Throwable) { false }

    /**
     * Returns an empty map when every checked field passes. Otherwise it holds one message per
     * failing field id.
     */
    fun validate(section: WidgetSection, values: Map<String, AnyCodable>): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        for (field in section.fields) {
            // In an update flow, fields that were already supplied are skipped.
            if (section.requiresUpdate && field.alreadySupplied == true) continue
            val err = validate(field, values[field.id])
            if (err != null) errors[field.id] = err
        }
        return errors
    }

    /**
     * A false boolean counts as empty, so a required boolean field must be true. Variants not
     * listed here are never treated as empty.
     */
    fun isEmpty(value: AnyCodable?): Boolean = when (value) {
        null, is AnyCodable.Null -> true
        is AnyCodable.StringValue -> value.value.trim().isEmpty()
        is AnyCodable.ArrayValue -> value.value.isEmpty()
        is AnyCodable.ObjectValue -> value.value.isEmpty()
        is AnyCodable.BoolValue -> !value.value
        else -> false
    }
}
