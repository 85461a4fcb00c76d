/*
 * Fetches a KYC rejection reason as one string by sending a GraphQL query with the process token
 * and KYC type through the client.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.builtins.serializer

class RejectedLogAPI(private val client: GraphQLClient) {
    suspend fun reason(processToken: String, kycType: String): String {
        // ${'$'} writes a literal dollar sign, because a bare $ in a Kotlin raw string would start
        // a template.
        val query = """
query KycRejectedLogForModal(${'$'}processToken: String!, ${'$'}kycType: String!) {
  KycRejectedLogForModal(processToken: ${'$'}processToken, kycType: ${'$'}kycType)
}
""".trimIndent()

        // These keys must match the variable names declared in the query.
        val variables = mapOf(
            "processToken" to processToken,
            "kycType" to kycType
        )

        return client.execute(query, variables, "KycRejectedLogForModal", String.serializer())
    }
}
