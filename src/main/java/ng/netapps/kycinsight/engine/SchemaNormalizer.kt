/*
 * Turns the service's customer session into the widget's schema: each level becomes a step, each
 * provider a section, each raw field a WidgetField whose id is its name, and the provider's
 * submitted kycPayload the section's submittedValues keyed by field id. A provider approved or
 * pending whose submission lacks a required field that the form sends in the payload needs an
 * update; one pending with nothing submitted is only a placeholder and needs one too.
 */
package ng.netapps.kycinsight.engine

import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.RawCustomerSession
import ng.netapps.kycinsight.models.RawProvider
import ng.netapps.kycinsight.models.RequiresUpdateReason
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep

object SchemaNormalizer {

    /** Kinds whose answer never travels in kycPayload, so a payload cannot show them missing. */
    private val nonPayloadKinds = setOf(
        FieldKind.SYS_SELECT, FieldKind.BVN, FieldKind.NIN_CONSENT, FieldKind.DRIVERS_LICENSE_CONSENT,
        FieldKind.PASSPORT_CONSENT, FieldKind.CAC_CONSENT, FieldKind.CAC_BUSINESS_LOOKUP,
    )

    /** @throws IllegalStateException when the service returned no session. */
    fun normalize(raw: RawCustomerSession?): WidgetSchema {
        val session = raw ?: throw IllegalStateException("The KYC service returned no customer session.")
        val steps = session.levels.map { level ->
            val sections = level.providersInfo.map { section(it) }
            WidgetStep(
                id = level.levelSlug,
                name = level.levelName,
                slug = level.levelSlug,
                status = status(level.status),
                sections = sections,
                requiresUpdate = sections.any { it.requiresUpdate },
            )
        }
        return WidgetSchema(session.processToken, steps)
    }

    private fun section(provider: RawProvider): WidgetSection {
        val payload = provider.data?.kycPayload
        val submitted = payload?.associate { it.field to (it.value ?: AnyCodable.Null) } ?: emptyMap()
        val status = status(provider.status)
        val locked = status == WidgetStatus.APPROVED || status == WidgetStatus.PENDING
        val payloadFields = provider.fields.filter { it.required && it.type !in nonPayloadKinds }
        val reason = when {
            !locked || payloadFields.isEmpty() -> null
            payload.isNullOrEmpty() ->
                if (status == WidgetStatus.PENDING) RequiresUpdateReason.PENDING_PLACEHOLDER else null
            payloadFields.any { it.name !in submitted } -> RequiresUpdateReason.REQUIREMENTS_CHANGED
            else -> null
        }
        val fields = provider.fields.map { f ->
            WidgetField(
                id = f.name,
                name = f.name,
                label = f.label ?: f.name,
                kind = f.type,
                required = f.required,
                options = f.options,
                docType = f.docType,
                sysSelectOptions = f.sysSelectOptions,
                alreadySupplied = f.name in submitted,
            )
        }
        // Uploads are submitted as their file id but held by the form as {fileId}.
        val values = submitted.mapValues { (name, v) ->
            val kind = fields.firstOrNull { it.name == name }?.kind
            if (kind == FieldKind.FILE || kind == FieldKind.IMAGE) {
                AnyCodable.ObjectValue(mapOf("fileId" to v))
            } else {
                v
            }
        }
        return WidgetSection(
            id = provider.id,
            name = provider.shortName ?: provider.service,
            status = status,
            providerId = provider.id,
            providerType = provider.type,
            fields = fields,
            submittedValues = values.ifEmpty { null },
            requiresUpdate = reason != null,
            requiresUpdateReason = reason,
        )
    }

    /** Unknown or missing statuses count as not yet started. */
    private fun status(raw: String?): WidgetStatus =
        WidgetStatus.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: WidgetStatus.INITIALIZED
}
