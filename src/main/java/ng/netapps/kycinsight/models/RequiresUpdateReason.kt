/*
 * Gives the reasons an update is required; each constant is written and read by its snake_case
 * serial name.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RequiresUpdateReason {
    @SerialName("pending_placeholder")
    PENDING_PLACEHOLDER,

    @SerialName("requirements_changed")
    REQUIREMENTS_CHANGED,
}
