/*
 * Wraps the consent-flow GraphQL operations as suspend functions that each build a query string
 * and a variables map, then hand both to the shared GraphQLClient. The client decodes the reply
 * with the serializer passed in. initConsent's reply selects consentAcceptanceId, and the
 * disclosure, identifier, OTP and finalize calls all take that id back as input.
 * getRequirementStatus is the only read query, and the only call whose arguments are not wrapped
 * in a single input object.
 */
package ng.netapps.kycinsight.networking

/**
 * Typed wrappers for the consent-flow GraphQL mutations/queries.
 */
internal class ConsentAPI(private val client: GraphQLClient) {

    /**
     * Starts a consent session; the reply also carries the widget config, disclosure scope and
     * identifier field definitions used by the later steps.
     */
    suspend fun initConsent(
        processToken: String,
        consentType: ConsentType,
        providerId: String?,
        levelSlug: String?,
    ): InitConsentResponse? {
        // In a Kotlin raw string, ${'$'} produces a literal dollar sign, so $input stays a GraphQL
        // variable instead of a string template. trimIndent removes the shared leading
        // indentation.
        val query = """
            mutation initConsent(${'$'}input: InitConsentInput!) {
              initConsent(input: ${'$'}input) {
                success error message
                consentAcceptanceId consentSessionId expiresAt mode
                widgetConfig { clientId widgetUrl scope userRef consentSessionId }
                providerType levelName
                disclosureScope { scopeId summary fields { key label description } }
                identifierFields { key label inputType placeholder required pattern }
              }
            }
        """.trimIndent()

        // Null optional arguments are left out of the map rather than sent as null. For example,
        // providerId = null and levelSlug = "basic" give the keys processToken, consentType and
        // levelSlug.
        val input = buildMap<String, Any?> {
            put("processToken", processToken)
            // The enum is sent as its raw value, not its Kotlin name.
            put("consentType", consentType.raw)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        // The map sits under "input" to match the single $input variable, and the operation name
        // matches the mutation's name in the query.
        return client.execute(query, mapOf("input" to input), "initConsent", InitConsentResponse.serializer())
    }

    /**
     * Records acceptance of one disclosure scope, given by scopeId, against the acceptance created
     * by initConsent.
     */
    suspend fun acceptConsentDisclosure(
        consentAcceptanceId: String,
        scopeId: String,
        userAgent: String?,
    ): AcceptConsentDisclosureResponse? {
        val query = """
            mutation acceptConsentDisclosure(${'$'}input: AcceptConsentDisclosureInput!) {
              acceptConsentDisclosure(input: ${'$'}input) {
                success error message
              }
            }
        """.trimIndent()
        val input = buildMap<String, Any?> {
            put("consentAcceptanceId", consentAcceptanceId)
            put("scopeId", scopeId)
            // userAgent is sent only when known.
            userAgent?.let { put("userAgent", it) }
        }
        return client.execute(
            query, mapOf("input" to input), "acceptConsentDisclosure",
            AcceptConsentDisclosureResponse.serializer()
        )
    }

    /**
     * The reply's phoneHint and otpSentAt describe the one-time code sent after this call, which
     * verifyConsentIdentifierOtp and resendConsentIdentifierOtp then act on.
     */
    suspend fun submitConsentIdentifier(
        consentAcceptanceId: String,
        phoneNumber: String?,
        identifier: Map<String, String>,
    ): SubmitConsentIdentifierResponse? {
        val query = """
            mutation submitConsentIdentifier(${'$'}input: SubmitConsentIdentifierInput!) {
              submitConsentIdentifier(input: ${'$'}input) {
                success error message phoneHint otpSentAt code
              }
            }
        """.trimIndent()
        val input = buildMap<String, Any?> {
            put("consentAcceptanceId", consentAcceptanceId)
            // The identifier map is always sent, even when it is empty. Only phoneNumber is
            // optional.
            put("identifier", identifier)
            phoneNumber?.let { put("phoneNumber", it) }
        }
        return client.execute(
            query, mapOf("input" to input), "submitConsentIdentifier",
            SubmitConsentIdentifierResponse.serializer()
        )
    }

    suspend fun verifyConsentIdentifierOtp(
        consentAcceptanceId: String,
        otpCode: String,
    ): VerifyConsentIdentifierOtpResponse? {
        val query = """
            mutation verifyConsentIdentifierOtp(${'$'}input: VerifyConsentIdentifierOtpInput!) {
              verifyConsentIdentifierOtp(input: ${'$'}input) {
                success error message code
              }
            }
        """.trimIndent()
        // Both fields are non-null parameters, so a fixed mapOf is used instead of buildMap.
        return client.execute(
            query,
            mapOf("input" to mapOf("consentAcceptanceId" to consentAcceptanceId, "otpCode" to otpCode)),
            "verifyConsentIdentifierOtp", VerifyConsentIdentifierOtpResponse.serializer()
        )
    }

    /**
     * The reply's resendCount reports how many resends have happened for this acceptance.
     */
    suspend fun resendConsentIdentifierOtp(consentAcceptanceId: String): ResendConsentOtpResponse? {
        val query = """
            mutation resendConsentIdentifierOtp(${'$'}input: ResendConsentOtpInput!) {
              resendConsentIdentifierOtp(input: ${'$'}input) {
                success error message otpSentAt resendCount
              }
            }
        """.trimIndent()
        return client.execute(
            query, mapOf("input" to mapOf("consentAcceptanceId" to consentAcceptanceId)),
            "resendConsentIdentifierOtp", ResendConsentOtpResponse.serializer()
        )
    }

    suspend fun getRequirementStatus(
        processToken: String,
        providerId: String?,
        levelSlug: String?,
    ): RequirementStatusResponse? {
        // This is a query, not a mutation. processToken is required (String!), while providerId
        // and levelSlug are nullable GraphQL variables.
        val query = """
            query getRequirementStatus(${'$'}processToken: String!, ${'$'}providerId: String, ${'$'}levelSlug: String) {
              getRequirementStatus(processToken: ${'$'}processToken, providerId: ${'$'}providerId, levelSlug: ${'$'}levelSlug) {
                consentAcceptanceId requirementState consentStatus decisionResult
                kycSubmissionId kycSubmissionStatus
                consentGivenAt webhookReceivedAt finalizedAt
              }
            }
        """.trimIndent()
        // The variables go to the client at the top level, matching the three separate query
        // arguments.
        val vars = buildMap<String, Any?> {
            put("processToken", processToken)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
        }
        return client.execute(query, vars, "getRequirementStatus", RequirementStatusResponse.serializer())
    }

    suspend fun finalizeRequirement(
        processToken: String,
        consentAcceptanceId: String,
        providerId: String?,
        levelSlug: String?,
        consentReference: String?,
        additionalPayload: Map<String, Any?>?,
    ): FinalizeRequirementResponse? {
        val query = """
            mutation finalizeRequirement(${'$'}input: FinalizeRequirementInput!) {
              finalizeRequirement(input: ${'$'}input) {
                success error message
                requirementState kycSubmissionId alreadyFinalized
              }
            }
        """.trimIndent()
        // additionalPayload is nested as-is when present. Its values must be encodable by the
        // client.
        val input = buildMap<String, Any?> {
            put("processToken", processToken)
            put("consentAcceptanceId", consentAcceptanceId)
            providerId?.let { put("providerId", it) }
            levelSlug?.let { put("levelSlug", it) }
            consentReference?.let { put("consentReference", it) }
            additionalPayload?.let { put("additionalPayload", it) }
        }
        return client.execute(
            query, mapOf("input" to input), "finalizeRequirement",
            FinalizeRequirementResponse.serializer()
        )
    }
}
