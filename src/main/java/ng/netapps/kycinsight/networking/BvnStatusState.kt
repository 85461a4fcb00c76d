/*
 * Session states for BvnStatus, where SerialName maps each constant to the lowercase snake_case
 * string used on the wire.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BvnStatusState {
    @SerialName("not_started") NOT_STARTED,
    @SerialName("in_progress") IN_PROGRESS,
    @SerialName("completed") COMPLETED,
    @SerialName("failed") FAILED,
    @SerialName("expired") EXPIRED,
}
