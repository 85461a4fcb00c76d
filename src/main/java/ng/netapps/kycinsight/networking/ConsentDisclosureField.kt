/*
 * A serializable disclosure field made of a key, a label and an optional description.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
data class ConsentDisclosureField(
    val key: String,
    val label: String,
    val description: String? = null,
)
