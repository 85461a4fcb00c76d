/*
 * The BVN field. Start asks BvnAPI for a verification flow (the process token, with the section's
 * provider type as kycType) and opens its page in the web sheet; the page's message through
 * BvnBridge closes the sheet and checks the status, and Check again re-checks it. BvnPhase drives
 * the field: COMPLETED stores "completed" as its value (which the session's auto-completion
 * honours on submit); a failed or expired verification shows its message and can be started again.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.networking.BvnAPI
import ng.netapps.kycinsight.networking.BvnStatusState
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.PrimaryButton
import ng.netapps.kycinsight.ui.components.KYCBrand

internal suspend fun bvnFieldKycStartVerification(
    phase: MutableState<BvnPhase>,
    statusMessage: MutableState<String>,
    bvnKycType: String,
    session: KYCWidgetSession,
    field: WidgetField,
    schema: State<WidgetSchema?>,
    redirectUrl: MutableState<String?>,
    showSheet: MutableState<Boolean>,
) {
    // With no schema or no process token the function returns before touching any state, so the
    // phase and message stay as they were and no request is sent.
    val processToken = schema.value?.processToken ?: return
    // REQUESTING makes BvnInput show a progress indicator in place of the start button, so a
    // second request can't be started while this one runs.
    phase.value = BvnPhase.REQUESTING
    // Clearing the message keeps an earlier failure text from staying under the spinner.
    statusMessage.value = ""
    try {
        // The flow is requested with the process token and the section's provider type, passed in
        // as bvnKycType.
        val flow = BvnAPI(session.client).requestFlow(processToken, bvnKycType)
        val url = flow.redirectUrl
        // A reply without a redirect URL leaves nothing to open, so it counts as FAILED; the start
        // button comes back with the service's msg, or the fallback text when msg is empty.
        if (url == null) {
            phase.value = BvnPhase.FAILED
            statusMessage.value = flow.msg.ifEmpty { "No verification page was returned." }
            return
        }
        // The URL is stored before showSheet is raised, because BvnInput only opens the sheet when
        // both are set.
        redirectUrl.value = url
        showSheet.value = true
        // EXTERNAL replaces the start button with "Check again" while the user is on the
        // provider's page.
        phase.value = BvnPhase.EXTERNAL
        statusMessage.value = "Finish on the provider's page, then check the status."
    } catch (t: Throwable) {
        // Any thrown error, from the network or from reading the reply, ends in ERROR, which
        // offers the start button again and colours the message as a danger.
        phase.value = BvnPhase.ERROR
        statusMessage.value = t.message ?: "Could not start BVN verification."
    }
}

internal suspend fun bvnFieldKycCheckStatus(
    phase: MutableState<BvnPhase>,
    statusMessage: MutableState<String>,
    bvnKycType: String,
    session: KYCWidgetSession,
    schema: State<WidgetSchema?>,
    field: WidgetField,
) {
    // Without a process token there is nothing to check, so the phase is left unchanged.
    val processToken = schema.value?.processToken ?: return
    // The message is not cleared here, so the previous text stays visible under the spinner while
    // the check runs.
    phase.value = BvnPhase.CHECKING
    try {
        val status = BvnAPI(session.client).getStatus(processToken, bvnKycType)
        // Each service state picks the next phase and a fallback text, used only when the status
        // has no message of its own; EXPIRED, for example, gives FAILED with "The verification
        // expired. Start again." and so brings the start button back.
        val (next, fallback) = when (status.state) {
            BvnStatusState.COMPLETED -> BvnPhase.COMPLETED to "BVN verified."
            BvnStatusState.FAILED -> BvnPhase.FAILED to "BVN verification failed. Start again."
            BvnStatusState.EXPIRED -> BvnPhase.FAILED to "The verification expired. Start again."
            BvnStatusState.NOT_STARTED -> BvnPhase.IDLE to "Verification has not been started."
            BvnStatusState.IN_PROGRESS -> BvnPhase.EXTERNAL to "Verification is still in progress."
        }
        // Only COMPLETED writes a value, and it writes before the phase changes; the string
        // "completed" is what BvnInput compares against to open the field already completed.
        if (next == BvnPhase.COMPLETED) session.setValue(field.id, AnyCodable.StringValue("completed"))
        phase.value = next
        statusMessage.value = status.message ?: fallback
    } catch (t: Throwable) {
        phase.value = BvnPhase.ERROR
        statusMessage.value = t.message ?: "Could not check the BVN status."
    }
}

@Composable
internal fun BvnInput(session: KYCWidgetSession, section: WidgetSection, field: WidgetField, value: AnyCodable?) {
    // Reading completion from the stored value lets the field come back completed when its
    // remembered state is created afresh.
    val done = value?.stringValue == "completed"
    // Each remember is keyed on field.id, so another field drawn here gets new state; done is read
    // only when the state is first created.
    val phase = remember(field.id) { mutableStateOf(if (done) BvnPhase.COMPLETED else BvnPhase.IDLE) }
    val statusMessage = remember(field.id) { mutableStateOf(if (done) "BVN verified." else "") }
    val redirectUrl = remember(field.id) { mutableStateOf<String?>(null) }
    val showSheet = remember(field.id) { mutableStateOf(false) }
    // The schema is passed on as State so the suspending calls read the process token current when
    // they run, not the one at launch.
    val schema = session.schema.collectAsState()
    val scope = rememberCoroutineScope()
    val kycType = section.providerType
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(field.label)
        // IDLE, FAILED and ERROR offer a new start, EXTERNAL offers a re-check, REQUESTING and
        // CHECKING show progress, and COMPLETED shows no control, only its message.
        when (phase.value) {
            BvnPhase.IDLE, BvnPhase.FAILED, BvnPhase.ERROR -> PrimaryButton("Start BVN verification") {
                scope.launch { bvnFieldKycStart(phase, statusMessage, kycType, session, field, schema, redirectUrl, showSheet) }
            }
            BvnPhase.EXTERNAL -> OutlinedButton(onClick = {
                scope.launch { bvnFieldKycRecheckEffect(phase, statusMessage, kycType, session, schema, field) }
            }) { Text("Check again") }
            BvnPhase.REQUESTING, BvnPhase.CHECKING -> CircularProgressIndicator(color = KYCBrand.primary)
            BvnPhase.COMPLETED -> Unit
        }
        if (statusMessage.value.isNotEmpty()) {
            Text(
                statusMessage.value,
                color = when (phase.value) {
                    BvnPhase.COMPLETED -> KYCBrand.success
                    BvnPhase.FAILED, BvnPhase.ERROR -> KYCBrand.danger
                    else -> KYCBrand.inkMuted
                },
                fontSize = 12.sp,
            )
        }
    }
    val url = redirectUrl.value
    // Keying on the URL gives each new verification page a fresh sheet instead of reusing the
    // state of an earlier one.
    if (showSheet.value && url != null) key(url) {
        WebConsentSheet(
            url = url,
            onResult = { scope.launch { bvnFieldKycCheckEffect(phase, statusMessage, kycType, session, schema, field) } },
            onDismiss = { showSheet.value = false },
            withBvnBridge = true,
        )
    }
}
