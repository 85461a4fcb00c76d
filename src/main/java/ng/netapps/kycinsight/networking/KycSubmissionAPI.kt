/*
 * Wraps a built KYC payload as the single data variable of a KycSubmission mutation and sends it
 * through the shared GraphQLClient, decoding the reply as AnyCodable. The loosely typed reply is
 * then reduced to one acknowledgement string.
 */
package ng.netapps.kycinsight.networking

import ng.netapps.kycinsight.engine.BuildSubmission
import ng.netapps.kycinsight.models.AnyCodable

/**
 * Sends a built KYC payload to the GraphQL server as a mutation and
 * returns a short string acknowledgement.
 */
class KycSubmissionAPI(private val client: GraphQLClient) {

    /**
     * Submit a built KYC payload to the server.
     * @return A short acknowledgement string (message from server or "Submitted").
     */
    suspend fun submit(payload: BuildSubmission.BuiltPayload): String {
        val mutation = """
            mutation KycSubmission(${'$'}data: KycPayloadV2!) {
              KycSubmission(data: ${'$'}data)
            }
        """.trimIndent()

        val response = client.execute(
            query = mutation,
            variables = mapOf("data" to payload.toVariable()),
            rootField = "KycSubmission",
            deserializer = AnyCodable.serializer(),
        )

        // The reply is read in a fixed order: a plain string wins; otherwise the string under an
        // object's message key; otherwise the literal Submitted. For example, an object holding
        // message "ok" yields "ok".
        val s = response.stringValue
        if (s != null) return s
        val dict = response.dictValue
        val nested = dict?.get("message")?.stringValue
        return nested ?: "Submitted"
    }
}
