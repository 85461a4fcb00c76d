/*
 * Single callback through which the state machine reports every stage change, pass and completion
 * event.
 */
package ng.netapps.kycinsight.liveness

interface LivenessStateDelegate {
    fun onLivenessStateEvent(event: LivenessStateEvent)
}
