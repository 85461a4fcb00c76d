/*
 * Checks `SchemaNormalizer.normalize`, which turns a raw customer session into widget steps and
 * sections. The session text is parsed with `GraphQLClient.JSON_PARSE` and has one level whose
 * providers come from `provider`. That helper always gives three fields: a required text field
 * with a label, a required file field without one, and an optional field of an unknown type. Its
 * payload becomes the provider's submitted data, or `data` is null when none is given.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.RawCustomerSession
import ng.netapps.kycinsight.models.RequiresUpdateReason
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.networking.GraphQLClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SchemaNormalizerTest {
    private fun provider(id: String, status: String, payload: String?) = """
        {"_id":"$id","service":"Service $id","type":"type_$id","status":"$status",
         "fields":[{"name":"full","label":"Full name","type":"text","required":true},
                   {"name":"doc","type":"file","required":true},
                   {"name":"odd","type":"hologram"}],
         "data":${payload?.let { """{"kycPayload":$it}""" } ?: "null"}}
    """

    private fun normalize(vararg providers: String) = SchemaNormalizer.normalize(
        GraphQLClient.JSON_PARSE.decodeFromString(
            RawCustomerSession.serializer(),
            """{"processToken":"tok","levels":[{"levelName":"Basic","levelSlug":"tier_1","status":"pending",
                "providersInfo":[${providers.joinToString(",")}]}]}""",
        ),
    )

    @Test
    fun levelsBecomeStepsAndProvidersSectionsWithTheirFieldsAndValues() {
        val schema = normalize(provider("p1", "REJECTED", """[{"field":"full","value":"Ada"},{"field":"doc","value":"file_9"}]"""))
        assertEquals("tok", schema.processToken)
        val step = schema.steps.single()
        // The step takes both its id and its slug from `levelSlug`, and the lowercase "pending"
        // becomes `PENDING`.
        assertEquals(listOf("tier_1", "Basic", "tier_1", WidgetStatus.PENDING), listOf(step.id, step.name, step.slug, step.status))
        val section = step.sections.single()
        // `_id` is both the section id and the provider id; uppercase "REJECTED" is read just as
        // the lowercase statuses are.
        assertEquals(listOf("p1", "Service p1", "p1", "type_p1", WidgetStatus.REJECTED), listOf(section.id, section.name, section.providerId, section.providerType, section.status))
        // "hologram" is not rejected; it is kept as `UNKNOWN`, and the unlabelled field falls back
        // to its name as its label.
        assertEquals(listOf(FieldKind.TEXT, FieldKind.FILE, FieldKind.UNKNOWN), section.fields.map { it.kind })
        assertEquals(listOf("Full name", "doc"), section.fields.take(2).map { it.label })
        // A submitted file value given as a bare string becomes a map with `fileId`, matching the
        // shape file answers take elsewhere.
        assertEquals(
            mapOf("full" to AnyCodable.StringValue("Ada"), "doc" to AnyCodable.of(mapOf("fileId" to "file_9"))),
            section.submittedValues,
        )
        // A rejected section that has every required answer does not need an update.
        assertFalse(section.requiresUpdate)
    }

    @Test
    fun submittedSectionsMissingRequiredAnswersNeedAnUpdate() {
        // The four cases are: approved but missing the required file, pending with no data,
        // approved and complete, and not yet submitted.
        val schema = normalize(
            provider("changed", "approved", """[{"field":"full","value":"Ada"}]"""),
            provider("placeholder", "pending", null),
            provider("complete", "approved", """[{"field":"full","value":"Ada"},{"field":"doc","value":"f"}]"""),
            provider("fresh", "initialized", null),
        )
        val sections = schema.steps.single().sections
        assertEquals(
            listOf(RequiresUpdateReason.REQUIREMENTS_CHANGED, RequiresUpdateReason.PENDING_PLACEHOLDER, null, null),
            sections.map { it.requiresUpdateReason },
        )
        assertEquals(listOf(true, true, false, false), sections.map { it.requiresUpdate })
        // Only the answered "full" field counts as already supplied; the missing file and the
        // optional unknown field do not.
        assertEquals(listOf(true, false, false), sections[0].fields.map { it.alreadySupplied })
        // A single section needing an update is enough to flag its step.
        assertTrue(schema.steps.single().requiresUpdate)
        assertNull(sections[3].submittedValues)
    }

    @Test
    fun aMissingSessionIsALoadError() {
        // A null session is thrown as `IllegalStateException` instead of yielding an empty schema.
        assertThrows(IllegalStateException::class.java) { SchemaNormalizer.normalize(null) }
    }
}
