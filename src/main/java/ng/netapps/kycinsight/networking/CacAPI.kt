/*
 * Wraps two GraphQL mutations for CAC business KYC over a shared GraphQLClient: first a name
 * search, then checks on one chosen match. Both calls build an input map from the process token
 * plus an optional provider and level. Each decodes its response with a generated serializer.
 */
package ng.netapps.kycinsight.networking

/**
 * CAC corporate-KYC operations.
 */
internal class CacAPI(private val client: GraphQLClient) {

    /** Step 1 — search CAC for businesses matching the user-typed name. */
    suspend fun search(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
        name: String,
    ): CacSearchResponse {
        // ${'$'} puts a literal dollar sign into the raw string, because a bare $input would be
        // read as a Kotlin string template.
        val mutation = """
            mutation searchCacBusinesses(${'$'}input: SearchCacBusinessesInput!) {
              searchCacBusinesses(input: ${'$'}input) {
                success error message
                matches { id name rcNumber address type status registrationDate }
              }
            }
        """.trimIndent()
        val input = buildMap<String, Any> {
            put("processToken", processToken)
            put("name", name)
            // Optional arguments are added only when non-null, so the key is left out rather than
            // sent as null; the map's Any value type also rules out null values.
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        // The key repeats the mutation's root field name, searchCacBusinesses.
        return client.execute(
            query = mutation,
            variables = mapOf("input" to input),
            rootField = "searchCacBusinesses",
            deserializer = CacSearchResponse.serializer(),
        )
    }

    /** Step 2 — run the selected checks against the business the user picked. */
    suspend fun executeChecks(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
        companyId: String,
        selectedBusiness: Map<String, Any?>,
        checks: List<String>,
    ): CacExecuteResponse {
        val mutation = """
            mutation executeCacBusinessChecks(${'$'}input: ExecuteCacBusinessChecksInput!) {
              executeCacBusinessChecks(input: ${'$'}input) {
                success error message requirementState kycSubmissionId
                results { check billed success message }
              }
            }
        """.trimIndent()
        val input = buildMap<String, Any> {
            put("processToken", processToken)
            put("companyId", companyId)
            // The picked business is sent as a nested map whose values may be null, unlike the
            // top-level entries.
            put("selectedBusiness", selectedBusiness)
            put("checks", checks)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        return client.execute(
            query = mutation,
            variables = mapOf("input" to input),
            rootField = "executeCacBusinessChecks",
            deserializer = CacExecuteResponse.serializer(),
        )
    }
}
