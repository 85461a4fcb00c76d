/*
 * Drives a liveness check from per-frame face signals through an ordered list of challenge codes.
 * begin() resets all counters and enters Detecting, and ingest() is then fed every frame. Once a
 * detected, centred, bright face has held long enough, the machine moves to ReadyFor the first
 * code. The caller must call advanceToActive() to start each challenge; ingest() then tests that
 * code's condition and, on success, records a progress entry and moves to the next ReadyFor, or to
 * Submitting after the last code. finalizeSession() ends in Complete, and every stage change and
 * pass is reported synchronously to the optional delegate.
 */
package ng.netapps.kycinsight.liveness

import java.util.Date

/**
 * Liveness challenge state machine.
 *
 * Stage flow:
 *   Detecting → ReadyFor(sequence[0]) → ChallengeFor(sequence[0]) →
 *   ReadyFor(sequence[1]) → ... → Submitting → Complete
 *
 * ingest() is called for each frame's FaceFrameSignals. It advances internal
 * sub-state and, when conditions hold for the required frame count, delegates
 * a pass callback.
 */
class LivenessChallengeStateMachine {

    /**
     * Starts Idle, so ingest() does nothing until begin() is called; only setStage() writes it.
     */
    var stage: LivenessStage = LivenessStage.Idle
        private set

    private val _completed = mutableListOf<LivenessChallengeProgress>()
    /**
     * Returns a copy, so a list a caller already holds does not change with later passes or with
     * the clear() in begin().
     */
    val completed: List<LivenessChallengeProgress> get() = _completed.toList()

    /**
     * Optional; when null, events are dropped but stage changes still take effect.
     */
    var delegate: LivenessStateDelegate? = null

    // The challenge sequence for this session
    var sequence: List<String> = emptyList()
        private set
    /**
     * Index into sequence of the challenge being readied or run; -1 means still detecting, and a
     * value equal to sequence.size means every code is done.
     */
    var currentIndex: Int = -1
        private set

    // ── Sub-state per challenge ───────────────────────────────────────────────────

    private var consecutiveFrames: Int = 0

    // EAR blink sub-state
    private var blinkState: BlinkState = BlinkState.OPEN
    /**
     * Frames with EAR below the blink threshold in the current closure; a closure shorter than
     * BLINK_MIN_CLOSED_FRAMES is not counted as a blink.
     */
    private var blinkClosedFrames: Int = 0
    /**
     * Completed blinks in the current challenge; reset only by begin() and advanceToActive().
     */
    private var blinkCount: Int = 0

    // Challenge timing
    private var challengeStartedAt: Long = 0

    /** Frames still to be skipped after begin() before signals are evaluated. */
    private var warmupRemaining: Int = 0

    // ── Constants ────────────────────────────────────────────────────────────────

    companion object {
        /** Consecutive frames the condition must hold. */
        const val HOLD_FRAMES: Int = 12

        /** Frames skipped after begin() before signals are evaluated. */
        const val WARMUP_FRAMES: Int = 8

        /**
         * Yaw ratio 0.40 to 0.60 inclusive counts as facing forward, below 0.30 as turned left,
         * above 0.70 as turned right.
         */
        const val YAW_CENTRE_MIN: Double = 0.40
        const val YAW_CENTRE_MAX: Double = 0.60
        const val YAW_LEFT_THRESHOLD: Double = 0.30
        const val YAW_RIGHT_THRESHOLD: Double = 0.70
        /**
         * Blink hysteresis: EAR must drop below 0.20 to close and rise above 0.24 to reopen, so
         * readings between them never toggle the state.
         */
        const val EAR_BLINK_THRESHOLD: Double = 0.20
        const val EAR_OPEN_THRESHOLD: Double = 0.24
        const val BLINK_MIN_CLOSED_FRAMES: Int = 2
        /**
         * Brightness of exactly 100 is accepted in both Detecting and challenge stages.
         */
        const val MIN_BRIGHTNESS: Double = 100.0
        const val SMILE_SCORE_THRESHOLD: Double = 0.40
        const val MOUTH_OPEN_RATIO_THRESHOLD: Double = 0.05
    }

    // ── Public API ───────────────────────────────────────────────────────────────

    /** Reset and begin challenge sequence. */
    fun begin(sequence: List<String>) {
        // Replaces any previous session and sets the stage last, so the delegate sees fully reset
        // state; if the stage is already Detecting, no StageChanged is emitted.
        this.sequence = sequence
        this._completed.clear()
        this.currentIndex = -1
        this.consecutiveFrames = 0
        this.blinkState = BlinkState.OPEN
        this.blinkClosedFrames = 0
        this.blinkCount = 0
        // The next eight ingest() calls are dropped whatever the stage.
        this.warmupRemaining = WARMUP_FRAMES
        setStage(LivenessStage.Detecting)
    }

    /**
     * Only changes the stage; counters, sequence and warmup are left as they are, as in
     * enterError().
     */
    fun enterLoading() {
        setStage(LivenessStage.Loading)
    }

    fun enterError() {
        setStage(LivenessStage.Error)
    }

    /**
     * Emits AllChallengesComplete before StageChanged(Complete), without checking the current
     * stage first.
     */
    fun finalizeSession() {
        delegate?.onLivenessStateEvent(LivenessStateEvent.AllChallengesComplete)
        setStage(LivenessStage.Complete)
    }

    /**
     * Called for every analysed frame.
     * Advances the sub-state for the active challenge and delegates pass events.
     */
    fun ingest(signals: FaceFrameSignals) {
        // Warmup window: skip the first few frames after begin()
        if (warmupRemaining > 0) {
            // Warmup is used up before the stage is checked, so frames are dropped even in stages
            // that would ignore them anyway.
            warmupRemaining -= 1
            return
        }

        // Only Detecting and ChallengeFor evaluate signals; every other stage ignores the frame.
        when (val s = stage) {
            LivenessStage.Idle,
            LivenessStage.Loading,
            LivenessStage.Error,
            LivenessStage.Submitting,
            LivenessStage.Complete -> return

            LivenessStage.Detecting -> ingestDuringDetecting(signals)

            is LivenessStage.ReadyFor -> {
                // advanceToActive() must be called to enter the active challenge
                return
            }

            is LivenessStage.ChallengeFor -> ingestDuringChallenge(s.code, signals)
        }
    }

    /**
     * Moves from ReadyFor → ChallengeFor and starts timing the challenge.
     */
    fun advanceToActive() {
        val s = stage
        // Calls in any stage other than ReadyFor do nothing.
        if (s !is LivenessStage.ReadyFor) return

        consecutiveFrames = 0
        blinkState = BlinkState.OPEN
        blinkClosedFrames = 0
        blinkCount = 0
        // Overwrites the time set in advanceToReadyForNext(), so a pass's duration excludes time
        // spent in ReadyFor.
        challengeStartedAt = System.currentTimeMillis()

        setStage(LivenessStage.ChallengeFor(s.code))
    }

    // ── Private ──────────────────────────────────────────────────────────────────

    private fun ingestDuringDetecting(signals: FaceFrameSignals) {
        // Detecting passes when a face is present, centred and bright enough.
        val faceIsReady = signals.faceDetected &&
                signals.faceCentered &&
                !(signals.brightness < MIN_BRIGHTNESS)
        // Any failing frame restarts the count: 11 good frames followed by one off-centre frame
        // reset it to 0, so 12 passing frames in a row are needed.
        consecutiveFrames = if (faceIsReady) consecutiveFrames + 1 else 0

        if (consecutiveFrames >= HOLD_FRAMES) {
            // From Detecting, currentIndex goes from -1 to 0; an empty sequence goes straight to
            // Submitting.
            advanceToReadyForNext()
        }
    }

    private fun ingestDuringChallenge(code: String, signals: FaceFrameSignals) {
        // A lost face or dim frame resets the hold count but leaves blink state untouched, so
        // blinks counted earlier still count.
        if (!signals.faceDetected || signals.brightness < MIN_BRIGHTNESS) {
            consecutiveFrames = 0
            return
        }

        val passes = passesCondition(code, signals)
        consecutiveFrames = if (passes) consecutiveFrames + 1 else 0

        // BLINK_TWICE uses blinkCount, not consecutive frames, for primary success
        val holdRequired = if (code == "BLINK_TWICE") 1 else HOLD_FRAMES

        // For BLINK_TWICE, the first frame on which blinkCount reaches 2 passes at once, because
        // consecutiveFrames is then 1.
        if (consecutiveFrames >= holdRequired) {
            // recordPass runs before advancing, so the duration is measured first and
            // ChallengePassed is emitted before StageChanged.
            recordPass(code)
            advanceToReadyForNext()
        }
    }

    private fun passesCondition(code: String, signals: FaceFrameSignals): Boolean {
        val yaw = signals.yawRatio
        // Unknown codes always pass, so they complete after HOLD_FRAMES frames with a bright,
        // detected face; LOOK_STRAIGHT and TAKE_SELFIE test the same condition.
        return when (code) {
            "BLINK_TWICE" ->
                updateBlinkAndCheck(signals.earAvg)
            "TURN_HEAD_LEFT" ->
                yaw < YAW_LEFT_THRESHOLD
            "TURN_HEAD_RIGHT" ->
                yaw > YAW_RIGHT_THRESHOLD
            "LOOK_STRAIGHT" ->
                yaw in YAW_CENTRE_MIN..YAW_CENTRE_MAX && signals.faceCentered
            "SMILE" ->
                signals.smileScore >= SMILE_SCORE_THRESHOLD
            "OPEN_MOUTH" ->
                signals.mouthOpenRatio >= MOUTH_OPEN_RATIO_THRESHOLD
            "TAKE_SELFIE" ->
                signals.faceCentered && yaw in YAW_CENTRE_MIN..YAW_CENTRE_MAX
            else -> true
        }
    }

    /**
     * Runs on each BLINK_TWICE challenge frame and returns true once two blinks are counted.
     * Example: EAR 0.30, 0.15, 0.18, 0.22, 0.30 closes at 0.15, counts two closed frames, holds at
     * 0.22, and on 0.30 reopens and adds one blink; a single 0.15 frame followed by 0.30 adds
     * none.
     */
    private fun updateBlinkAndCheck(ear: Double): Boolean {
        when (blinkState) {
            BlinkState.OPEN -> {
                if (ear < EAR_BLINK_THRESHOLD) {
                    blinkState = BlinkState.CLOSED
                    blinkClosedFrames = 1
                }
            }
            BlinkState.CLOSED -> {
                if (ear < EAR_BLINK_THRESHOLD) {
                    blinkClosedFrames += 1
                } else if (ear > EAR_OPEN_THRESHOLD) {
                    if (blinkClosedFrames >= BLINK_MIN_CLOSED_FRAMES) blinkCount += 1
                    blinkState = BlinkState.OPEN
                    blinkClosedFrames = 0
                }
            }
        }
        return blinkCount >= 2
    }

    private fun recordPass(code: String) {
        // Elapsed wall-clock milliseconds since advanceToActive(), narrowed to Int.
        val duration = (System.currentTimeMillis() - challengeStartedAt).toInt()
        _completed += LivenessChallengeProgress(
            code         = code,
            completedAt  = Date(),
            clientPassed = true,
            durationMs   = duration
        )
        delegate?.onLivenessStateEvent(LivenessStateEvent.ChallengePassed(code, duration))
    }

    private fun advanceToReadyForNext() {
        currentIndex += 1
        // Moving past the last code emits ReadyForSelfie and then StageChanged(Submitting).
        if (currentIndex >= sequence.size) {
            // All challenges done — go to Submitting.
            delegate?.onLivenessStateEvent(LivenessStateEvent.ReadyForSelfie)
            setStage(LivenessStage.Submitting)
            return
        }
        val next = sequence[currentIndex]
        // Resets the hold count so frames from the previous stage do not carry into the next.
        consecutiveFrames = 0
        challengeStartedAt = System.currentTimeMillis()
        setStage(LivenessStage.ReadyFor(next))
    }

    private fun setStage(next: LivenessStage) {
        // Equal stages emit nothing; ReadyFor and ChallengeFor compare by code, singleton stages
        // by identity.
        if (next == stage) return
        stage = next
        delegate?.onLivenessStateEvent(LivenessStateEvent.StageChanged(next))
    }

    private enum class BlinkState { OPEN, CLOSED }
}
