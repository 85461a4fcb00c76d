/*
 * Runs one KYC widget session: it loads or creates the customer's schema, keeps field values,
 * validation errors and the navigation cursor in StateFlows the UI observes, and submits one
 * section at a time. loadSchema and submitCurrentSection each launch a coroutine in
 * viewModelScope. Loading seeds values from each section's submittedValues and puts the cursor on
 * the first section that still needs input. Submission validates, then either skips the network
 * for sections whose single field already reports completion, finalizes a consent requirement, or
 * posts a plain submission. After success it reloads the schema while keeping the cursor, then
 * advances. Every change the host cares about goes to the optional widget callbacks, and nothing
 * is dispatched while widget is null.
 */
package ng.netapps.kycinsight.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.KYCLivenessVerdict
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.KYCWidgetConfig
import ng.netapps.kycinsight.KYCWidgetError
import ng.netapps.kycinsight.KYCWidgetLevel
import ng.netapps.kycinsight.engine.BuildSubmission
import ng.netapps.kycinsight.engine.SchemaNormalizer
import ng.netapps.kycinsight.engine.SectionValidator
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.DemoSchema
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.models.WidgetStep
import ng.netapps.kycinsight.networking.ConsentAPI
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.GraphQLClientError
import ng.netapps.kycinsight.networking.KycCustomerAPI
import ng.netapps.kycinsight.networking.KycSubmissionAPI
import ng.netapps.kycinsight.networking.LivenessAPI

/**
 * ViewModel-scoped state holder for a single widget session.
 *
 * Holds:
 * - API config + GraphQL client
 * - Resolved schema + navigation position
 * - Per-field values typed as `AnyCodable`
 * - Per-field validation errors and last submission error
 * - Phase ∈ {IDLE, LOADING, READY, SUBMITTING, ERROR}
 */
class KYCWidgetSession(
    val config: KYCWidgetConfig,
    /** The public widget that receives callbacks — may be set after construction. */
    var widget: KYCWidget? = null,
) : ViewModel() {

    /** Internal phase machine. */
    enum class Phase { IDLE, LOADING, READY, SUBMITTING, ERROR }

    // ── State exposed to UI ─────────────────────────────────────────
    private val _phase = MutableStateFlow(Phase.IDLE)
    /**
     * Phase moves IDLE→LOADING→READY or ERROR during a load, and READY→SUBMITTING→READY around a
     * submit; a failed submit returns to READY, not ERROR.
     */
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Null until a load succeeds and cleared at the start of every load, so observers see null
     * while LOADING.
     */
    private val _schema = MutableStateFlow<WidgetSchema?>(null)
    val schema: StateFlow<WidgetSchema?> = _schema.asStateFlow()

    /**
     * Zero-based index into schema.steps; readers use getOrNull because goToSection stores
     * whatever indices it is given.
     */
    private val _currentStepIndex = MutableStateFlow(0)
    val currentStepIndex: StateFlow<Int> = _currentStepIndex.asStateFlow()

    /**
     * Zero-based index into the current step's sections; reset to 0 when advancing to a new step,
     * and set to the last section when goBack crosses into an earlier step.
     */
    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    /**
     * One flat map keyed by field id across all steps; if two sections' submittedValues share a
     * key, the later section in schema order wins during seeding.
     */
    private val _values = MutableStateFlow<Map<String, AnyCodable>>(emptyMap())
    val values: StateFlow<Map<String, AnyCodable>> = _values.asStateFlow()

    /**
     * Field id → message from SectionValidator; replaced wholesale on each validation and pruned
     * one key at a time by setValue.
     */
    private val _fieldErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val fieldErrors: StateFlow<Map<String, String>> = _fieldErrors.asStateFlow()

    /**
     * Set from the finalize message or the thrown exception's message; cleared once a new submit
     * passes validation.
     */
    private val _submissionError = MutableStateFlow<String?>(null)
    val submissionError: StateFlow<String?> = _submissionError.asStateFlow()

    /**
     * Holds the exception message, or the exception class's simple name when the message is null.
     */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * True only after a successful submit of the last section of the last step;
     * refreshSchemaPreservingCursor restores it after the reload resets it.
     */
    private val _completed = MutableStateFlow(false)
    val completed: StateFlow<Boolean> = _completed.asStateFlow()

    // ── Client (created once per session) ───────────────────────────
    val client: GraphQLClient = GraphQLClient(
        endpoint = config.gqlEndpoint,
        publicKey = config.publicKey,
        log = config.debug,
    )

    // ── Approved-level dedup tracker ────────────────────────────────
    private val approvedDispatchedSlugs = mutableSetOf<String>()
    /**
     * approvedDispatchedSlugs holds slugs already reported as fully approved. The first transition
     * pass of this session object only fills it, so levels approved before the first load are not
     * announced; later loads dispatch only newly approved levels. A slug leaves the set when its
     * level stops being fully approved, so it can be announced again.
     */
    private var didSeedApprovedSlugs = false

    /** Build a LivenessAPI bound to this session's client. */
    fun makeLivenessAPI(): LivenessAPI = LivenessAPI(client)

    /** Forward the terminal liveness verdict to the public callback bus. */
    fun dispatchLivenessSubmitted(
        sessionToken: String,
        status: String,
        riskScore: Double?,
        failureReason: String?,
    ) {
        // Fires nothing when no widget is attached; the verdict is not kept in session state.
        widget?.dispatchLivenessSubmitted(
            KYCLivenessVerdict(
                sessionToken = sessionToken,
                status = status,
                riskScore = riskScore,
                failureReason = failureReason,
            ),
        )
    }

    // ── Schema loading + resume ─────────────────────────────────────

    /** Load or create the session and resolve the resume position. */
    fun loadSchema() {
        // Errors are caught inside loadSchemaInternal, so the outcome is observed through phase,
        // loadError and callbacks rather than returned.
        viewModelScope.launch { loadSchemaInternal() }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private suspend fun loadSchemaInternal() {
        // Every observable piece is reset before the phase goes LOADING, so a reload discards
        // in-memory edits and values are rebuilt only from server-submitted values.
        _schema.value = null
        _values.value = emptyMap()
        _fieldErrors.value = emptyMap()
        _submissionError.value = null
        _completed.value = false
        _phase.value = Phase.LOADING
        _loadError.value = null

        // Demo mode builds a local schema and skips the network, but follows the same seeding,
        // resume and dispatch order as the live path below.
        if (config.demoMode) {
            val schema = DemoSchema.make()
            _schema.value = schema
            seedInitialValues(schema)
            val (step, section) = findResumePosition(schema)
            _currentStepIndex.value = step
            _currentSectionIndex.value = section
            _phase.value = Phase.READY
            // seedOnly is true only on the first successful load of this session object, so that
            // pass records already-approved levels without dispatching them.
            dispatchLevelApprovalTransitions(seedOnly = !didSeedApprovedSlugs)
            didSeedApprovedSlugs = true
            // The ready callback fires after the phase is READY and the cursor is set, followed by
            // a level change for the resume step when it exists.
            widget?.dispatchReady()
            val levelStep = schema.steps.getOrNull(step)
            if (levelStep != null) {
                widget?.dispatchLevelChange(
                    KYCWidgetLevel(slug = levelStep.slug, index = step),
                )
            }
            return
        }

        try {
            // The raw response is normalized before anything reads it; nothing is stored until
            // normalization succeeds.
            val api = KycCustomerAPI(client)
            val raw = api.createMerchantCustomer(
                slug = config.slug,
                name = config.name,
                userRef = config.userRef,
                levelSlug = config.levelSlug,
                vName = config.vName,
            )

            val normalized = SchemaNormalizer.normalize(raw)
            _schema.value = normalized
            seedInitialValues(normalized)
            val (step, section) = findResumePosition(normalized)
            _currentStepIndex.value = step
            _currentSectionIndex.value = section
            _phase.value = Phase.READY
            dispatchLevelApprovalTransitions(seedOnly = !didSeedApprovedSlugs)
            didSeedApprovedSlugs = true
            widget?.dispatchReady()
            val levelStep = normalized.steps.getOrNull(step)
            if (levelStep != null) {
                widget?.dispatchLevelChange(
                    KYCWidgetLevel(slug = levelStep.slug, index = step),
                )
            }
        } catch (t: Throwable) {
            // Any Throwable from the call or from normalization lands here; for example, an
            // exception with a null message is reported by its class simple name.
            _loadError.value = t.message ?: t.javaClass.simpleName
            _phase.value = Phase.ERROR
            widget?.dispatchError(
                KYCWidgetError.LoadFailed(_loadError.value ?: "Unknown error"),
            )
        }
    }

    /**
     * Collects each section's submittedValues in step-then-section order into one map that
     * replaces _values entirely; sections with null submittedValues contribute nothing.
     */
    private fun seedInitialValues(schema: WidgetSchema) {
        val seeded = mutableMapOf<String, AnyCodable>()
        for (step in schema.steps) {
            for (section in step.sections) {
                section.submittedValues?.forEach { (k, v) -> seeded[k] = v }
            }
        }
        _values.value = seeded
    }

    /**
     * The cursor and completed flag are captured first because loadSchemaInternal resets them and
     * re-resolves the resume position. The IDLE set here is overwritten by LOADING as soon as the
     * load starts.
     */
    private suspend fun refreshSchemaPreservingCursor() {
        val savedStep = _currentStepIndex.value
        val savedSection = _currentSectionIndex.value
        val wasCompleted = _completed.value
        _phase.value = Phase.IDLE
        loadSchemaInternal()
        // Restoring happens after the load, so observers briefly see the resume position, and the
        // level-change callback fired during the load reports the resume step rather than the
        // restored one.
        _currentStepIndex.value = savedStep
        _currentSectionIndex.value = savedSection
        _completed.value = wasCompleted
    }

    /**
     * Steps with no sections are skipped, leaving any earlier entry for their slug in the set. A
     * step counts as approved only when every section is APPROVED and none requiresUpdate; for
     * example, [APPROVED, APPROVED with requiresUpdate] is not approved and removes the slug.
     */
    private fun dispatchLevelApprovalTransitions(seedOnly: Boolean = false) {
        val schema = _schema.value ?: return
        for ((idx, step) in schema.steps.withIndex()) {
            if (step.sections.isEmpty()) continue
            val allApproved = step.sections.all {
                it.status == WidgetStatus.APPROVED && !it.requiresUpdate
            }
            if (!allApproved) {
                approvedDispatchedSlugs.remove(step.slug)
                continue
            }
            if (step.slug in approvedDispatchedSlugs) continue
            approvedDispatchedSlugs.add(step.slug)
            if (!seedOnly) {
                widget?.dispatchLevelApproved(
                    KYCWidgetLevel(slug = step.slug, index = idx),
                )
            }
        }
    }

    /**
     * Scans steps, then sections, for the first one that is INITIALIZED, REJECTED or flagged
     * requiresUpdate; PENDING and APPROVED sections are passed over. If none qualify, for example
     * when everything is PENDING, the cursor starts at 0,0.
     */
    private fun findResumePosition(schema: WidgetSchema): Pair<Int, Int> {
        for ((stepIdx, step) in schema.steps.withIndex()) {
            for ((secIdx, section) in step.sections.withIndex()) {
                if (
                    section.status == WidgetStatus.INITIALIZED ||
                    section.status == WidgetStatus.REJECTED ||
                    section.requiresUpdate
                ) {
                    return stepIdx to secIdx
                }
            }
        }
        return 0 to 0
    }

    // ── Navigation ──────────────────────────────────────────────────

    fun goToSection(stepIndex: Int, sectionIndex: Int) {
        // Indices are stored as given; the level-change callback fires only when the step actually
        // changes and the target step exists.
        val prevStep = _currentStepIndex.value
        _currentStepIndex.value = stepIndex
        _currentSectionIndex.value = sectionIndex
        if (prevStep != stepIndex) {
            val step = _schema.value?.steps?.getOrNull(stepIndex)
            if (step != null) {
                widget?.dispatchLevelChange(
                    KYCWidgetLevel(slug = step.slug, index = stepIndex),
                )
            }
        }
    }

    fun goBack() {
        // Within a step this moves up one section with no callback. At section 0 of step 0 it does
        // nothing. Otherwise it lands on the last section of the previous step; with no schema the
        // fallback size of 1 gives index 0.
        if (_currentSectionIndex.value > 0) {
            _currentSectionIndex.value = _currentSectionIndex.value - 1
            return
        }
        if (_currentStepIndex.value == 0) return
        val newStep = _currentStepIndex.value - 1
        _currentStepIndex.value = newStep
        val newSectionCount = _schema.value?.steps?.getOrNull(newStep)?.sections?.size ?: 1
        _currentSectionIndex.value = newSectionCount - 1
        val step = getCurrentStep()
        if (step != null) {
            widget?.dispatchLevelChange(
                KYCWidgetLevel(slug = step.slug, index = newStep),
            )
        }
    }

    // ── Field updates ───────────────────────────────────────────────

    fun setValue(fieldId: String, value: AnyCodable) {
        // update applies the change against the latest map; an existing error for this field is
        // dropped, and no revalidation happens here.
        _values.update { current -> current + (fieldId to value) }
        if (_fieldErrors.value[fieldId] != null) {
            _fieldErrors.update { it - fieldId }
        }
    }

    // ── Computed ────────────────────────────────────────────────────

    fun getCurrentStep(): WidgetStep? = _schema.value?.steps?.getOrNull(_currentStepIndex.value)
    /**
     * Both return null when the schema is missing or the cursor is out of range.
     */
    fun getCurrentSection(): WidgetSection? = getCurrentStep()?.sections?.getOrNull(_currentSectionIndex.value)

    /**
     * A section flagged requiresUpdate is editable whatever its status; otherwise APPROVED and
     * PENDING are read-only, and no current section counts as editable.
     */
    fun isCurrentSectionReadOnly(): Boolean {
        val section = getCurrentSection() ?: return false
        if (section.requiresUpdate) return false
        return section.status == WidgetStatus.APPROVED || section.status == WidgetStatus.PENDING
    }

    /**
     * Returns the first section in the current step the user may still work on: the first that is
     * neither APPROVED nor PENDING, or is flagged requiresUpdate. For example, [APPROVED, PENDING,
     * INITIALIZED] → 2. If all are locked it returns the last index, and -1 means no step or no
     * sections.
     */
    fun getCurrentStepFrontier(): Int {
        val step = getCurrentStep() ?: return -1
        if (step.sections.isEmpty()) return -1
        for ((i, s) in step.sections.withIndex()) {
            val isLocked = s.status == WidgetStatus.APPROVED || s.status == WidgetStatus.PENDING
            if (!isLocked || s.requiresUpdate) return i
        }
        return step.sections.size - 1
    }

    /**
     * Returns the first step not yet done: an empty step, a step flagged requiresUpdate, or any
     * section not APPROVED/PENDING or needing an update stops the scan. For example, [all
     * APPROVED, one REJECTED] → 1. When all steps are done it returns the last index, and -1 when
     * there is no schema or no steps.
     */
    fun getTierFrontier(): Int {
        val schema = _schema.value ?: return -1
        if (schema.steps.isEmpty()) return -1
        for ((i, step) in schema.steps.withIndex()) {
            if (step.sections.isEmpty()) return i
            if (step.requiresUpdate) return i
            val allDone = step.sections.all {
                (it.status == WidgetStatus.APPROVED || it.status == WidgetStatus.PENDING) &&
                    !it.requiresUpdate
            }
            if (!allDone) return i
        }
        return schema.steps.size - 1
    }

    // ── Validation ──────────────────────────────────────────────────

    private fun validateCurrentSection(): Boolean {
        // With no current section, validation passes. Sub-values are mirrored into their parents
        // first so the validator sees the nested shape, and the errors replace the previous map
        // entirely.
        val section = getCurrentSection() ?: return true
        mirrorSysSelectSubValues(section)
        val errors = SectionValidator.validate(section, _values.value)
        _fieldErrors.value = errors
        return errors.isEmpty()
    }

    /**
     * For each SYS_SELECT field whose selectedType matches an option's providerType, copies each
     * sub-field's top-level value (keyed by sub id) into the parent's "values" dict (keyed by sub
     * name). Existing entries that are not overwritten are kept. Parents lacking a dict value, a
     * selectedType or a matching option are left as they are, and _values is rewritten even when
     * nothing changed.
     */
    private fun mirrorSysSelectSubValues(section: WidgetSection) {
        val current = _values.value.toMutableMap()
        for (parent in section.fields) {
            if (parent.kind != FieldKind.SYS_SELECT) continue
            val parentValue = current[parent.id]?.dictValue ?: continue
            val selectedType = parentValue["selectedType"]?.stringValue ?: continue
            val option = parent.sysSelectOptions?.firstOrNull { it.providerType == selectedType }
                ?: continue
            val existing = parentValue["values"]?.dictValue?.toMutableMap() ?: mutableMapOf()
            for (sub in option.fields) {
                current[sub.id]?.let { existing[sub.name] = it }
            }
            val newParent = parentValue.toMutableMap()
            newParent["values"] = AnyCodable.ObjectValue(existing)
            current[parent.id] = AnyCodable.ObjectValue(newParent)
        }
        _values.value = current
    }

    // ── Submission ──────────────────────────────────────────────────

    fun submitCurrentSection() {
        // Like loadSchema, this returns nothing; the outcome shows up in phase, submissionError,
        // completed and the callbacks.
        viewModelScope.launch { submitCurrentSectionInternal() }
    }

    private suspend fun submitCurrentSectionInternal() {
        // Returns quietly without a current section, step or schema; a validation failure also
        // returns without touching phase, and its messages go to fieldErrors.
        val section = getCurrentSection() ?: return
        val step = getCurrentStep() ?: return
        val schema = _schema.value ?: return

        if (!validateCurrentSection()) return

        _phase.value = Phase.SUBMITTING
        _submissionError.value = null

        // The submit callback fires before any network call, so the host hears about attempts that
        // may later fail.
        widget?.dispatchSubmit(section)

        // Demo mode waits 400 ms and then advances, sending nothing.
        if (config.demoMode) {
            delay(400)
        } else {
            // A section whose single field already reports completion skips the submission call;
            // the schema is only reloaded before the cursor advances.
            if (sectionIsAutoCompletedServerSide(section)) {
                refreshSchemaPreservingCursor()
                advanceAfterSuccessfulSubmit(schema)
                return
            }
            // schema is the snapshot taken at the start, so the process token and step are the
            // ones seen before any reload.
            val request = BuildSubmission.build(
                processToken = schema.processToken,
                step = step,
                section = section,
                values = _values.value,
            )
            try {
                // A consent acceptance id routes the submission through finalizeRequirement, with
                // the KYC payload and any optional type as extra input; otherwise the request goes
                // to the submission API.
                if (request.consentAcceptanceId != null) {
                    val consentAPI = ConsentAPI(client)
                    val finalizeBodyExtras = buildMap<String, Any> {
                        put("kycPayload", request.kycPayload.map { it.toDictionary() })
                        request.optionalType?.let { put("optionalType", it) }
                    }
                    val finalizeRes = consentAPI.finalizeRequirement(
                        processToken = request.processToken,
                        consentAcceptanceId = request.consentAcceptanceId,
                        providerId = request.providerId,
                        levelSlug = request.levelSlug,
                        consentReference = request.consentReference,
                        additionalPayload = finalizeBodyExtras,
                    ) ?: throw GraphQLClientError.NoData()
                    // The check ignores case, so "FAILED" and "Rejected" both count as failure;
                    // any other state, including unknown ones, is treated as success and triggers
                    // a reload.
                    val normalised = finalizeRes.requirementState.lowercase()
                    if (normalised == "failed" || normalised == "rejected") {
                        _submissionError.value =
                            finalizeRes.message ?: "The requirement could not be completed."
                        widget?.dispatchError(
                            KYCWidgetError.SubmissionFailed(_submissionError.value ?: "Unknown"),
                        )
                        _phase.value = Phase.READY
                        return
                    }
                    refreshSchemaPreservingCursor()
                } else {
                    val api = KycSubmissionAPI(client)
                    api.submit(request)
                    refreshSchemaPreservingCursor()
                }
            } catch (t: Throwable) {
                // Errors from the finalize or submit calls leave the cursor where it is and return
                // the phase to READY, so the user can retry.
                _submissionError.value = t.message ?: "Submission failed."
                widget?.dispatchError(
                    KYCWidgetError.SubmissionFailed(_submissionError.value ?: "Unknown"),
                )
                _phase.value = Phase.READY
                return
            }
        }

        // Reached after the demo delay or a successful live submission; the start-of-submit
        // snapshot is passed, and only its step count is read.
        advanceAfterSuccessfulSubmit(schema)
    }

    /**
     * Detects single-field sections whose value already signals completion. Consent kinds need
     * autoCompleted true, the business lookup a non-empty kycSubmissionId or _id, BVN the string
     * "completed", and SYS_SELECT a selectedType of "bvn" with some sub-value equal to
     * "completed". Any other kind, or more than one field, needs a real submission.
     */
    private fun sectionIsAutoCompletedServerSide(section: WidgetSection): Boolean {
        if (section.fields.size != 1) return false
        val only = section.fields.first()
        val vals = _values.value
        return when (only.kind) {
            FieldKind.NIN_CONSENT,
            FieldKind.DRIVERS_LICENSE_CONSENT,
            FieldKind.PASSPORT_CONSENT,
            -> vals[only.id]?.dictValue?.get("autoCompleted")?.boolValue == true
            FieldKind.CAC_BUSINESS_LOOKUP -> {
                val dict = vals[only.id]?.dictValue
                val id = dict?.get("kycSubmissionId")?.stringValue
                    ?: dict?.get("_id")?.stringValue
                    ?: ""
                id.isNotEmpty()
            }
            FieldKind.BVN -> vals[only.id]?.stringValue == "completed"
            FieldKind.SYS_SELECT -> {
                val obj = vals[only.id]?.dictValue ?: return false
                val mode = obj["selectedType"]?.stringValue ?: return false
                if (mode != "bvn") return false
                val subValues = obj["values"]?.dictValue ?: return false
                subValues.values.any { it.stringValue == "completed" }
            }
            else -> false
        }
    }

    /**
     * isLastSection uses the current step from the possibly reloaded schema, while isLastStep uses
     * the snapshot's step count. For example, with 3 steps, a cursor at (2, last) completes the
     * flow, (1, last) moves to step 2 section 0 with a level change, and any other position just
     * increments the section.
     */
    private fun advanceAfterSuccessfulSubmit(schema: WidgetSchema) {
        // A failed reload keeps its ERROR phase and load error; there is no schema to advance in.
        if (_phase.value == Phase.ERROR) return
        _phase.value = Phase.READY
        val steps = schema.steps
        val isLastSection =
            _currentSectionIndex.value >= (getCurrentStep()?.sections?.size ?: 1) - 1
        val isLastStep = _currentStepIndex.value >= steps.size - 1

        when {
            isLastSection && isLastStep -> {
                _completed.value = true
                widget?.dispatchSuccess()
            }
            isLastSection -> {
                _currentStepIndex.value = _currentStepIndex.value + 1
                _currentSectionIndex.value = 0
                val step = getCurrentStep()
                if (step != null) {
                    widget?.dispatchLevelChange(
                        KYCWidgetLevel(slug = step.slug, index = _currentStepIndex.value),
                    )
                }
            }
            else -> {
                _currentSectionIndex.value = _currentSectionIndex.value + 1
            }
        }
    }
}
