/*
 * Review states of a section, serialized as lowercase strings.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WidgetStatus {
    /**
     * Decoding fails on any unlisted string.
     */
    @SerialName("initialized") INITIALIZED,
    @SerialName("pending") PENDING,
    @SerialName("approved") APPROVED,
    @SerialName("rejected") REJECTED
}
