/*
 * Runs a liveness-check session as a ViewModel. It starts the camera, turns each analyzed frame
 * into face signals, feeds those signals to a challenge state machine, and republishes the
 * machine's stages as StateFlows and voice prompts for the UI. Each frame goes from the camera
 * callback to the detector on an IO coroutine, then back to the main thread, where the latest
 * bitmap is kept and the machine is fed. The machine reports back through onLivenessStateEvent,
 * which drives the instructions, a ready countdown, per-challenge frame capture and the final
 * selfie. Call start before flipCamera; stop releases the camera and the voice, and it also runs
 * when the ViewModel is cleared.
 */
package ng.netapps.kycinsight.liveness

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Orchestrates the liveness-capture session: camera, face detection,
 * challenge state machine and voice prompts, exposed to the UI as StateFlows.
 */
internal class LivenessCaptureCoordinator(
    appContext: Context,
) : ViewModel(), LivenessStateDelegate {

    /**
     * Mirrors the machine's stage; only handleStageChange writes it.
     */
    private val _stage = MutableStateFlow<LivenessStage>(LivenessStage.Idle)
    val stage: StateFlow<LivenessStage> = _stage.asStateFlow()

    private val _currentChallenge = MutableStateFlow<String?>(null)
    val currentChallenge: StateFlow<String?> = _currentChallenge.asStateFlow()

    /**
     * -1 means no challenge has been reached yet; it is later copied from machine.currentIndex on
     * ReadyFor and ChallengeFor.
     */
    private val _currentChallengeIndex = MutableStateFlow(-1)
    val currentChallengeIndex: StateFlow<Int> = _currentChallengeIndex.asStateFlow()

    private val _totalChallenges = MutableStateFlow(0)
    val totalChallenges: StateFlow<Int> = _totalChallenges.asStateFlow()

    private val _instruction = MutableStateFlow("Press Start to begin liveness verification")
    val instruction: StateFlow<String> = _instruction.asStateFlow()

    // Countdown shown while in ReadyFor
    private val _countdown = MutableStateFlow<Int?>(null)
    val countdown: StateFlow<Int?> = _countdown.asStateFlow()

    // Frame-level signals for the UI overlay
    private val _faceDetected = MutableStateFlow(false)
    val faceDetected: StateFlow<Boolean> = _faceDetected.asStateFlow()

    private val _faceCentered = MutableStateFlow(false)
    val faceCentered: StateFlow<Boolean> = _faceCentered.asStateFlow()

    /**
     * Starts true so no lighting warning shows before the first frame; after that it is true only
     * when brightness is at least 100.
     */
    private val _lightingOk = MutableStateFlow(true)
    val lightingOk: StateFlow<Boolean> = _lightingOk.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Frames captured each time a challenge is passed.
    private val _capturedFrames = MutableStateFlow<List<Bitmap>>(emptyList())
    val capturedFrames: StateFlow<List<Bitmap>> = _capturedFrames.asStateFlow()

    // Last frame taken once all challenges are done.
    private val _selfieImage = MutableStateFlow<Bitmap?>(null)
    val selfieImage: StateFlow<Bitmap?> = _selfieImage.asStateFlow()

    private val _isUsingBackCamera = MutableStateFlow(false)
    val isUsingBackCamera: StateFlow<Boolean> = _isUsingBackCamera.asStateFlow()

    /**
     * Called with the captured frames, the selfie and the completed challenges
     * once the session finishes.
     */
    var onComplete: ((
        frames: List<Bitmap>,
        selfie: Bitmap,
        challenges: List<LivenessChallengeProgress>,
    ) -> Unit)? = null

    /** Called when the session is cancelled via [cancel]. */
    var onCancel: (() -> Unit)? = null

    // ── Internals ──────────────────────────────────────────────────────────
    val camera = LivenessCameraSession(appContext)
    private val detector = FaceLandmarkDetector()
    private val machine = LivenessChallengeStateMachine()
    private val voice = LivenessVoicePrompter(appContext)

    /**
     * The most recent analyzed bitmap, replaced by every processed frame that yields one;
     * ChallengePassed appends it and snapSelfieAndFinish uses it as the selfie, and it is null
     * until a frame yields a bitmap.
     */
    @Volatile private var lastFrame: Bitmap? = null

    private var readyCountdownJob: Job? = null
    /**
     * Set when a frame is accepted and cleared in the finally block, so at most one frame is
     * analyzed at a time and overlapping frames are closed at once.
     */
    private val processing = AtomicBoolean(false)

    // Captured at [start] so [flipCamera] can re-bind without the caller passing
    // the lifecycle / preview owner again.
    private var captureLifecycleOwner: LifecycleOwner? = null
    private var capturePreviewProvider: Preview.SurfaceProvider? = null

    init {
        // Registered in init so the events raised by enterLoading in start already reach this
        // coordinator.
        machine.delegate = this
    }

    // ── Session lifecycle ──────────────────────────────────────────────────

    fun start(
        sequence: List<String>,
        lifecycleOwner: LifecycleOwner,
        previewSurfaceProvider: Preview.SurfaceProvider,
    ) {
        _totalChallenges.value = sequence.size
        _instruction.value = "Loading camera…"
        machine.enterLoading()
        captureLifecycleOwner = lifecycleOwner
        capturePreviewProvider = previewSurfaceProvider

        camera.onFrame = { proxy ->
            if (!processing.compareAndSet(false, true)) {
                // A frame is still being analyzed; drop this one.
                runCatching { proxy.close() }
            } else {
                // Analysis runs off the main thread; the results hop back to Main so StateFlow
                // updates and machine.ingest happen on one thread.
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        val facing = if (camera.facing == LivenessCameraSession.Facing.FRONT)
                            FaceLandmarkDetector.CameraFacing.FRONT
                        else
                            FaceLandmarkDetector.CameraFacing.BACK
                        val (sigs, bmp) = detector.analyze(proxy, facing)
                        // A returned bitmap's measured brightness overrides the detector's own
                        // value; with no bitmap, the detector's brightness is kept.
                        val brightness = bmp?.let { bitmapBrightness(it) } ?: sigs.brightness
                        val enriched = sigs.copy(brightness = brightness)
                        withContext(Dispatchers.Main) {
                            if (bmp != null) lastFrame = bmp
                            _faceDetected.value = enriched.faceDetected
                            _faceCentered.value = enriched.faceCentered
                            // For example, a brightness of 99.5 gives false and 100.0 gives true.
                            _lightingOk.value = enriched.brightness >= LivenessChallengeStateMachine.MIN_BRIGHTNESS
                            machine.ingest(enriched)
                        }
                    } catch (e: Throwable) {
                        Log.w("KYCWidget.liveness", "Frame analyze failed", e)
                    } finally {
                        // Runs even after a failed analysis, so the proxy is released and the next
                        // frame can pass the compareAndSet gate.
                        runCatching { proxy.close() }
                        processing.set(false)
                    }
                }
            }
        }

        // On failure the camera error becomes the error message and the machine enters its error
        // stage; on success the machine begins the challenge sequence.
        camera.start(
            lifecycleOwner,
            previewSurfaceProvider,
            LivenessCameraSession.Facing.FRONT,
        ) { err ->
            if (err != null) {
                _errorMessage.value = err.message ?: "Camera failed to start."
                machine.enterError()
            } else {
                machine.begin(sequence)
                _instruction.value = "Center your face inside the frame"
            }
        }
    }

    /**
     * Flip between the front and back camera, re-binding with the lifecycle
     * owner and preview provider captured at [start]. Does nothing before
     * [start] has been called.
     */
    fun flipCamera() {
        // Both values are stored by start, so before start this returns without touching the
        // camera.
        val owner = captureLifecycleOwner ?: return
        val provider = capturePreviewProvider ?: return
        camera.switchFacing(owner, provider)
        // Reads the facing after switchFacing, so the flag follows whatever facing the session
        // ended on.
        _isUsingBackCamera.value = camera.facing == LivenessCameraSession.Facing.BACK
    }

    /**
     * The countdown is cancelled first so it cannot call advanceToActive after shutdown, and
     * onFrame is cleared before camera.stop.
     */
    fun stop() {
        readyCountdownJob?.cancel()
        readyCountdownJob = null
        voice.cancel()
        camera.onFrame = null
        camera.stop()
        voice.shutdown()
    }

    /**
     * Unlike onCleared, which only calls stop, this also notifies onCancel.
     */
    fun cancel() {
        stop()
        onCancel?.invoke()
    }

    override fun onCleared() {
        super.onCleared()
        stop()
    }

    // ── LivenessStateDelegate ──────────────────────────────────────────────

    override fun onLivenessStateEvent(event: LivenessStateEvent) {
        when (event) {
            is LivenessStateEvent.StageChanged -> handleStageChange(event.stage)
            is LivenessStateEvent.ChallengePassed -> {
                // Builds a new list instead of mutating the old one, so the StateFlow emits;
                // nothing is appended when lastFrame is null. The spoken text for a code like
                // TURN_LEFT is "turn left — captured".
                lastFrame?.let { _capturedFrames.value = _capturedFrames.value + it }
                voice.speak("${event.code.replace('_', ' ').lowercase()} — captured")
            }
            // ReadyForSelfie ends the session, while AllChallengesComplete needs no action here.
            LivenessStateEvent.ReadyForSelfie -> snapSelfieAndFinish()
            LivenessStateEvent.AllChallengesComplete -> Unit
        }
    }

    private fun handleStageChange(next: LivenessStage) {
        _stage.value = next
        when (next) {
            LivenessStage.Idle,
            LivenessStage.Loading,
            LivenessStage.Complete,
            LivenessStage.Submitting,
            LivenessStage.Error -> {
                // Stages with no active challenge clear the challenge label and the countdown; the
                // instruction text is left as it was.
                _currentChallenge.value = null
                _countdown.value = null
            }
            LivenessStage.Detecting -> {
                _instruction.value = "Center your face inside the frame"
                voice.speak(_instruction.value)
            }
            is LivenessStage.ReadyFor -> {
                _currentChallenge.value = next.code
                _currentChallengeIndex.value = machine.currentIndex
                // Codes missing from instructionsByCode fall back to generic text, so an unknown
                // code still gets a prompt.
                val text = LivenessVoicePrompter.instructionsByCode[next.code] ?: "Get ready for the next challenge"
                _instruction.value = "Get ready — $text"
                voice.speak(text)
                startReadyCountdown()
            }
            is LivenessStage.ChallengeFor -> {
                _currentChallenge.value = next.code
                _currentChallengeIndex.value = machine.currentIndex
                _instruction.value = LivenessVoicePrompter.instructionsByCode[next.code]
                    ?: "Follow the on-screen prompt"
                _countdown.value = null
            }
        }
    }

    private fun startReadyCountdown() {
        // Cancelling the previous job keeps two countdowns from both calling advanceToActive.
        readyCountdownJob?.cancel()
        readyCountdownJob = viewModelScope.launch(Dispatchers.Main) {
            // With READY_COUNTDOWN_SECONDS at 3, the countdown shows 3, 2 and 1 for one second
            // each, clears, and then advances the machine about three seconds after ReadyFor.
            for (s in READY_COUNTDOWN_SECONDS downTo 1) {
                _countdown.value = s
                delay(1_000)
            }
            _countdown.value = null
            machine.advanceToActive()
        }
    }

    private fun snapSelfieAndFinish() {
        // The selfie is simply the latest analyzed frame; if no frame has produced a bitmap, the
        // method returns before touching the camera or the callback.
        val selfie = lastFrame ?: return
        _selfieImage.value = selfie
        voice.speak("Liveness verification complete")
        // Read before the camera stops, so onComplete receives the machine's completed challenge
        // list.
        val challenges = machine.completed
        // Frame delivery and the camera are stopped before onComplete runs; the voice prompter is
        // left running until stop.
        camera.onFrame = null
        camera.stop()
        onComplete?.invoke(_capturedFrames.value, selfie, challenges)
    }

    companion object {
        /**
         * Length of the ready countdown, in one-second steps.
         */
        const val READY_COUNTDOWN_SECONDS = 3
    }
}
