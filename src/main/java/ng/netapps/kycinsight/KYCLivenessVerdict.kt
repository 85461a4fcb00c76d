package ng.netapps.kycinsight

/** Public projection of a terminal liveness result. */
data class KYCLivenessVerdict(
    val sessionToken: String,
    val status: String,
    val riskScore: Double?,
    val failureReason: String?,
)
