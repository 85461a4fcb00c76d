/*
 * Fetches location lists through the shared GraphQLClient. Each method builds a query and passes
 * its variables. It gives the query's root field name as key and decodes the result as a list.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Read-only access to the three location resolvers. All three return arrays
 * and decode straight into model types / a string list.
 */
class LocationAPI internal constructor(private val client: GraphQLClient) {

    suspend fun countries(): List<LocationCountry> {
        // The query takes no arguments, so variables is null below.
        val query = "query GetActiveCountries { getActiveCountries { _id name code } }"

        return client.execute(
            query = query,
            variables = null,
            rootField = "getActiveCountries",
            deserializer = ListSerializer(LocationCountry.serializer()),
        )
    }

    suspend fun states(countryId: String): List<LocationState> {
        // `${'$'}` puts a literal dollar sign in the raw string, because a bare `$countryId` would
        // be Kotlin string interpolation.
        val query = """
        query GetStates(${'$'}countryId: ID!) {
          getStates(countryId: ${'$'}countryId) { _id name code lgas }
        }
        """.trimIndent()

        return client.execute(
            query = query,
            variables = mapOf("countryId" to countryId),
            rootField = "getStates",
            deserializer = ListSerializer(LocationState.serializer()),
        )
    }

    /** Returns the LGA name list for the given state. */
    suspend fun lgas(stateId: String): List<String> {
        // No selection set is given, because the field returns scalars, which are decoded as plain
        // strings.
        val query = """
        query GetLocalGovernmentArea(${'$'}stateId: ID!) {
          getLocalGovernmentArea(stateId: ${'$'}stateId)
        }
        """.trimIndent()

        return client.execute(
            query = query,
            variables = mapOf("stateId" to stateId),
            rootField = "getLocalGovernmentArea",
            deserializer = ListSerializer(String.serializer()),
        )
    }
}
