/*
 * Drives `LivenessChallengeStateMachine` one frame at a time and records the events it sends its
 * delegate. After `begin`, the first `WARMUP_FRAMES` frames are skipped. `HOLD_FRAMES` unbroken
 * good frames then move the stage from `Detecting` to `ReadyFor`, and `advanceToActive()` starts
 * `ChallengeFor`. A passed challenge leads to the next `ReadyFor`, or to `Submitting` after the
 * last one.
 */
package ng.netapps.kycinsight.liveness

import ng.netapps.kycinsight.liveness.LivenessChallengeStateMachine.Companion.HOLD_FRAMES
import ng.netapps.kycinsight.liveness.LivenessChallengeStateMachine.Companion.WARMUP_FRAMES
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Test

class LivenessChallengeStateMachineTest {
    private val events = mutableListOf<LivenessStateEvent>()
    private val machine = LivenessChallengeStateMachine().apply {
        delegate = object : LivenessStateDelegate {
            override fun onLivenessStateEvent(event: LivenessStateEvent) {
                events += event
            }
        }
    }
    /**
     * The baseline frame shows a detected, centred, bright face, looking straight ahead with open
     * eyes, no smile and a closed mouth; each test changes one signal from here.
     */
    private val face = FaceFrameSignals(
        faceDetected = true, earAvg = 0.35, yawRatio = 0.5, faceCentered = true, brightness = 150.0,
        smileScore = 0.0, mouthOpenRatio = 0.0,
    )

    private fun feed(signals: FaceFrameSignals, frames: Int = 1) = repeat(frames) { machine.ingest(signals) }

    /**
     * This enters the first challenge's active stage, ready for its frames.
     */
    private fun startChallenge(vararg codes: String) {
        machine.begin(codes.toList())
        feed(face, WARMUP_FRAMES + HOLD_FRAMES)
        machine.advanceToActive()
    }

    @Test
    fun warmUpFramesAreSkippedAndDetectionNeedsAnUnbrokenHoldOfABrightCentredFace() {
        machine.begin(listOf("SMILE"))
        // One frame short of warm-up plus hold leaves detection unfinished.
        feed(face, WARMUP_FRAMES + HOLD_FRAMES - 1)
        assertEquals(LivenessStage.Detecting, machine.stage)
        // An off-centre frame and then a dark frame (brightness 99) each restart the hold.
        // HOLD_FRAMES - 1 good frames afterwards are still not enough, and one more completes it.
        feed(face.copy(faceCentered = false))
        feed(face, HOLD_FRAMES - 1)
        feed(face.copy(brightness = 99.0))
        feed(face, HOLD_FRAMES - 1)
        assertEquals(LivenessStage.Detecting, machine.stage)
        feed(face)
        assertEquals(LivenessStage.ReadyFor("SMILE"), machine.stage)
        // Smiling while in `ReadyFor` does nothing until `advanceToActive()` is called.
        feed(face.copy(smileScore = 1.0), HOLD_FRAMES)
        assertEquals(LivenessStage.ReadyFor("SMILE"), machine.stage)
    }

    @Test
    fun blinksCountOnlyWhenTheEyesCloseForTwoFramesAndReopenPastTheBand() {
        startChallenge("BLINK_TWICE")
        // A single closed frame followed by an open one is not a blink. Two closed frames followed
        // by 0.30 count once, even with 0.22 in between. The next two closed frames wait through
        // 0.23 and complete the second blink at 0.25.
        for (ear in listOf(0.15, 0.30, 0.15, 0.18, 0.22, 0.30, 0.15, 0.19)) feed(face.copy(earAvg = ear))
        assertEquals(LivenessStage.ChallengeFor("BLINK_TWICE"), machine.stage)
        feed(face.copy(earAvg = 0.23))
        assertEquals(LivenessStage.ChallengeFor("BLINK_TWICE"), machine.stage)
        feed(face.copy(earAvg = 0.25))
        assertEquals(LivenessStage.Submitting, machine.stage)
        assertEquals(listOf("BLINK_TWICE"), machine.completed.map { it.code })
        // The final challenge sends `ReadyForSelfie` and then the move to `Submitting`.
        assertEquals(
            listOf(LivenessStateEvent.ReadyForSelfie, LivenessStateEvent.StageChanged(LivenessStage.Submitting)),
            events.takeLast(2),
        )
    }

    @Test
    fun headTurnsPassOnlyBeyondTheirThresholdsHeldForTheWholeHold() {
        startChallenge("TURN_HEAD_LEFT", "TURN_HEAD_RIGHT")
        // For the left turn, a yaw of 0.30 is not enough and 0.29 is. A frame without a face
        // restarts the hold, so the turn passes only on the last frame of the fresh run of 0.29.
        feed(face.copy(yawRatio = 0.30), HOLD_FRAMES)
        feed(face.copy(yawRatio = 0.29), HOLD_FRAMES - 1)
        feed(face.copy(faceDetected = false))
        feed(face.copy(yawRatio = 0.29), HOLD_FRAMES - 1)
        assertEquals(LivenessStage.ChallengeFor("TURN_HEAD_LEFT"), machine.stage)
        feed(face.copy(yawRatio = 0.29))
        assertEquals(LivenessStage.ReadyFor("TURN_HEAD_RIGHT"), machine.stage)
        machine.advanceToActive()
        // For the right turn, a yaw of 0.70 is not enough and 0.71 is.
        feed(face.copy(yawRatio = 0.70), HOLD_FRAMES)
        assertEquals(LivenessStage.ChallengeFor("TURN_HEAD_RIGHT"), machine.stage)
        feed(face.copy(yawRatio = 0.71), HOLD_FRAMES)
        assertEquals(listOf("TURN_HEAD_LEFT", "TURN_HEAD_RIGHT"), machine.completed.map { it.code })
    }

    /** A machine for a session the user walked away from, reachable no more. */
    private fun abandoned() = WeakReference(LivenessChallengeStateMachine().apply {
        delegate = machine.delegate
        begin(listOf("SMILE"))
    })

    @Test
    fun anAbandonedMachineReportsNothingWhenItIsCollected() {
        val gone = abandoned()
        events.clear()
        // Collection is forced until the weak reference clears, and then finalizers are run, so
        // nothing the machine might do on collection is missed.
        while (gone.get() != null) System.gc()
        System.runFinalization()
        assertEquals(emptyList<LivenessStateEvent>(), events)
    }
}
