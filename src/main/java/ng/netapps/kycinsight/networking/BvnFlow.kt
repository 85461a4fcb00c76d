package ng.netapps.kycinsight.networking

import ng.netapps.kycinsight.models.AnyCodable

/** BVN verification flow response. */
data class BvnFlow(
    val msg: String,
    val auth: Boolean,
    val flag: Boolean,
    /** Verification URL from the first valid record, if any. */
    val redirectUrl: String?,
    val rawData: AnyCodable?,
)
