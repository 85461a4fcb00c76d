/*
 * The CAC business lookup field. The lookup row searches CAC by name (CacAPI.search for the
 * current section's provider and step's level); the matches are listed for the user to pick, and a
 * pick runs the checks the field lists as its options (CacAPI.executeChecks). CacPhase drives it:
 * SEARCH, SEARCHING, PICKING, EXECUTING, DONE, or FAILED with the service's message. DONE stores
 * the business with its kycSubmissionId as the value, which the session's auto-completion honours.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.networking.CacAPI
import ng.netapps.kycinsight.networking.CacBusinessMatch
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.components.KYCBrand

internal suspend fun cacBusinessSearch(
    phase: MutableState<CacPhase>,
    statusMessage: MutableState<String>,
    session: KYCWidgetSession,
    schema: State<WidgetSchema>,
    query: MutableState<String>,
    matches: MutableState<List<CacBusinessMatch>>,
) {
    // SEARCHING shows the progress indicator; the message is cleared so an old search failure
    // doesn't linger.
    phase.value = CacPhase.SEARCHING
    statusMessage.value = ""
    try {
        // Provider and level come from the session's current section and step and may be null; the
        // name is trimmed so leading or trailing spaces don't change the search.
        val res = CacAPI(session.client).search(
            processToken = schema.value.processToken,
            providerId = session.getCurrentSection()?.providerId,
            levelSlug = session.getCurrentStep()?.slug,
            name = query.value.trim(),
        )
        // A missing match list becomes an empty one, and the list is stored before the success
        // test.
        matches.value = res.matches.orEmpty()
        // An empty list fails even when the service reports success; both cases show the service's
        // message or, without one, "No registered business matches that name."
        if (!res.success || matches.value.isEmpty()) {
            phase.value = CacPhase.FAILED
            statusMessage.value = res.message ?: "No registered business matches that name."
            return
        }
        // PICKING leaves the matches for the composable's picker.
        phase.value = CacPhase.PICKING
    } catch (t: Throwable) {
        phase.value = CacPhase.FAILED
        statusMessage.value = t.message ?: "The search failed."
    }
}

internal suspend fun cacBusinessExecute(
    picked: MutableState<CacBusinessMatch?>,
    phase: MutableState<CacPhase>,
    session: KYCWidgetSession,
    allChecks: List<String>,
    field: WidgetField,
    schema: State<WidgetSchema?>,
    statusMessage: MutableState<String?>,
    match: CacBusinessMatch,
) {
    // Without a process token the pick is ignored and neither picked nor the phase changes.
    val processToken = schema.value?.processToken ?: return
    // The match is stored before the request so the picker shows the chosen name while the checks
    // run.
    picked.value = match
    phase.value = CacPhase.EXECUTING
    // Clearing the check message keeps a previous failure from being shown for this attempt.
    statusMessage.value = null
    // The same map is sent as selectedBusiness and later stored as the value, so the stored
    // business matches what was checked.
    val business = mapOf(
        "_id" to match.id, "name" to match.name, "rcNumber" to match.rcNumber, "address" to match.address,
        "type" to match.type, "status" to match.status, "registrationDate" to match.registrationDate,
    )
    try {
        val res = CacAPI(session.client).executeChecks(
            processToken = processToken,
            providerId = session.getCurrentSection()?.providerId,
            levelSlug = session.getCurrentStep()?.slug,
            companyId = match.id,
            selectedBusiness = business,
            checks = allChecks,
        )
        // Only a result whose success is explicitly false counts as a failed check; a result with
        // a null success passes.
        val failedCheck = res.results.orEmpty().firstOrNull { it.success == false }
        val submissionId = res.kycSubmissionId
        // All three must hold to finish: overall success, no failed check and a submission id;
        // e.g. a successful reply with every check passed but no kycSubmissionId still ends in
        // FAILED.
        if (!res.success || failedCheck != null || submissionId == null) {
            phase.value = CacPhase.FAILED
            // The first failed check's message wins, then the reply's message, then the fixed
            // fallback.
            statusMessage.value = failedCheck?.message ?: res.message ?: "The business checks failed."
            return
        }
        // The value is the business map plus kycSubmissionId; CacBusinessLookupInput reads that id
        // back to open the field as DONE.
        session.setValue(field.id, AnyCodable.of(business + ("kycSubmissionId" to submissionId)))
        phase.value = CacPhase.DONE
    } catch (t: Throwable) {
        phase.value = CacPhase.FAILED
        statusMessage.value = t.message ?: "The business checks failed."
    }
}

@Composable
internal fun CacBusinessLookupInput(session: KYCWidgetSession, schema: WidgetSchema, field: WidgetField, value: AnyCodable?) {
    // The stored submission id is the only sign used to tell that the lookup already finished.
    val done = value?.dictValue?.get("kycSubmissionId")?.stringValue
    // Each piece of state is keyed on field.id, so a different field drawn here starts over; done
    // is read only when the state is first created.
    val phase = remember(field.id) { mutableStateOf(if (done != null) CacPhase.DONE else CacPhase.SEARCH) }
    val query = remember(field.id) { mutableStateOf("") }
    val searchMessage = remember(field.id) { mutableStateOf("") }
    val checkMessage = remember(field.id) { mutableStateOf<String?>(null) }
    val matches = remember(field.id) { mutableStateOf(emptyList<CacBusinessMatch>()) }
    val picked = remember(field.id) { mutableStateOf<CacBusinessMatch?>(null) }
    val scope = rememberCoroutineScope()
    // Keeping the schema in an updated State lets coroutines started earlier read the latest
    // schema when they run.
    val current = rememberUpdatedState(schema)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(field.label)
        Row(
            Modifier.fillMaxWidth().border(1.dp, KYCBrand.muted, RoundedCornerShape(4.dp)).padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CacBusinessLookupContent(scope, session, current, query, phase, searchMessage, matches)
        }
        // The picker appears only while there are matches and the lookup isn't DONE; it is
        // disabled during EXECUTING so a second pick can't start while checks run.
        if (matches.value.isNotEmpty() && phase.value != CacPhase.DONE) {
            OptionPicker(
                label = "Matching business",
                shown = picked.value?.name,
                items = matches.value,
                selectedId = picked.value?.id,
                idFor = { (it as CacBusinessMatch).id },
                labelFor = { (it as CacBusinessMatch).name ?: it.id },
                detailFor = { (it as CacBusinessMatch).rcNumber?.let { rc -> "RC $rc" } },
                enabled = phase.value != CacPhase.EXECUTING,
                onPick = { match ->
                    scope.launch {
                        cacBusinessExecuteAction(
                            picked, phase, session, field.options.orEmpty().map { it.value }, field, current,
                            checkMessage, match as CacBusinessMatch,
                        )
                    }
                },
            )
        }
        when (phase.value) {
            CacPhase.SEARCHING, CacPhase.EXECUTING -> CircularProgressIndicator(color = KYCBrand.primary)
            // The stored name is preferred, so the text still shows after the state is recreated
            // and picked is null.
            CacPhase.DONE -> Text(
                "Verified: ${value?.dictValue?.get("name")?.stringValue ?: picked.value?.name.orEmpty()}",
                color = KYCBrand.success,
                fontSize = 12.sp,
            )
            CacPhase.FAILED -> Text(
                (if (matches.value.isEmpty()) null else checkMessage.value) ?: searchMessage.value,
                color = KYCBrand.danger,
                fontSize = 12.sp,
            )
            else -> Unit
        }
    }
}
