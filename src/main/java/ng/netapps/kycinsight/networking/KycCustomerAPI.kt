/*
 * Builds the createMerchantCustomer GraphQL operation text and its variable map, then passes both
 * to the shared GraphQLClient along with a serializer that sets the result's shape. The typed
 * method decodes into RawCreateCustomerResponse and returns its data. The raw method decodes into
 * a JsonElement and always sends includeAllLevels as true. Apart from that flag, both methods
 * build identical query text and variables, so any change to the operation must be made in both
 * places.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.json.JsonElement
import ng.netapps.kycinsight.models.RawCreateCustomerResponse
import ng.netapps.kycinsight.models.RawCustomerSession

/**
 * GraphQL helper for `createMerchantCustomer`.
 *
 * Returns the customer session for the given customer.
 */
class KycCustomerAPI(private val client: GraphQLClient) {

    /**
     * Create a merchant customer and receive the session.
     *
     * @param slug Merchant slug.
     * @param name Customer's full name.
     * @param userRef Your internal user/reference ID for this customer.
     * @param levelSlug KYC level slug.
     * @param vName Optional verification name; sent only when not blank.
     * @param includeAllLevels Whether to include all merchant levels in response.
     */
    suspend fun createMerchantCustomer(
        slug: String,
        name: String,
        userRef: String,
        levelSlug: String,
        vName: String? = null,
        includeAllLevels: Boolean = true,
    ): RawCustomerSession? {
        // Each dollar sign is written as ${"$"} because a bare $slug inside a Kotlin raw string
        // would be read as string interpolation; trimIndent then strips the shared leading
        // whitespace.
        val query = """
            query CreateMerchantCustomer(
              ${"$"}slug: String!, ${"$"}name: String!, ${"$"}userRef: String!,
              ${"$"}levelSlug: String!, ${"$"}vName: String, ${"$"}includeAllLevels: Boolean
            ) {
              createMerchantCustomer(
                slug: ${"$"}slug, name: ${"$"}name, userRef: ${"$"}userRef,
                levelSlug: ${"$"}levelSlug, vName: ${"$"}vName,
                includeAllLevels: ${"$"}includeAllLevels
              )
            }
        """.trimIndent()

        // vName is put into the map only when it is neither null nor blank, so for vName = null or
        // "  " the key is absent and the nullable $vName is left unset. The other five values are
        // always present.
        val vars: Map<String, Any?> = buildMap {
            put("slug", slug)
            put("name", name)
            put("userRef", userRef)
            put("levelSlug", levelSlug)
            put("includeAllLevels", includeAllLevels)
            if (!vName.isNullOrBlank()) put("vName", vName)
        }

        // The serializer tells the client how to decode the response's data; here that is the
        // typed RawCreateCustomerResponse model.
        val response = client.execute(
            query = query,
            variables = vars,
            rootField = "createMerchantCustomer",
            deserializer = RawCreateCustomerResponse.serializer(),
        )
        // The result may be null, matching the nullable RawCustomerSession return type, so callers
        // must handle a missing session.
        return response.data
    }

    /** Raw variant — returns the full JsonElement subtree for callers that
     *  need to inspect fields the typed model doesn't expose directly. */
    suspend fun createMerchantCustomerRaw(
        slug: String,
        name: String,
        userRef: String,
        levelSlug: String,
        vName: String? = null,
    ): JsonElement {
        val query = """
            query CreateMerchantCustomer(
              ${"$"}slug: String!, ${"$"}name: String!, ${"$"}userRef: String!,
              ${"$"}levelSlug: String!, ${"$"}vName: String, ${"$"}includeAllLevels: Boolean
            ) {
              createMerchantCustomer(
                slug: ${"$"}slug, name: ${"$"}name, userRef: ${"$"}userRef,
                levelSlug: ${"$"}levelSlug, vName: ${"$"}vName,
                includeAllLevels: ${"$"}includeAllLevels
              )
            }
        """.trimIndent()

        val vars: Map<String, Any?> = buildMap {
            put("slug", slug)
            put("name", name)
            put("userRef", userRef)
            put("levelSlug", levelSlug)
            // Unlike the typed method, this variant gives callers no way to turn this flag off.
            put("includeAllLevels", true)
            if (!vName.isNullOrBlank()) put("vName", vName)
        }

        return client.execute(
            query = query,
            variables = vars,
            rootField = "createMerchantCustomer",
            deserializer = JsonElement.serializer(),
        )
    }
}
