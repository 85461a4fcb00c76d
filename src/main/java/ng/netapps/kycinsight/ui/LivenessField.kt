/*
 * The liveness field, driven by Shell. Start asks for the camera (a refusal is an error), then
 * PREPARING creates a liveness session (or, on a retry, retries the last one); RUNNING shows the
 * camera preview with the instruction, countdown and challenge progress of a
 * LivenessCaptureCoordinator started with the session's challenge sequence (either camera can be
 * used); its completion sends the selfie and frames with the completed challenges as evidence
 * (SUBMITTING). The service's answer becomes a Verdict, goes to the host through the session, and
 * when passed is stored as a LivenessFieldValue (DONE); a failed verdict or an error offers a retry
 * (ERROR).
 */
package ng.netapps.kycinsight.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.KYCWidgetError
import ng.netapps.kycinsight.liveness.LivenessCaptureCoordinator
import ng.netapps.kycinsight.liveness.bitmapToDataUrl
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.networking.LivenessAPI
import ng.netapps.kycinsight.networking.LivenessCompletedChallengeInput
import ng.netapps.kycinsight.networking.LivenessDeviceMetaInput
import ng.netapps.kycinsight.networking.LivenessSessionDTO
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.components.KYCBrand
import ng.netapps.kycinsight.ui.fields.FieldLabel

/**
 * Keeps the Shell state, message, live session and attempt count in remember keyed by field.id, so
 * they survive recomposition and start fresh for a different field. A LaunchedEffect keyed on
 * shell does the network work of PREPARING. The RUNNING branch owns one coordinator per attempt,
 * and that coordinator's completion callback posts the evidence submit on the composition's
 * coroutine scope. A stored value holding a selfieImage string starts the field in DONE, so a
 * passed check is not run again when the section is shown again.
 */
@Composable
internal fun LivenessField(
    session: KYCWidgetSession,
    section: WidgetSection,
    field: WidgetField,
    value: AnyCodable?,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val api = remember(session) { session.makeLivenessAPI() }
    // Only the selfieImage string inside the stored map is checked; it is the same key the success
    // path writes below.
    val passed = value?.dictValue?.get("selfieImage")?.stringValue != null
    var shell by remember(field.id) { mutableStateOf(if (passed) Shell.DONE else Shell.IDLE) }
    var message by remember(field.id) { mutableStateOf<String?>(null) }
    var live by remember(field.id) { mutableStateOf<LivenessSessionDTO?>(null) }
    var attempt by remember(field.id) { mutableIntStateOf(0) }
    // Used only when the camera permission is not already held: a grant moves straight to
    // PREPARING, a refusal to ERROR with the permission-denied message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        shell = if (granted) Shell.PREPARING else Shell.ERROR
        if (!granted) message = KYCWidgetError.PermissionDenied("Camera").message
    }
    // start serves both the first run and Try again; moving shell to PREPARING, for example from
    // ERROR, restarts the effect below because its key changes.
    val start = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (granted) shell = Shell.PREPARING else permission.launch(Manifest.permission.CAMERA)
    }

    // Runs on every change of shell and returns at once unless the new state is PREPARING; a
    // change of shell or leaving composition cancels a request still in flight.
    LaunchedEffect(shell) {
        if (shell != Shell.PREPARING) return@LaunchedEffect
        try {
            // With an earlier session, its token is retried; if there is none, or the retry
            // returns null, the elvis falls through to createSession. The exception is thrown only
            // when that call also returns null.
            live = live?.let { api.retrySession(it.sessionToken) } ?: api.createSession(
                LivenessAPI.CreateInput(
                    userRef = session.config.userRef,
                    levelSlug = session.getCurrentStep()?.slug,
                    providerId = section.providerId,
                    deviceMeta = LivenessDeviceMetaInput(userAgent = "KYCWidget-Android", platform = "android", cameraLabel = "front"),
                ),
            ) ?: throw IllegalStateException("No liveness session was created.")
            // attempt is raised only after a session starts, and it keys the RUNNING block below,
            // so each attempt gets a fresh coordinator and preview.
            attempt += 1
            shell = Shell.RUNNING
        } catch (t: Throwable) {
            message = t.message ?: "The liveness check could not start."
            shell = Shell.ERROR
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(field.label)
        when (shell) {
            Shell.IDLE -> PrimaryButton("Start liveness check", onClick = start)
            Shell.PREPARING, Shell.SUBMITTING -> CircularProgressIndicator(color = KYCBrand.primary)
            Shell.RUNNING -> key(attempt) {
                // The ViewModel key includes field id and attempt, so each attempt gets its own
                // coordinator from the current ViewModelStoreOwner instead of reusing the previous
                // one.
                val coordinator = viewModel(key = "liveness-${field.id}-$attempt") {
                    LivenessCaptureCoordinator(context.applicationContext)
                }
                val preview = remember { PreviewView(context) }
                val instruction by coordinator.instruction.collectAsState()
                val countdown by coordinator.countdown.collectAsState()
                val index by coordinator.currentChallengeIndex.collectAsState()
                val total by coordinator.totalChallenges.collectAsState()
                val cameraError by coordinator.errorMessage.collectAsState()
                // onComplete is set before start is called. Setting shell to SUBMITTING removes
                // the RUNNING branch, so onDispose stops the coordinator once capture completes,
                // while the submit keeps running on scope, which belongs to the field rather than
                // this branch.
                DisposableEffect(coordinator) {
                    coordinator.onComplete = { frames, selfie, challenges ->
                        shell = Shell.SUBMITTING
                        scope.launch {
                            try {
                                // live is set here because RUNNING is reached only after PREPARING
                                // has stored a session.
                                val token = live!!.sessionToken
                                val selfieUrl = bitmapToDataUrl(selfie)
                                val images = frames.map { bitmapToDataUrl(it) }
                                // Challenge completion times are sent in UTC with milliseconds and
                                // a literal Z suffix.
                                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                                val res = api.submitEvidence(
                                    LivenessAPI.SubmitInput(
                                        sessionToken = token,
                                        selfieImage = selfieUrl,
                                        livelinessImages = images,
                                        completedChallenges = challenges.map {
                                            LivenessCompletedChallengeInput(it.code, iso.format(it.completedAt), it.clientPassed, it.durationMs)
                                        },
                                    ),
                                ) ?: throw IllegalStateException("No verdict was returned.")
                                // The answer replaces live, so a later Try again retries this
                                // session's token.
                                live = res
                                val verdict = Verdict(res.status, res.riskScore, res.failureReason)
                                // The host is told about every verdict, passed or not, before the
                                // field value changes.
                                session.dispatchLivenessSubmitted(res.sessionToken, verdict.status, verdict.riskScore, verdict.failureReason)
                                // Only the exact status string "passed" counts; any other status
                                // goes to ERROR with the service's failure reason, or a default
                                // message when there is none.
                                if (verdict.status == "passed") {
                                    val fieldValue = LivenessFieldValue(selfieUrl, images, res.id)
                                    // Of these keys, only selfieImage matters to the passed check
                                    // at the top; the frames and session id are stored with it in
                                    // the same value.
                                    session.setValue(
                                        field.id,
                                        AnyCodable.of(
                                            mapOf(
                                                "selfieImage" to fieldValue.selfieImage,
                                                "livelinessImages" to fieldValue.livelinessImages,
                                                "livenessSessionId" to fieldValue.livenessSessionId,
                                            ),
                                        ),
                                    )
                                    shell = Shell.DONE
                                } else {
                                    message = verdict.failureReason ?: "The liveness check did not pass."
                                    shell = Shell.ERROR
                                }
                            } catch (t: Throwable) {
                                message = t.message ?: "The evidence could not be sent."
                                shell = Shell.ERROR
                            }
                        }
                    }
                    // The challenge sequence comes from the session that PREPARING created or
                    // retried.
                    coordinator.start(live!!.challengeSequence, owner, preview.surfaceProvider)
                    onDispose { coordinator.stop() }
                }
                // Any camera error message from the coordinator ends the attempt in ERROR, with
                // that message added to the camera-unavailable text.
                LaunchedEffect(cameraError) {
                    cameraError?.let {
                        message = KYCWidgetError.CameraUnavailable.message + " " + it
                        shell = Shell.ERROR
                    }
                }
                val backCamera by coordinator.isUsingBackCamera.collectAsState()
                AndroidView({ preview }, Modifier.fillMaxWidth().height(260.dp))
                OutlinedButton(onClick = coordinator::flipCamera) {
                    Text(if (backCamera) "Use front camera" else "Use back camera")
                }
                Text(instruction, color = KYCBrand.ink, fontSize = 15.sp)
                countdown?.let { Text("$it", color = KYCBrand.primary, fontSize = 28.sp) }
                // The counter appears only once the coordinator reports a positive total and an
                // index of 0 or more; minOf caps it, so an index of 3 with 3 challenges still
                // reads Challenge 3 of 3.
                if (total > 0 && index >= 0) {
                    Text("Challenge ${minOf(index + 1, total)} of $total", color = KYCBrand.inkMuted, fontSize = 12.sp)
                }
            }
            Shell.DONE -> Text("Liveness verified", color = KYCBrand.success, fontSize = 14.sp)
            Shell.ERROR -> {
                Text(message ?: "The liveness check failed.", color = KYCBrand.danger, fontSize = 14.sp)
                PrimaryButton("Try again", onClick = start)
            }
        }
    }
}
