/*
 * Carries a liveness session as decoded by kotlinx.serialization, with each finished challenge as
 * a nested Completed record.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input; the others are required when decoding.
 */
@Serializable
data class LivenessSessionDTO(
    val id: String,
    val sessionToken: String,
    val status: String,
    val challengeSequence: List<String>,
    val completedChallenges: List<Completed> = emptyList(),
    val retryCount: Int,
    val riskScore: Double? = null,
    val expiresAt: String,
    val failureReason: String? = null,
) {
    /**
     * Here only durationMs may be absent.
     */
    @Serializable
    data class Completed(
        val code: String,
        val completedAt: String,
        val clientPassed: Boolean,
        val durationMs: Int? = null,
    )
}
