/*
 * Turns one section's answers, keyed by field id, into a submission payload. build walks the
 * section's fields in order and converts each answer by its field kind into field/value items.
 * Along the way it lifts consent ids and the sys-select choice out to top-level values. It then
 * wraps everything with the section's provider and the step slug in BuiltPayload, whose toVariable
 * (with each item's toDictionary) yields plain maps. Nothing is kept between calls, because each
 * build uses its own local list and variables.
 */
package ng.netapps.kycinsight.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStep

/**
 * Builds the KYC submission variables from a filled step's answers.
 *
 * Kept side-effect-free. The key set matters: CAC_BUSINESS_LOOKUP is dropped,
 * consent adds only consentAcceptanceId/consentReference, sys-select drops
 * sub-field consent entries, liveness emits the selfie plus liveliness_images.
 * Items with an empty value are left out.
 */
object BuildSubmission {

    /**
     * One kycPayload entry. field is the section field's name, a sys-select sub-field key, or
     * liveliness_images, and value is already a string.
     */
    data class KycPayloadItem(
        val field: String,
        val value: String,
        val type: String? = null,
    ) {
        fun toDictionary(): Map<String, Any> {
            val m = mutableMapOf<String, Any>("field" to field, "value" to value)
            // build never passes a type, so the maps it produces hold only field and value.
            type?.let { m["type"] = it }
            return m
        }
    }

    data class BuiltPayload(
        val processToken: String,
        val providerId: String,
        val kycType: String,
        val levelSlug: String?,
        val optionalType: String?,
        val kycPayload: List<KycPayloadItem>,
        val consentAcceptanceId: String?,
        val consentReference: String?,
    ) {
        /** Variables map for the submission; optional keys are only set when present. */
        fun toVariable(): Map<String, Any> {
            // The four required keys are always present, with kycPayload turned into a list of
            // per-item maps.
            val d = mutableMapOf<String, Any>(
                "processToken" to processToken,
                "providerId" to providerId,
                "kycType" to kycType,
                "kycPayload" to kycPayload.map { it.toDictionary() },
            )
            levelSlug?.let { d["levelSlug"] = it }
            optionalType?.let { d["optionalType"] = it }
            consentAcceptanceId?.let { d["consentAcceptanceId"] = it }
            consentReference?.let { d["consentReference"] = it }
            return d
        }
    }

    /** `values` is keyed by field id. */
    fun build(
        processToken: String,
        step: WidgetStep,
        section: WidgetSection,
        values: Map<String, AnyCodable>,
    ): BuiltPayload {
        val items = mutableListOf<KycPayloadItem>()
        // These are overwritten rather than merged, so when several fields carry consent or a
        // sys-select choice, the last one in section order wins.
        var optionalType: String? = null
        var consentAcceptanceId: String? = null
        var consentReference: String? = null

        // Whole numbers lose their decimal part: 42.0 gives "42", while 2.5 stays "2.5". Objects
        // and arrays become JSON text, and if encoding throws, the result is "" and the item is
        // later dropped.
        fun stringify(v: AnyCodable?): String = when (v) {
            null -> ""
            AnyCodable.Null -> ""
            is AnyCodable.StringValue -> v.value
            is AnyCodable.NumberValue -> if (v.value.toLong().toDouble() == v.value) v.value.toLong().toString() else v.value.toString()
            is AnyCodable.BoolValue -> v.value.toString()
            is AnyCodable.ObjectValue, is AnyCodable.ArrayValue ->
                runCatching { v.toJson().toString() }.getOrDefault("")
        }

        for (f in section.fields) {
            val raw = values[f.id]
            when (f.kind) {
                FieldKind.SYS_SELECT -> {
                    val wrapped = raw?.dictValue
                    val selectedType = wrapped?.get("selectedType")?.stringValue
                    // A sys-select answer adds nothing unless it is a dict with a string
                    // selectedType.
                    if (selectedType != null) {
                        optionalType = selectedType
                        val inner = wrapped?.get("values")?.dictValue
                        inner?.forEach { (k, v) ->
                            // sub-consent dict (has consentAcceptanceId) → attach to top-level
                            val vd = v.dictValue
                            val aid = vd?.get("consentAcceptanceId")?.stringValue
                            if (aid != null) {
                                consentAcceptanceId = aid
                                consentReference = vd?.get("consentReference")?.stringValue
                            } else {
                                // Sub-field keys are used directly as field names, not the
                                // sys-select field's own name.
                                items.add(KycPayloadItem(k, stringify(v)))
                            }
                        }
                    }
                }
                FieldKind.NIN_CONSENT,
                FieldKind.DRIVERS_LICENSE_CONSENT,
                FieldKind.PASSPORT_CONSENT,
                -> {
                    val d = raw?.dictValue
                    val aid = d?.get("consentAcceptanceId")?.stringValue
                    // Without a string consentAcceptanceId, the answer is ignored and earlier
                    // consent values stay.
                    if (aid != null) {
                        consentAcceptanceId = aid
                        // The reference is replaced even when missing, so it can become null while
                        // the acceptance id is set.
                        consentReference = d?.get("consentReference")?.stringValue
                    }
                    // not added to kycPayload
                }
                FieldKind.CAC_BUSINESS_LOOKUP ->
                    Unit // not submitted
                FieldKind.LIVENESS -> {
                    val d = raw?.dictValue
                    if (d != null) {
                        // The selfie comes from selfieImage, then fileId; if neither is a string,
                        // the empty value is filtered out.
                        val selfie = d["selfieImage"]?.stringValue
                            ?: d["fileId"]?.stringValue
                            ?: ""
                        items.add(KycPayloadItem(f.name, selfie))
                        // Non-string entries are skipped, so ["a", 3] encodes as ["a"]. An empty
                        // array still yields "[]", which is not empty and is kept.
                        d["livelinessImages"]?.arrayValue?.let { arr ->
                            val jsonArr = JsonArray(
                                arr.mapNotNull { it.stringValue?.let { s -> JsonPrimitive(s) } },
                            )
                            items.add(KycPayloadItem("liveliness_images", jsonArr.toString()))
                        }
                    } else {
                        // This item always has an empty value, so the filter below removes it.
                        items.add(KycPayloadItem(f.name, ""))
                    }
                }
                FieldKind.FILE,
                FieldKind.IMAGE,
                -> {
                    // Only the uploaded file's id is submitted, never the file content.
                    val fid = raw?.dictValue?.get("fileId")?.stringValue ?: ""
                    items.add(KycPayloadItem(f.name, fid))
                }
                FieldKind.LOCATION -> {
                    // Only the location's _id is sent, and nothing is added when it is missing.
                    raw?.dictValue?.get("_id")?.stringValue?.let {
                        items.add(KycPayloadItem(f.name, it))
                    }
                }
                else -> items.add(KycPayloadItem(f.name, stringify(raw)))
            }
        }

        // This applies to every kind, so missing or null answers in the default branch, which
        // stringify to "", never reach kycPayload.
        val filtered = items.filter { it.value.isNotEmpty() }
        // kycType comes from the section's providerType and levelSlug from the step's slug.
        return BuiltPayload(
            processToken = processToken,
            providerId = section.providerId,
            kycType = section.providerType,
            levelSlug = step.slug,
            optionalType = optionalType,
            kycPayload = filtered,
            consentAcceptanceId = consentAcceptanceId,
            consentReference = consentReference,
        )
    }
}
