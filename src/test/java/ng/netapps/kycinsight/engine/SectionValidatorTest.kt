/*
 * Checks `SectionValidator`, which returns an error message or null for one field and a map of
 * messages by field id for a section. The `check` helper builds a field with id and name "f" and
 * label "Answer", so required errors read "Answer is required.". It wraps the value with
 * `AnyCodable.of`, or passes null for a missing answer.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.SysSelectOption
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SectionValidatorTest {
    private fun field(kind: FieldKind, required: Boolean = true, label: String = "Answer") =
        WidgetField("f", "f", label, kind, required)

    private fun check(kind: FieldKind, value: Any?, required: Boolean = true) =
        SectionValidator.validate(field(kind, required), value?.let { AnyCodable.of(it) })

    @Test
    fun requiredValuesMustBePresentAndOptionalBlanksPass() {
        // Whitespace-only text and an unticked checkbox both count as missing, while an optional
        // blank passes without a format check.
        assertEquals("Answer is required.", check(FieldKind.TEXT, "   "))
        assertEquals("Answer is required.", check(FieldKind.CHECKBOX, false))
        assertNull(check(FieldKind.CHECKBOX, true))
        assertNull(check(FieldKind.EMAIL, "", required = false))
        // A file or image answer is complete only with a `fileId`; a `fileName` alone fails.
        assertEquals("Answer is required.", check(FieldKind.FILE, mapOf("fileName" to "a.pdf")))
        assertNull(check(FieldKind.IMAGE, mapOf("fileId" to "file_1")))
        // Liveness and NIN consent use their own messages, and a bare `fileId` or a plain string
        // does not satisfy them.
        assertEquals("Please complete the photo capture.", check(FieldKind.LIVENESS, mapOf("fileId" to "x")))
        assertEquals("Please complete NIN verification.", check(FieldKind.NIN_CONSENT, "done"))
        assertNull(check(FieldKind.CAC_BUSINESS_LOOKUP, mapOf("_id" to "biz")))
    }

    @Test
    fun formatsAreCheckedOnlyWhenAValueIsGiven() {
        // In these examples an email without a dotted domain fails. A number may be negative and
        // fractional. A URL needs a scheme and no spaces. Time is checked on a 24-hour clock, so
        // 24:00 fails and 23:59 passes.
        assertEquals("Enter a valid email address.", check(FieldKind.EMAIL, "ada@example"))
        assertNull(check(FieldKind.EMAIL, "ada@example.com"))
        assertEquals("Enter a valid number.", check(FieldKind.NUMBER, "12a"))
        assertNull(check(FieldKind.NUMBER, "-12.5"))
        assertEquals("Enter a valid URL (e.g. https://example.com).", check(FieldKind.URL, "example.com"))
        assertEquals("Enter a valid URL (e.g. https://example.com).", check(FieldKind.URL, "https://exa mple.com"))
        assertNull(check(FieldKind.URL, "https://example.com/a"))
        assertEquals("Enter a valid time (HH:MM, 24-hour).", check(FieldKind.TIME, "24:00"))
        assertNull(check(FieldKind.TIME, "23:59"))
    }

    @Test
    fun sysSelectChecksTheChosenOptionsRequiredSubFields() {
        // The sub-field's answer is looked up under its name "nin" in `values`, not under its id
        // "nin_no".
        val sub = WidgetField("nin_no", "nin", "NIN", FieldKind.TEXT, true)
        val sys = WidgetField(
            "id", "id", "ID type", FieldKind.SYS_SELECT, true,
            sysSelectOptions = listOf(SysSelectOption("p1", "nin", "NIN", listOf(sub))),
        )
        // A missing answer fails on the select's own label. A chosen option fails on its first
        // empty required sub-field.
        assertEquals("ID type is required.", SectionValidator.validate(sys, null))
        assertEquals("NIN is required.", SectionValidator.validate(sys, AnyCodable.of(mapOf("selectedType" to "nin"))))
        assertNull(SectionValidator.validate(sys, AnyCodable.of(mapOf("selectedType" to "nin", "values" to mapOf("nin" to "123")))))
        // A selected type that matches no option has no sub-fields to check, so it passes.
        assertNull(SectionValidator.validate(sys, AnyCodable.of(mapOf("selectedType" to "other"))))
    }

    @Test
    fun aSectionReportsErrorsByFieldIdAndAnUpdateSkipsSuppliedFields() {
        val fields = listOf(
            WidgetField("a", "a", "A", FieldKind.TEXT, true, alreadySupplied = true),
            WidgetField("b", "b", "B", FieldKind.TEXT, true, alreadySupplied = false),
        )
        val section = WidgetSection("s", "S", WidgetStatus.INITIALIZED, "s", "t", fields)
        // When the section needs an update, fields marked `alreadySupplied` are not checked again,
        // so only "b" is reported.
        assertEquals(mapOf("a" to "A is required.", "b" to "B is required."), SectionValidator.validate(section, emptyMap()))
        assertEquals(mapOf("b" to "B is required."), SectionValidator.validate(section.copy(requiresUpdate = true), emptyMap()))
    }
}
