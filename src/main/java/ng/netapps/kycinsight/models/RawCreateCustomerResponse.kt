/*
 * Decodes a create-customer reply where data is required and message may be absent.
 */
package ng.netapps.kycinsight.models

import kotlinx.serialization.Serializable

@Serializable
internal data class RawCreateCustomerResponse(
    val message: String? = null,
    val data: RawCustomerSession,
)
