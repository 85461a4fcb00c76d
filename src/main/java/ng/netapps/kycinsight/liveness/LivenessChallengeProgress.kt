/*
 * Immutable record of one passed liveness challenge: its code, when it passed, and how long it
 * took.
 */
package ng.netapps.kycinsight.liveness

import java.util.Date

data class LivenessChallengeProgress(
    val code:         String,
    val completedAt:  Date,
    val clientPassed: Boolean,
    val durationMs:   Int
)
