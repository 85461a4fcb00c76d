/*
 * Checks how `BuildSubmission.build` turns one section's answers into the service payload. The
 * `build` helper wraps the fields in a single section and step. Field i gets id "id$i", name
 * "name$i" and required = true, and its value is keyed by the id. `items()` flattens `kycPayload`
 * into field/value pairs, so the asserted names show which fields were sent.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BuildSubmissionTest {
    private fun build(vararg fields: Pair<FieldKind, Any?>): BuildSubmission.BuiltPayload {
        val widgetFields = fields.mapIndexed { i, (kind, _) -> WidgetField("id$i", "name$i", "L$i", kind, true) }
        val section = WidgetSection("sec", "Sec", WidgetStatus.INITIALIZED, "prov_1", "kyc_type", widgetFields)
        val step = WidgetStep("t1", "Tier", "tier_1", WidgetStatus.INITIALIZED, listOf(section))
        // Null answers are left out of the value map entirely, so they reach `build` as
        // unanswered.
        val values = fields.mapIndexedNotNull { i, (_, v) -> v?.let { "id$i" to AnyCodable.of(it) } }.toMap()
        return BuildSubmission.build("tok", step, section, values)
    }

    private fun BuildSubmission.BuiltPayload.items() = kycPayload.map { it.field to it.value }

    @Test
    fun plainValuesAreSentAsStringsUnderTheFieldNameAndEmptiesDropped() {
        val p = build(
            FieldKind.NUMBER to 42.0, FieldKind.NUMBER to 2.5, FieldKind.CHECKBOX to true, FieldKind.TEXT to "",
            FieldKind.TEXT to null, FieldKind.SELECT to "f",
        )
        // 42.0 is sent as "42" while 2.5 stays "2.5"; the empty text (name3) and the null (name4)
        // are dropped.
        assertEquals(listOf("name0" to "42", "name1" to "2.5", "name2" to "true", "name5" to "f"), p.items())
        assertEquals(
            mapOf("processToken" to "tok", "providerId" to "prov_1", "kycType" to "kyc_type", "levelSlug" to "tier_1",
                "kycPayload" to p.kycPayload.map { it.toDictionary() }),
            p.toVariable(),
        )
    }

    @Test
    fun compositeKindsSendTheirIdsAndConsentIsLifted() {
        val p = build(
            FieldKind.FILE to mapOf("fileId" to "file_1", "fileName" to "a.pdf"),
            FieldKind.LOCATION to mapOf("_id" to "ng", "name" to "Nigeria"),
            FieldKind.LIVENESS to mapOf("selfieImage" to "data:selfie", "livelinessImages" to listOf("f1", 3, "f2")),
            FieldKind.CAC_BUSINESS_LOOKUP to mapOf("kycSubmissionId" to "sub"),
            FieldKind.NIN_CONSENT to mapOf("consentAcceptanceId" to "acc", "consentReference" to "ref"),
        )
        // A file is sent by `fileId` and a location by `_id`. Liveness sends its selfie under the
        // field name plus a "liveliness_images" entry, a JSON array of the string frames only, so
        // the 3 is dropped. The CAC lookup (name3) and the NIN consent send no item.
        assertEquals(
            listOf("name0" to "file_1", "name1" to "ng", "name2" to "data:selfie", "liveliness_images" to """["f1","f2"]"""),
            p.items(),
        )
        // The consent ids are lifted out of the NIN answer into their own payload properties.
        assertEquals("acc" to "ref", p.consentAcceptanceId to p.consentReference)
    }

    @Test
    fun sysSelectSendsSubValuesByNameAndTheChosenTypeAsOptionalType() {
        val p = build(
            FieldKind.SYS_SELECT to mapOf(
                "selectedType" to "dl",
                "values" to mapOf("licence" to "ABC123", "consent" to mapOf("consentAcceptanceId" to "acc2")),
            ),
        )
        // Only the chosen option's sub-values are sent, each under its own key; the nested consent
        // is lifted out instead of being sent.
        assertEquals(listOf("licence" to "ABC123"), p.items())
        assertEquals("dl", p.optionalType)
        assertEquals("acc2", p.consentAcceptanceId)
        assertEquals("dl", p.toVariable()["optionalType"])
        // A consent reference that was never given is left out of the variables instead of being
        // sent as null.
        assertFalse(p.toVariable().containsKey("consentReference"))
    }
}
