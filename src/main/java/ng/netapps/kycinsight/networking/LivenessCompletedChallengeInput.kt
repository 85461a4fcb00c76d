/*
 * Carries one finished liveness challenge's code, completion time, client-side result and optional
 * duration.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class LivenessCompletedChallengeInput(
    val code: String,
    val completedAt: String,
    val clientPassed: Boolean,
    val durationMs: Int? = null,
)
