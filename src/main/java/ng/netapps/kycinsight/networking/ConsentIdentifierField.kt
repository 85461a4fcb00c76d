/*
 * Serializable definition of one identifier input field, where placeholder and pattern default to
 * null when the payload omits them.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable

@Serializable
public data class ConsentIdentifierField(
    val key: String,
    val label: String,
    val inputType: String,
    val placeholder: String? = null,
    val required: Boolean,
    val pattern: String? = null
)
