/*
 * The widget's one screen. A header with back and close, the section-progress strip, then by the
 * session's state: a spinner while loading, the load error, the completed state, or the current
 * section: editable fields with their errors and a submit button, or, for an approved or pending
 * section, its status and a way on. A rejected section also shows the service's reason. The
 * strip's chip opens the journey outline, from which any section up to the frontiers can be
 * reached.
 */
package ng.netapps.kycinsight.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.models.WidgetStatus
import ng.netapps.kycinsight.networking.RejectedLogAPI
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.components.BrandFooter
import ng.netapps.kycinsight.ui.components.KYCBrand
import ng.netapps.kycinsight.ui.components.SectionProgressStrip
import ng.netapps.kycinsight.ui.components.StatusVisual
import ng.netapps.kycinsight.ui.fields.FieldInput

/**
 * Collects the session's flows as Compose state, so every change in phase, schema, indices,
 * completion or load error recomposes the screen. The body checks in order: load error first, then
 * completion, then a spinner until the schema and the indexed section both exist, and only then
 * SectionContent. The header arrow, the strip and the outline change position only through the
 * session's navigation calls, while close and Done go through widget.destroy. The outline's open
 * flag is local UI state kept with remember.
 */
@Composable
internal fun KYCWidgetScreen(session: KYCWidgetSession, widget: KYCWidget) {
    val phase by session.phase.collectAsState()
    val schema by session.schema.collectAsState()
    val stepIndex by session.currentStepIndex.collectAsState()
    val sectionIndex by session.currentSectionIndex.collectAsState()
    val completed by session.completed.collectAsState()
    val loadError by session.loadError.collectAsState()
    var outlineOpen by remember { mutableStateOf(false) }
    val loaded = schema
    // getOrNull on both indices turns an index outside the loaded schema into null, which shows
    // the spinner instead of throwing.
    val section = loaded?.steps?.getOrNull(stepIndex)?.sections?.getOrNull(sectionIndex)

    // System back walks back through the sections and closes the widget from the first one.
    BackHandler { if (stepIndex == 0 && sectionIndex == 0) widget.destroy() else session.goBack() }

    Column(Modifier.fillMaxSize().background(KYCBrand.canvas)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unlike system back, the header arrow calls goBack even on the first section and
            // never closes the widget.
            IconButton(onClick = session::goBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = KYCBrand.ink)
            }
            Text(
                "Identity verification",
                Modifier.weight(1f),
                color = KYCBrand.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = widget::destroy) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = KYCBrand.ink)
            }
        }
        SectionProgressStrip(session, onOpenOutline = { outlineOpen = true })
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // ERROR is checked before completed, so a load failure is shown even if completed
                // is also set.
                phase == KYCWidgetSession.Phase.ERROR -> Text(
                    loadError ?: "Could not load verification.",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = KYCBrand.danger,
                )
                completed -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(48.dp), tint = KYCBrand.success)
                    Text("Verification submitted", color = KYCBrand.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    PrimaryButton("Done", onClick = widget::destroy)
                }
                // This branch also covers a schema with no steps or a step with no sections: with
                // steps empty, getOrNull(0) is null and the spinner stays.
                loaded == null || section == null ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = KYCBrand.primary)
                else -> SectionContent(session, loaded, stepIndex, section)
            }
        }
        BrandFooter()
    }
    // The sheet is drawn outside the Column and only once a schema exists; tapping the chip while
    // loading leaves outlineOpen true, so the sheet appears as soon as the schema arrives.
    if (outlineOpen && loaded != null) {
        JourneyOutline(session, loaded, stepIndex, onDismiss = { outlineOpen = false })
    }
}

@Composable
private fun SectionContent(session: KYCWidgetSession, schema: WidgetSchema, stepIndex: Int, section: WidgetSection) {
    // Values and errors are keyed by field id, so every FieldInput and its error line are looked
    // up with field.id.
    val values by session.values.collectAsState()
    val fieldErrors by session.fieldErrors.collectAsState()
    val submissionError by session.submissionError.collectAsState()
    val phase by session.phase.collectAsState()
    val sectionIndex by session.currentSectionIndex.collectAsState()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(section.name, color = KYCBrand.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // INITIALIZED, which is also what unknown or missing service statuses become, gets no
        // chip.
        if (section.status != WidgetStatus.INITIALIZED) StatusChip(statusVisual(section.status))
        // In demo mode no rejection reason is requested from the service.
        if (section.status == WidgetStatus.REJECTED && !session.config.demoMode) {
            RejectedReason(session, schema.processToken, section.providerType)
        }
        // A read-only section ends the column early, so no fields and no Submit button are drawn.
        // Continue goes to the next section of this step, otherwise to the first section of the
        // next step. With 3 sections in step 0 and sectionIndex 2, 2+1<3 fails and the target is
        // step 1, section 0; on the last section of the last step no button is shown.
        if (session.isCurrentSectionReadOnly()) {
            Text("This section has been submitted and can't be changed.", color = KYCBrand.inkMuted, fontSize = 14.sp)
            val step = schema.steps[stepIndex]
            val next = when {
                sectionIndex + 1 < step.sections.size -> stepIndex to sectionIndex + 1
                stepIndex + 1 < schema.steps.size -> stepIndex + 1 to 0
                else -> null
            }
            next?.let { (s, x) -> PrimaryButton("Continue", onClick = { session.goToSection(s, x) }) }
            return@Column
        }
        for (field in section.fields) {
            FieldInput(session, schema, section, field, values[field.id])
            fieldErrors[field.id]?.let { Text(it, color = KYCBrand.danger, fontSize = 12.sp) }
        }
        submissionError?.let { Text(it, color = KYCBrand.danger, fontSize = 14.sp) }
        val submitting = phase == KYCWidgetSession.Phase.SUBMITTING
        // The button is disabled while the phase is SUBMITTING, so its onClick is not invoked
        // again until the phase changes.
        PrimaryButton(if (submitting) "Submitting…" else "Submit", enabled = !submitting, onClick = session::submitCurrentSection)
    }
}

/**
 * Full-width action button in the primary colour, shown in the muted colour when disabled.
 */
@Composable
internal fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = KYCBrand.primary, disabledContainerColor = KYCBrand.muted),
    ) { Text(text, color = Color.White, fontWeight = FontWeight.SemiBold) }
}

@Composable
private fun RejectedReason(session: KYCWidgetSession, processToken: String, kycType: String) {
    // produceState starts at null and refetches when the token or kycType changes; runCatching
    // turns any failure into null, and a null reason keeps the line hidden.
    val reason by produceState<String?>(null, processToken, kycType) {
        value = runCatching { RejectedLogAPI(session.client).reason(processToken, kycType) }.getOrNull()
    }
    reason?.let { Text("Reason: $it", color = KYCBrand.danger, fontSize = 14.sp) }
}

/**
 * A small badge that draws the icon and label in the status's foreground colour on its tinted
 * background.
 */
@Composable
private fun StatusChip(visual: StatusVisual) {
    Row(
        Modifier.background(visual.background).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(visual.icon, contentDescription = null, Modifier.size(14.dp), tint = visual.foreground)
        Text(visual.label, color = visual.foreground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shared by the chip and the outline rows; the when covers every WidgetStatus, so a new status
 * needs its own entry here.
 */
internal fun statusVisual(status: WidgetStatus): StatusVisual = when (status) {
    WidgetStatus.INITIALIZED -> StatusVisual(KYCBrand.inkMuted, Color(0xFFF1F5F9), Icons.Filled.Edit, "To do")
    WidgetStatus.PENDING -> StatusVisual(KYCBrand.warning, Color(0xFFFEF3C7), Icons.Filled.Info, "Pending review")
    WidgetStatus.APPROVED -> StatusVisual(KYCBrand.success, Color(0xFFD1FAE5), Icons.Filled.CheckCircle, "Approved")
    WidgetStatus.REJECTED -> StatusVisual(KYCBrand.danger, Color(0xFFFEE2E2), Icons.Filled.Warning, "Rejected")
}

/**
 * Steps before the tier frontier are done and open to review; in the current step the sections up
 * to its frontier can be reached, and a later frontier step only at its first section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun JourneyOutline(session: KYCWidgetSession, schema: WidgetSchema, currentStep: Int, onDismiss: () -> Unit) {
    // tierFrontier is compared with step indices and stepFrontier with section indices in the
    // current step, as the rules below show.
    val tierFrontier = session.getTierFrontier()
    val stepFrontier = session.getCurrentStepFrontier()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            schema.steps.forEachIndexed { si, step ->
                Text(
                    step.name,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = KYCBrand.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                step.sections.forEachIndexed { xi, sec ->
                    val reachable = when {
                        si < tierFrontier -> true
                        si == currentStep -> xi <= stepFrontier
                        else -> si == tierFrontier && xi == 0
                    }
                    val visual = statusVisual(sec.status)
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = reachable) { session.goToSection(si, xi); onDismiss() }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The status label serves as the icon's content description, so the row's
                        // status is also available to accessibility services.
                        Icon(visual.icon, contentDescription = visual.label, Modifier.size(16.dp), tint = visual.foreground)
                        Text(
                            sec.name,
                            Modifier.weight(1f),
                            color = if (reachable) KYCBrand.ink else KYCBrand.muted,
                        )
                    }
                }
            }
        }
    }
}
