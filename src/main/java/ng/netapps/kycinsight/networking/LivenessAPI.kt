/*
 * Wraps four liveness-session GraphQL operations around a shared GraphQLClient. Each method builds
 * an operation string that splices in the common sessionFields selection set. It then turns its
 * Kotlin arguments into a variables map and passes that map to client.execute, along with the
 * response key to unwrap and the LivenessSessionDTO serializer. Whatever execute returns is handed
 * straight back as a nullable DTO. The retry, read and evidence calls all take a sessionToken
 * string, matching the sessionToken field in the selection set these operations return.
 */
package ng.netapps.kycinsight.networking

/**
 * GraphQL calls for creating, submitting, retrying and reading liveness sessions.
 */
class LivenessAPI(private val client: GraphQLClient) {

    /**
     * Selection set shared by every liveness query and mutation.
     */
    private val sessionFields = """
      id
      sessionToken
      status
      challengeSequence
      completedChallenges { code completedAt clientPassed durationMs }
      retryCount
      riskScore
      expiresAt
      failureReason
    """

    /**
     * Every field is optional, and createSession only sends the ones that are non-null, so the
     * server sees a missing key rather than an explicit null.
     */
    data class CreateInput(
        val userRef: String? = null,
        val customerId: String? = null,
        val kycSubmissionId: String? = null,
        val levelSlug: String? = null,
        val levelId: String? = null,
        val requirementId: String? = null,
        val providerId: String? = null,
        val deviceMeta: LivenessDeviceMetaInput? = null,
        val challengesPerSession: Int? = null,
    )

    /**
     * sessionToken and completedChallenges are always sent. The image and URL fields are sent only
     * when present.
     */
    data class SubmitInput(
        val sessionToken: String,
        val selfieImage: String? = null,
        val livelinessImages: List<String> = emptyList(),
        val completedChallenges: List<LivenessCompletedChallengeInput>,
        val selfieEvidenceUrl: String? = null,
        val videoEvidenceUrl: String? = null,
    )

    suspend fun createSession(input: CreateInput): LivenessSessionDTO? {
        /**
         * ${'$'} writes a literal dollar sign so the raw string does not treat $input as a Kotlin
         * template. $sessionFields, by contrast, is meant to be interpolated.
         */
        val mutation = """
            mutation CreateLivenessSession(${'$'}input: CreateLivenessSessionInput!) {
              createLivenessSession(input: ${'$'}input) { $sessionFields }
            }
        """.trimIndent()

        /**
         * Null fields are skipped, so CreateInput(levelSlug = "x", challengesPerSession = 3)
         * becomes {levelSlug: "x", challengesPerSession: 3} under the single "input" variable.
         */
        val inputMap = buildMap<String, Any?> {
            input.userRef?.let { put("userRef", it) }
            input.customerId?.let { put("customerId", it) }
            input.kycSubmissionId?.let { put("kycSubmissionId", it) }
            input.levelSlug?.let { put("levelSlug", it) }
            input.levelId?.let { put("levelId", it) }
            input.requirementId?.let { put("requirementId", it) }
            input.providerId?.let { put("providerId", it) }
            input.challengesPerSession?.let { put("challengesPerSession", it) }
            // When deviceMeta is set but all three of its fields are null, an empty deviceMeta map
            // is still sent.
            input.deviceMeta?.let { meta ->
                put("deviceMeta", buildMap {
                    meta.userAgent?.let { put("userAgent", it) }
                    meta.platform?.let { put("platform", it) }
                    meta.cameraLabel?.let { put("cameraLabel", it) }
                })
            }
        }

        /**
         * rootField must match the mutation field name, createLivenessSession, so that the DTO
         * is read from the right part of the response.
         */
        return client.execute(
            query = mutation,
            variables = mapOf("input" to inputMap),
            rootField = "createLivenessSession",
            deserializer = LivenessSessionDTO.serializer(),
        )
    }

    suspend fun submitEvidence(input: SubmitInput): LivenessSessionDTO? {
        val mutation = """
            mutation SubmitLivenessEvidence(${'$'}input: SubmitLivenessEvidenceInput!) {
              submitLivenessEvidence(input: ${'$'}input) { $sessionFields }
            }
        """.trimIndent()

        val inputMap = buildMap<String, Any?> {
            put("sessionToken", input.sessionToken)
            put(
                "completedChallenges",
                input.completedChallenges.map { challenge ->
                    buildMap<String, Any?> {
                        put("code", challenge.code)
                        put("completedAt", challenge.completedAt)
                        put("clientPassed", challenge.clientPassed)
                        // Only durationMs is optional here. code, completedAt and clientPassed are
                        // put unconditionally.
                        challenge.durationMs?.let { put("durationMs", it) }
                    }
                },
            )
            input.selfieImage?.let { put("selfieImage", it) }
            // An empty list leaves the livelinessImages key out entirely instead of sending [].
            if (input.livelinessImages.isNotEmpty()) {
                put("livelinessImages", input.livelinessImages)
            }
            input.selfieEvidenceUrl?.let { put("selfieEvidenceUrl", it) }
            input.videoEvidenceUrl?.let { put("videoEvidenceUrl", it) }
        }

        return client.execute(
            query = mutation,
            variables = mapOf("input" to inputMap),
            rootField = "submitLivenessEvidence",
            deserializer = LivenessSessionDTO.serializer(),
        )
    }

    /**
     * Unlike the two mutations above, this one takes the token as a plain String variable, not as
     * an input object.
     */
    suspend fun retrySession(token: String): LivenessSessionDTO? {
        val mutation = """
            mutation RetryLivenessSession(${'$'}sessionToken: String!) {
              retryLivenessSession(sessionToken: ${'$'}sessionToken) { $sessionFields }
            }
        """.trimIndent()

        return client.execute(
            query = mutation,
            variables = mapOf("sessionToken" to token),
            rootField = "retryLivenessSession",
            deserializer = LivenessSessionDTO.serializer(),
        )
    }

    /**
     * This is a read-only query that uses the same selection set, so its result has the same shape
     * as the mutations' results.
     */
    suspend fun getSession(token: String): LivenessSessionDTO? {
        val query = """
            query LivenessSession(${'$'}sessionToken: String!) {
              livenessSession(sessionToken: ${'$'}sessionToken) { $sessionFields }
            }
        """.trimIndent()

        return client.execute(
            query = query,
            variables = mapOf("sessionToken" to token),
            rootField = "livenessSession",
            deserializer = LivenessSessionDTO.serializer(),
        )
    }
}
