/*
 * Defines every stage of a liveness session as a closed set, with singleton objects for stages
 * that carry no data and data classes holding the challenge code for ReadyFor and ChallengeFor.
 * Because the class is sealed, when-expressions over it such as toString() must cover every case.
 */
package ng.netapps.kycinsight.liveness

sealed class LivenessStage {
    object Idle        : LivenessStage()
    object Loading     : LivenessStage()

    /** Verifying the user is centred before challenges begin. */
    object Detecting   : LivenessStage()

    /** Waiting for the user to position themselves for the named challenge. */
    data class ReadyFor(val code: String) : LivenessStage()

    /** Actively checking whether the named challenge condition has been met. */
    data class ChallengeFor(val code: String) : LivenessStage()

    /** All challenges passed. */
    object Submitting  : LivenessStage()

    object Complete    : LivenessStage()
    object Error       : LivenessStage()

    /**
     * Gives lowercase tokens with the challenge code appended as given, for example
     * ReadyFor("SMILE") becomes "ready_SMILE".
     */
    override fun toString(): String = when (this) {
        Idle                -> "idle"
        Loading             -> "loading"
        Detecting           -> "detecting"
        is ReadyFor         -> "ready_$code"
        is ChallengeFor     -> "challenge_$code"
        Submitting          -> "submitting"
        Complete            -> "complete"
        Error               -> "error"
    }
}
