package ng.netapps.kycinsight.liveness

/**
 * Single-shot liveness UI events.
 */
sealed class LivenessStateEvent {
    /** State machine moved to a new stage. */
    data class StageChanged(val stage: LivenessStage) : LivenessStateEvent()

    /** A challenge has just been verified. */
    data class ChallengePassed(val code: String, val durationMs: Int) : LivenessStateEvent()

    /** Challenges done; the selfie can now be captured. */
    object ReadyForSelfie : LivenessStateEvent()

    /** All challenges complete. */
    object AllChallengesComplete : LivenessStateEvent()
}
