/*
 * A liveness verdict as the liveness field reads it: a status with a risk score and failure reason
 * that may be null.
 */
package ng.netapps.kycinsight.ui

internal data class Verdict(
    val status: String,
    val riskScore: Double?,
    val failureReason: String?
)
