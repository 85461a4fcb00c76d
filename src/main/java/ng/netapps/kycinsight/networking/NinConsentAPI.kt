/*
 * Sends two GraphQL mutations for a NIN consent flow through a shared GraphQLClient: initiate
 * returns a decoded InitiateNinConsentResponse, and complete submits a reference and returns a
 * string. Each method builds a variables map that always holds processToken and leaves out null
 * optional arguments. It then passes the mutation text, that map, the result field name and a
 * serializer to execute.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.builtins.serializer

class NinConsentAPI(private val client: GraphQLClient) {

    suspend fun initiate(
        processToken: String,
        scope: String?,
        providerId: String?,
        levelSlug: String?
    ): InitiateNinConsentResponse {
        // ${'$'} emits a literal dollar sign, so the GraphQL variable names are not read as Kotlin
        // string templates.
        val mutation = """
            mutation InitiateNinConsent(${'$'}processToken: String!, ${'$'}scope: NinAuthScope, ${'$'}providerId: String, ${'$'}levelSlug: String) {
              initiateNinConsent(processToken: ${'$'}processToken, scope: ${'$'}scope, providerId: ${'$'}providerId, levelSlug: ${'$'}levelSlug) {
                sessionId widgetUrl clientId scope userRef
              }
            }
        """.trimIndent()
        val vars = buildMap {
            put("processToken", processToken)
            // Null optional values are left out of the map rather than put as null, so those
            // variables are absent from the request.
            scope?.let { put("scope", it) }
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        return client.execute(mutation, vars, "initiateNinConsent", InitiateNinConsentResponse.serializer())
    }

    suspend fun complete(
        processToken: String,
        reference: String,
        providerId: String?,
        levelSlug: String?
    ): String {
        val mutation = """
            mutation CompleteNinConsent(${'$'}processToken: String!, ${'$'}reference: String!, ${'$'}providerId: String, ${'$'}levelSlug: String) {
              completeNinConsent(processToken: ${'$'}processToken, reference: ${'$'}reference, providerId: ${'$'}providerId, levelSlug: ${'$'}levelSlug)
            }
        """.trimIndent()
        val vars = buildMap {
            put("processToken", processToken)
            // reference is declared String! in the mutation, so it is always put, unlike
            // providerId and levelSlug.
            put("reference", reference)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        return client.execute(mutation, vars, "completeNinConsent", String.serializer())
    }
}
