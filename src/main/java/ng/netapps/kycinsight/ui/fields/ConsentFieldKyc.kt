/*
 * The web-managed consent field (NIN, driver's licence, passport, CAC consent). Its button starts
 * a consent with ConsentAPI.initConsent for the current section's provider and step's level and
 * opens the returned widget URL in the web sheet; the page's redirect to the URL's redirect_uri
 * (…/success with a reference, or …/cancel) ends it. A reference completes the consent: the
 * requirement's status gives the acceptance id, stored with the reference as the field's value,
 * autoCompleted when the service already completed the requirement. A cancel or failure shows its
 * message and the button tries again.
 */
package ng.netapps.kycinsight.ui.fields

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.networking.ConsentAPI
import ng.netapps.kycinsight.networking.ConsentType
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.components.KYCBrand

internal suspend fun consentFieldKycInitiate(
    phase: MutableState<ConsentPhase>,
    statusMessage: MutableState<String>,
    session: KYCWidgetSession,
    consentType: ConsentType,
    schema: State<WidgetSchema>,
    sheetUrl: MutableState<String>,
    showSheet: MutableState<Boolean>,
) {
    // REQUESTING disables the button, which is enabled only in IDLE and FAILED, so repeated taps
    // can't start several consents.
    phase.value = ConsentPhase.REQUESTING
    statusMessage.value = ""
    try {
        // The consent is started for the process token, the consent type chosen from the field's
        // kind, and the current section's provider and step's level.
        val res = ConsentAPI(session.client).initConsent(
            processToken = schema.value.processToken,
            consentType = consentType,
            providerId = session.getCurrentSection()?.providerId,
            levelSlug = session.getCurrentStep()?.slug,
        )
        // The reply may itself be null, so every step of the chain to the widget URL is a safe
        // call.
        val url = res?.widgetConfig?.widgetUrl
        // Success must be exactly true and a URL present; a null reply fails with the fallback
        // text.
        if (res?.success != true || url == null) {
            phase.value = ConsentPhase.FAILED
            statusMessage.value = res?.message ?: "The consent could not be started."
            return
        }
        // The URL is set before the sheet is shown, because ConsentInput keys the sheet on it and
        // reads redirect_uri from it.
        sheetUrl.value = url
        showSheet.value = true
        // AWAITING keeps the button disabled until the page answers or the sheet is dismissed.
        phase.value = ConsentPhase.AWAITING
    } catch (t: Throwable) {
        phase.value = ConsentPhase.FAILED
        statusMessage.value = t.message ?: "The consent could not be started."
    }
}

internal suspend fun consentFieldKycComplete(
    phase: MutableState<ConsentPhase>,
    session: KYCWidgetSession,
    field: WidgetField,
    schema: State<WidgetSchema>,
    statusMessage: MutableState<String>,
    reference: String,
) {
    // COMPLETING keeps the button disabled while the requirement's status is fetched.
    phase.value = ConsentPhase.COMPLETING
    try {
        // The status is fetched for the current section and level; the reference from the page is
        // not sent, only stored with the value.
        val status = ConsentAPI(session.client).getRequirementStatus(
            processToken = schema.value.processToken,
            providerId = session.getCurrentSection()?.providerId,
            levelSlug = session.getCurrentStep()?.slug,
        )
        // A null status or a missing acceptance id throws, and the catch below turns that into
        // FAILED with this message.
        val acceptanceId = status?.consentAcceptanceId ?: throw IllegalStateException("The consent was not recorded.")
        session.setValue(
            field.id,
            AnyCodable.of(
                mapOf(
                    "consentAcceptanceId" to acceptanceId,
                    "consentReference" to reference,
                    "autoCompleted" to (status.requirementState.lowercase() == "completed"),
                ),
            ),
        )
        // The message is cleared after DONE so no earlier failure text stays below a finished
        // consent.
        phase.value = ConsentPhase.DONE
        statusMessage.value = ""
    } catch (t: Throwable) {
        phase.value = ConsentPhase.FAILED
        statusMessage.value = t.message ?: "The consent could not be completed."
    }
}

@Composable
internal fun ConsentInput(session: KYCWidgetSession, schema: WidgetSchema, field: WidgetField, value: AnyCodable?) {
    // The field counts as already given when the stored value holds a consentAcceptanceId.
    val given = value?.dictValue?.get("consentAcceptanceId")?.stringValue != null
    // Each piece of state is keyed on field.id, so another field drawn here starts from its own
    // stored value; given is read only when the state is first created.
    val phase = remember(field.id) { mutableStateOf(if (given) ConsentPhase.DONE else ConsentPhase.IDLE) }
    val statusMessage = remember(field.id) { mutableStateOf("") }
    val sheetUrl = remember(field.id) { mutableStateOf("") }
    val showSheet = remember(field.id) { mutableStateOf(false) }
    // Coroutines launched from the button or sheet read the schema current when they run through
    // this State.
    val schemaState = rememberUpdatedState(schema)
    val scope = rememberCoroutineScope()
    val content = remember(phase) { ConsentFieldKycButtonContent(phase) }
    // Any kind other than the three listed, including the NIN consent kind, maps to NIN_CONSENT.
    val consentType = when (field.kind) {
        FieldKind.DRIVERS_LICENSE_CONSENT -> ConsentType.DRIVERS_LICENSE_CONSENT
        FieldKind.PASSPORT_CONSENT -> ConsentType.PASSPORT_CONSENT
        FieldKind.CAC_CONSENT -> ConsentType.CAC_CONSENT
        else -> ConsentType.NIN_CONSENT
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(field.label)
        Button(
            onClick = {
                scope.launch(block = ConsentFieldKycInitiateLambda(phase, statusMessage, session, consentType, schemaState, sheetUrl, showSheet))
            },
            enabled = phase.value == ConsentPhase.IDLE || phase.value == ConsentPhase.FAILED,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = KYCBrand.primary,
                disabledContainerColor = if (phase.value == ConsentPhase.DONE) KYCBrand.success else KYCBrand.muted,
            ),
        ) { content(this) }
        // Any message here comes from a failure, so it is always drawn in the danger colour.
        if (statusMessage.value.isNotEmpty()) Text(statusMessage.value, color = KYCBrand.danger, fontSize = 12.sp)
    }
    // Keying on the URL gives each started consent a fresh sheet.
    if (showSheet.value) key(sheetUrl.value) {
        // A redirect_uri value R yields the prefixes R/success and R/cancel; when the URL has no
        // redirect_uri both lists are empty.
        val redirect = Uri.parse(sheetUrl.value).getQueryParameter("redirect_uri")
        WebConsentSheet(
            url = sheetUrl.value,
            onResult = { res ->
                when (res) {
                    is WebConsentResult.Success ->
                        scope.launch(block = ConsentFieldKycCompleteLambda(res, phase, session, field, schemaState, statusMessage))
                    is WebConsentResult.Failure -> {
                        // A failure is handled in place without a coroutine, and the button
                        // becomes usable again because FAILED enables it.
                        phase.value = ConsentPhase.FAILED
                        statusMessage.value = res.error.message ?: "The consent failed."
                    }
                }
            },
            onDismiss = {
                showSheet.value = false
                // Closed without an answer from the page: the consent can be started again.
                if (phase.value == ConsentPhase.AWAITING) phase.value = ConsentPhase.IDLE
            },
            successUrlPrefixes = listOfNotNull(redirect?.let { "$it/success" }),
            cancelUrlPrefixes = listOfNotNull(redirect?.let { "$it/cancel" }),
        )
    }
}
