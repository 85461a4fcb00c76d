/*
 * Wraps two GraphQL calls over a shared GraphQLClient. getStatus decodes its reply straight into
 * BvnStatus. requestFlow decodes into the loosely typed RawFlow, pulls a redirect URL from its
 * free-form data, and returns a BvnFlow with defaults for missing fields.
 */
package ng.netapps.kycinsight.networking

import kotlinx.serialization.Serializable
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.AnyCodableSerializer

/**
 * BvnAPI — BVN status query and verification flow initiation.
 */
class BvnAPI(private val client: GraphQLClient) {

    /** Query the current BVN status for a process. */
    suspend fun getStatus(processToken: String, kycType: String?): BvnStatus {
        // ${'$'} emits a literal dollar sign, so GraphQL variable names aren't read as Kotlin
        // string templates.
        val query = """
            query GetBvnStatus(${'$'}processToken: String!, ${'$'}kycType: String) {
              getBvnStatus(processToken: ${'$'}processToken, kycType: ${'$'}kycType) {
                state kycStatus sessionAgeSeconds verificationUrl message
              }
            }
        """.trimIndent()

        val vars = mutableMapOf<String, String>()
        vars["processToken"] = processToken
        // A null kycType is left out of the map rather than sent as null, matching its optional
        // declaration in the query.
        kycType?.let { vars["kycType"] = it }

        return client.execute(
            query = query,
            variables = vars,
            rootField = "getBvnStatus",
            deserializer = BvnStatus.serializer(),
        )
    }

    /** Initiate a BVN verification flow and return the redirect URL if present. */
    suspend fun requestFlow(processToken: String, kycType: String): BvnFlow {
        val mutation = """
            mutation RequestBVNVerificationFlow(${'$'}processToken: String, ${'$'}kycType: String) {
              RequestBVNVerificationFlow(processToken: ${'$'}processToken, kycType: ${'$'}kycType) {
                msg auth flag data
              }
            }
        """.trimIndent()

        val rawFlow: RawFlow = client.execute(
            query = mutation,
            variables = mapOf("processToken" to processToken, "kycType" to kycType),
            rootField = "RequestBVNVerificationFlow",
            deserializer = RawFlow.serializer(),
        )

        // The redirect URL lives at data.validRecords[0].url
        var url: String? = null
        // A miss at any step (data not an object, no validRecords, an empty array, or a first
        // entry without a string url) leaves url null instead of failing.
        rawFlow.data?.dictValue?.let { dataDict ->
            dataDict["validRecords"]?.arrayValue?.firstOrNull()
                ?.dictValue?.get("url")?.stringValue
                ?.let { url = it }
        }

        // Absent msg, auth and flag become "", false and false. The whole data value is kept as
        // rawData.
        return BvnFlow(
            msg = rawFlow.msg ?: "",
            auth = rawFlow.auth ?: false,
            flag = rawFlow.flag ?: false,
            redirectUrl = url,
            rawData = rawFlow.data,
        )
    }

    /**
     * data uses AnyCodableSerializer because its shape varies, and null defaults let absent keys
     * decode.
     */
    @Serializable
    private data class RawFlow(
        val msg: String? = null,
        val auth: Boolean? = null,
        val flag: Boolean? = null,
        @Serializable(with = AnyCodableSerializer::class)
        val data: AnyCodable? = null,
    )
}
