/*
 * Stand-in for the hosted KYC GraphQL service, which can't be had here. A small working
 * replacement on the JDK's HTTP server at 127.0.0.1 (port from the system property
 * kyc.stub.port, 0 for any free one), keeping customers, submissions and uploads in memory and
 * its merchants, levels and providers in merchants.json, its countries, states and LGAs in
 * locations.json and its registered businesses in businesses.json beside this file. It answers the
 * operations the widget sends (by their root field) and POST /file/upload/<id>; reviewProvider
 * is the reviewer's action that approves or rejects a provider with a reason. Requests must
 * carry a merchant's public key in x-public-key. A run may make it slow to answer one call, or
 * out of reach.
 */
package stubs.kycservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class KycServiceStub(
    private val dataDir: File = File(System.getProperty("kyc.stub.data", "stubs/kycservice")),
) {
    class GqlError(message: String, val code: String = "BAD_REQUEST") : Exception(message)

    class Provider(val data: JsonObject) {
        val id = data.str("_id")!!
        val type = data.str("type")!!
        var status = "initialized"
        var reason: String? = null
        var payload: JsonArray? = null
        var optionalType: String? = null
        val fields get() = data["fields"]!!.jsonArray.map { it.jsonObject }
    }

    class Level(val name: String, val slug: String, val providers: List<Provider>)

    class Customer(val token: String, val merchant: JsonObject, val userRef: String, val name: String, val levels: List<Level>) {
        val providers get() = levels.flatMap { it.providers }
        fun provider(id: String?) = providers.firstOrNull { it.id == id || it.type == id }
            ?: throw GqlError("Unknown provider $id.", "NOT_FOUND")
    }

    class BvnSession(val id: String, val token: String, val kycType: String) {
        var started = System.currentTimeMillis()
        var state = "not_started"
    }

    /** A consent acceptance: started, given (with a reference) or cancelled at its page, then completed. */
    class Consent(val id: String, val token: String, val type: String, val providerId: String?) {
        var state = "pending_consent"
        var reference: String? = null
    }

    class LivenessSession(val id: String, val token: String, val customer: Customer, val providerId: String?) {
        var sequence = emptyList<String>()
        var status = "pending"
        var retryCount = 0
        var expiresAt = 0L
        var riskScore: Double? = null
        var failureReason: String? = null
        var completed = JsonArray(emptyList())
        var selfie: String? = null
    }

    class Upload(val token: String, val kycType: String, val fieldName: String?, val kind: String) {
        var bytes: ByteArray? = null
        var completed = false
    }

    private fun data(name: String) = Json.parseToJsonElement(File(dataDir, name).readText()).jsonObject
    private val merchants = data("merchants.json")["merchants"]!!.jsonArray.map { it.jsonObject }
    private val countries = data("locations.json")["countries"]!!.jsonArray.map { it.jsonObject }
    private val businesses = data("businesses.json")["businesses"]!!.jsonArray.map { it.jsonObject }
    val customers = mutableMapOf<String, Customer>()
    val uploads = mutableMapOf<String, Upload>()
    val bvnSessions = mutableMapOf<String, BvnSession>()
    val consents = mutableMapOf<String, Consent>()
    val livenessSessions = mutableMapOf<String, LivenessSession>()
    private val livenessTtlMs = System.getProperty("kyc.stub.livenessTtlSeconds", "600").toLong() * 1000

    /** Root fields of the operations answered, in order. */
    val operations = mutableListOf<String>()
    private val bvnTtlMs = System.getProperty("kyc.stub.bvnTtlSeconds", "900").toLong() * 1000
    private var server: HttpServer? = null

    /** While set, the next GraphQL answer waits until it opens, as on a slow network; other calls are answered meanwhile. */
    @Volatile var holdNextAnswer: CountDownLatch? = null
    /** While true the service is out of reach: GraphQL calls get HTTP 503. */
    @Volatile var down = false

    val base get() = "http://127.0.0.1:${server!!.address.port}"
    val endpoint get() = "$base/graphql"

    fun start(port: Int = System.getProperty("kyc.stub.port", "0").toInt()): KycServiceStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/graphql") { ex -> respond(ex) { graphql(ex).also { holdNextAnswer?.also { holdNextAnswer = null }?.await() } } }
            createContext("/file/upload/") { ex -> respond(ex) { fileUpload(ex) } }
            createContext("/bvn/") { ex -> respond(ex, "text/html") { bvnPage(ex) } }
            createContext("/consent/") { ex -> respond(ex, "text/html") { consentPage(ex) } }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    fun customer(userRef: String) = customers.values.first { it.userRef == userRef }

    @Synchronized
    fun review(processToken: String, providerId: String, approve: Boolean, reason: String?): String {
        val p = (customers[processToken] ?: throw GqlError("Unknown process.", "NOT_FOUND")).provider(providerId)
        p.status = if (approve) "approved" else "rejected"
        p.reason = if (approve) null else reason
        return p.status
    }

    private fun respond(ex: HttpExchange, type: String = "application/json", handle: () -> Pair<Int, String>) {
        val (code, text) = try {
            handle()
        } catch (e: GqlError) {
            200 to errorBody(e.message!!, e.code)
        } catch (e: Exception) {
            200 to errorBody(e.message ?: e.javaClass.simpleName, "INTERNAL")
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorBody(message: String, code: String) = buildJsonObject {
        put("errors", buildJsonArray { add(buildJsonObject { put("message", message); put("extensions", buildJsonObject { put("code", code) }) }) })
    }.toString()

    private fun merchantFor(ex: HttpExchange): JsonObject {
        val key = ex.requestHeaders.getFirst("x-public-key")
        return merchants.firstOrNull { it.str("publicKey") == key } ?: throw GqlError("Invalid public key.", "UNAUTHENTICATED")
    }

    @Synchronized
    private fun graphql(ex: HttpExchange): Pair<Int, String> {
        if (down) return 503 to errorBody("Service unavailable.", "UNAVAILABLE")
        val merchant = merchantFor(ex)
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val query = body.str("query") ?: throw GqlError("No query.")
        val vars = body["variables"] as? JsonObject ?: JsonObject(emptyMap())
        // This stub takes only the first word after the query's first opening brace as the
        // operation, so a second root field in the same document is never answered and an alias
        // (as in "a: createMerchantCustomer") is read as the operation name and rejected as
        // unknown. A GraphQL server executes every root field of the chosen operation and keys
        // each result by its alias.
        val root = Regex("""\{\s*(\w+)""").find(query)?.groupValues?.get(1) ?: throw GqlError("No operation.")
        operations += root
        val result = operation(root, vars, merchant)
        // The whole result object is returned under the root field's name, whatever subfields the
        // query selected. Under GraphQL, a server returns only the fields named in the selection
        // set.
        return 200 to buildJsonObject { put("data", buildJsonObject { put(root, result) }) }.toString()
    }

    private fun operation(root: String, v: JsonObject, merchant: JsonObject): JsonElement = when (root) {
        "createMerchantCustomer" -> createMerchantCustomer(v, merchant)
        "KycSubmission" -> submit(v["data"]!!.jsonObject)
        "KycRejectedLogForModal" -> JsonPrimitive(customer(v).provider(v.str("kycType")).reason ?: "No reason was recorded.")
        "RequestFileUploadTwo" -> {
            val c = customer(v)
            val type = v.str("kycType")!!
            c.provider(type)
            val kind = v.str("file")!!
            if (kind !in setOf("pdf", "doc", "jpeg", "png", "jpg", "msword")) throw GqlError("Unsupported file type $kind.")
            val id = "file_" + UUID.randomUUID().toString().take(8)
            uploads[id] = Upload(c.token, type, v.str("fieldName"), kind)
            JsonPrimitive(id)
        }
        "completeFileUploadTwo" -> {
            val up = uploads[v.str("key")] ?: throw GqlError("Unknown upload key.", "NOT_FOUND")
            if (up.bytes == null) throw GqlError("No file was uploaded for this key.")
            // An empty file can't be completed: its part's content ends where its headers do.
            val empty = String(up.bytes!!, Charsets.ISO_8859_1).substringAfter("\r\n\r\n").startsWith("\r\n--")
            up.completed = v["status"]?.jsonPrimitive?.contentOrNull == "true" && !empty
            val message = if (empty) "The uploaded file is empty." else if (up.completed) "Upload complete" else "Upload cancelled"
            buildJsonObject { put("error", !up.completed); put("message", message) }
        }
        "getActiveCountries" -> JsonArray(countries.map { JsonObject(it - "states") })
        "getStates" -> JsonArray(states(v.str("countryId")))
        "getLocalGovernmentArea" -> states(null).firstOrNull { it.str("_id") == v.str("stateId") }?.get("lgas")
            ?: throw GqlError("Unknown state ${v.str("stateId")}.", "NOT_FOUND")
        "RequestBVNVerificationFlow" -> {
            val c = customer(v)
            val kycType = c.provider(v.str("kycType")).type
            val session = BvnSession("bvn_" + UUID.randomUUID().toString().take(8), c.token, kycType).also { bvnSessions[it.id] = it }
            buildJsonObject {
                put("msg", "BVN verification flow created")
                put("auth", true)
                put("flag", true)
                put("data", buildJsonObject { put("validRecords", buildJsonArray { add(buildJsonObject { put("url", "$base/bvn/${session.id}") }) }) })
            }
        }
        "getBvnStatus" -> {
            val c = customer(v)
            val session = bvnSessions.values.lastOrNull { it.token == c.token && (v.str("kycType") == null || it.kycType == v.str("kycType")) }
            val age = session?.let { System.currentTimeMillis() - it.started } ?: 0
            if (session != null && session.state != "completed" && age > bvnTtlMs) session.state = "expired"
            buildJsonObject {
                put("state", session?.state ?: "not_started")
                put("kycStatus", session?.let { c.provider(it.kycType).status })
                put("sessionAgeSeconds", age / 1000)
                put("verificationUrl", session?.let { "$base/bvn/${it.id}" })
            }
        }
        "initConsent" -> {
            val input = v["input"]!!.jsonObject
            val c = customer(input)
            val p = c.provider(input.str("providerId"))
            if (p.status == "approved") {
                buildJsonObject { put("success", false); put("error", true); put("message", "This requirement is already completed.") }
            } else {
                val consent = newConsent(c, input.str("consentType")!!, p.id)
                buildJsonObject {
                    put("success", true)
                    put("error", false)
                    put("consentAcceptanceId", consent.id)
                    put("consentSessionId", consent.id)
                    put("mode", "web")
                    put("widgetConfig", widgetConfig(c, consent))
                    put("providerType", p.type)
                }
            }
        }
        "getRequirementStatus" -> {
            val c = customer(v)
            val consent = consents.values.lastOrNull { it.token == c.token && it.providerId == c.provider(v.str("providerId")).id }
            buildJsonObject {
                put("consentAcceptanceId", consent?.id)
                put("requirementState", consent?.state ?: "not_started")
                put("consentStatus", consent?.let { if (it.reference != null) "given" else it.state })
            }
        }
        "finalizeRequirement" -> finalize(v["input"]!!.jsonObject)
        "initiateNinConsent" -> {
            val c = customer(v)
            val consent = newConsent(c, "nin_consent", v.str("providerId")?.let { c.provider(it).id })
            JsonObject(widgetConfig(c, consent) - "consentSessionId" + ("sessionId" to JsonPrimitive(consent.id)))
        }
        "completeNinConsent" -> {
            val c = customer(v)
            val consent = consents.values.firstOrNull { it.token == c.token && it.reference == v.str("reference") && it.state == "consent_given" }
                ?: throw GqlError("Unknown or unconfirmed consent reference.", "NOT_FOUND")
            consent.state = "completed"
            JsonPrimitive("NIN consent completed")
        }
        "searchCacBusinesses" -> {
            val input = v["input"]!!.jsonObject
            customer(input)
            val name = input.str("name").orEmpty().trim()
            val found = businesses.filter { name.isNotEmpty() && it.str("name")!!.contains(name, ignoreCase = true) }
            buildJsonObject {
                put("success", true)
                put("error", false)
                put("message", if (found.isEmpty()) "No registered business matches \"$name\"." else "${found.size} found")
                put("matches", JsonArray(found.map { JsonObject(it - "directors") }))
            }
        }
        "executeCacBusinessChecks" -> cacChecks(v["input"]!!.jsonObject)
        "createLivenessSession" -> {
            val input = v["input"]!!.jsonObject
            val c = customers.values.firstOrNull { it.merchant === merchant && it.userRef == input.str("userRef") }
                ?: throw GqlError("Unknown customer ${input.str("userRef")}.", "NOT_FOUND")
            val session = LivenessSession("lv_" + UUID.randomUUID().toString().take(8), UUID.randomUUID().toString(), c, input.str("providerId"))
            livenessSessions[session.token] = session
            drawChallenges(session, input.str("challengesPerSession")?.toInt() ?: 3)
            livenessJson(session)
        }
        "submitLivenessEvidence" -> judge(v["input"]!!.jsonObject)
        "retryLivenessSession" -> {
            val session = livenessSession(v.str("sessionToken"))
            if (session.status == "passed") throw GqlError("This liveness session has already passed.", "CONFLICT")
            if (session.retryCount >= 3) throw GqlError("No retries are left for this liveness session.", "LIMIT")
            session.retryCount += 1
            drawChallenges(session, session.sequence.size)
            livenessJson(session)
        }
        "livenessSession" -> livenessJson(livenessSession(v.str("sessionToken")))
        "reviewProvider" -> JsonPrimitive(
            review(v.str("processToken")!!, v.str("providerId")!!, v.str("decision") == "approved", v.str("reason")),
        )
        else -> throw GqlError("Unknown operation $root.", "GRAPHQL_VALIDATION_FAILED")
    }

    private fun newConsent(c: Customer, type: String, providerId: String?) =
        Consent("acc_" + UUID.randomUUID().toString().take(8), c.token, type, providerId).also { consents[it.id] = it }

    private fun widgetConfig(c: Customer, consent: Consent) = buildJsonObject {
        put("clientId", "stub-consent-client")
        put("widgetUrl", "$base/consent/${consent.id}?redirect_uri=$base/consent/${consent.id}/return")
        put("scope", consent.type)
        put("userRef", c.userRef)
        put("consentSessionId", consent.id)
    }

    /** Completes a given consent whose reference matches; anything else fails the requirement. */
    private fun finalize(input: JsonObject): JsonElement {
        val c = customer(input)
        val consent = consents[input.str("consentAcceptanceId")]?.takeIf { it.token == c.token }
            ?: throw GqlError("Unknown consent acceptance.", "NOT_FOUND")
        val failure = when {
            consent.state == "completed" -> null
            consent.state != "consent_given" -> "Consent has not been given."
            consent.reference != input.str("consentReference") -> "The consent reference does not match."
            else -> null
        }
        val already = consent.state == "completed"
        if (failure == null && !already) {
            consent.state = "completed"
            val p = c.provider(consent.providerId)
            p.status = "approved"
            p.payload = (input["additionalPayload"] as? JsonObject)?.get("kycPayload") as? JsonArray
        }
        return buildJsonObject {
            put("success", failure == null)
            put("error", failure != null)
            put("message", failure ?: "Requirement completed")
            put("requirementState", if (failure == null) "completed" else "failed")
            put("kycSubmissionId", if (failure == null) "sub_${consent.id}" else null)
            put("alreadyFinalized", already)
        }
    }

    /**
     * A consent page: GET /consent/<id> shows it; POST …/approve gives the consent (a provider marked
     * autoFinalize completes it at once) and POST …/cancel declines it, each redirecting to the
     * redirect_uri's …/success?reference=… or …/cancel.
     */
    @Synchronized
    private fun consentPage(ex: HttpExchange): Pair<Int, String> {
        val parts = ex.requestURI.path.removePrefix("/consent/").split('/')
        val consent = consents[parts[0]] ?: return 404 to "<p>Unknown consent.</p>"
        val back = "$base/consent/${consent.id}/return"
        val location = when (parts.getOrNull(1)) {
            null -> return 200 to CONSENT_PAGE.replace("TYPE", consent.type)
            "return" -> return 200 to "<p>You can close this page.</p>"
            "approve" -> {
                consent.reference = "ref_" + UUID.randomUUID().toString().take(8)
                consent.state = "consent_given"
                val p = consent.providerId?.let { customers.getValue(consent.token).provider(it) }
                if (p?.data?.get("autoFinalize")?.jsonPrimitive?.contentOrNull == "true") {
                    consent.state = "completed"
                    p.status = "approved"
                }
                "$back/success?reference=${consent.reference}"
            }
            "cancel" -> {
                consent.state = "cancelled"
                "$back/cancel"
            }
            else -> return 404 to "<p>Unknown action.</p>"
        }
        ex.responseHeaders.add("Location", location)
        return 302 to ""
    }

    /**
     * Runs each asked check against the business's record: status (registered and active), rc_number
     * (the picked record's RC number is the registry's) and directors (at least one on file). All
     * passing completes the provider with a submission id.
     */
    private fun cacChecks(input: JsonObject): JsonElement {
        val c = customer(input)
        val record = businesses.firstOrNull { it.str("id") == input.str("companyId") }
            ?: throw GqlError("Unknown company ${input.str("companyId")}.", "NOT_FOUND")
        val picked = input["selectedBusiness"]?.jsonObject
        val results = input["checks"]!!.jsonArray.map { it.jsonPrimitive.content }.map { check ->
            val (ok, message) = when (check) {
                "status" -> (record.str("status") == "ACTIVE") to "Company is ${record.str("status")}."
                "rc_number" -> (picked?.str("rcNumber") == record.str("rcNumber")) to "RC number ${picked?.str("rcNumber")} checked."
                "directors" -> record["directors"]!!.jsonArray.isNotEmpty() to "${record["directors"]!!.jsonArray.size} director(s) on file."
                else -> false to "Unknown check $check."
            }
            buildJsonObject { put("check", check); put("billed", true); put("success", ok); put("message", message) }
        }
        val passed = results.all { it["success"]!!.jsonPrimitive.content == "true" }
        if (passed) c.provider(input.str("providerId")).status = "approved"
        return buildJsonObject {
            put("success", passed)
            put("error", !passed)
            put("message", if (passed) "All checks passed." else "Some checks failed.")
            put("requirementState", if (passed) "completed" else "failed")
            put("kycSubmissionId", if (passed) "sub_" + UUID.randomUUID().toString().take(8) else null)
            put("results", JsonArray(results))
        }
    }

    private fun livenessSession(token: String?) = livenessSessions[token] ?: throw GqlError("Unknown liveness session.", "NOT_FOUND")

    /** A fresh attempt: challenges drawn from the codes the widget's state machine knows. */
    private fun drawChallenges(session: LivenessSession, count: Int) {
        session.sequence = CHALLENGE_CODES.shuffled().take(count.coerceIn(1, CHALLENGE_CODES.size))
        session.status = "pending"
        session.failureReason = null
        session.riskScore = null
        session.completed = JsonArray(emptyList())
        session.expiresAt = System.currentTimeMillis() + livenessTtlMs
    }

    /**
     * Passed when the session is live, every challenge of its sequence was passed on the device, a
     * frame came with each, and a selfie is present; failed with the first reason otherwise.
     */
    private fun judge(input: JsonObject): JsonElement {
        val session = livenessSession(input.str("sessionToken"))
        if (session.status != "pending") throw GqlError("Evidence was already submitted for this attempt.", "CONFLICT")
        val done = input["completedChallenges"]!!.jsonArray.map { it.jsonObject }
            .filter { it.str("clientPassed") == "true" }.mapNotNull { it.str("code") }
        val frames = (input["livelinessImages"] as? JsonArray)?.size ?: 0
        val selfie = input.str("selfieImage")
        session.failureReason = when {
            System.currentTimeMillis() > session.expiresAt -> "The liveness session expired."
            session.sequence.any { it !in done } -> "Challenge ${session.sequence.first { it !in done }} was not completed."
            frames < session.sequence.size -> "Not enough frames were captured."
            selfie?.startsWith("data:image/") != true -> "No selfie was submitted."
            else -> null
        }
        session.status = if (session.failureReason == null) "passed" else "failed"
        session.riskScore = if (session.failureReason == null) (0.1 + 0.1 * session.retryCount).coerceAtMost(0.9) else null
        session.completed = input["completedChallenges"]!!.jsonArray
        session.selfie = selfie.takeIf { session.status == "passed" }
        return livenessJson(session)
    }

    private fun livenessJson(session: LivenessSession) = buildJsonObject {
        put("id", session.id)
        put("sessionToken", session.token)
        put("status", session.status)
        put("challengeSequence", JsonArray(session.sequence.map { JsonPrimitive(it) }))
        put("completedChallenges", session.completed)
        put("retryCount", session.retryCount)
        put("riskScore", session.riskScore)
        put("expiresAt", java.time.Instant.ofEpochMilli(session.expiresAt).toString())
        put("failureReason", session.failureReason)
    }

    /** The states of a country, or of every country for null. */
    private fun states(countryId: String?) = countries.filter { countryId == null || it.str("_id") == countryId }
        .flatMap { it["states"]!!.jsonArray.map { s -> s.jsonObject } }

    private fun customer(v: JsonObject) = customers[v.str("processToken")] ?: throw GqlError("Unknown process token.", "NOT_FOUND")

    private fun createMerchantCustomer(v: JsonObject, merchant: JsonObject): JsonElement {
        if (v.str("slug") != merchant.str("slug")) throw GqlError("Merchant ${v.str("slug")} not found.", "NOT_FOUND")
        val levels = merchant["levels"]!!.jsonArray.map { it.jsonObject }
        val wanted = levels.indexOfFirst { it.str("levelSlug") == v.str("levelSlug") }
        if (wanted < 0) throw GqlError("Level ${v.str("levelSlug")} not found.", "NOT_FOUND")
        val userRef = v.str("userRef")!!
        val c = customers.values.firstOrNull { it.merchant === merchant && it.userRef == userRef }
            ?: Customer(UUID.randomUUID().toString(), merchant, userRef, v.str("name")!!, levels.map { l ->
                Level(l.str("levelName")!!, l.str("levelSlug")!!, l["providers"]!!.jsonArray.map { Provider(it.jsonObject) })
            }).also { customers[it.token] = it }
        val all = v["includeAllLevels"]?.jsonPrimitive?.contentOrNull != "false"
        val shown = if (all) c.levels else c.levels.take(wanted + 1)
        return buildJsonObject {
            put("message", "Customer session ready")
            put("data", buildJsonObject {
                put("processToken", c.token)
                put("userRef", c.userRef)
                put("slug", merchant.str("slug"))
                put("name", c.name)
                put("levels", JsonArray(shown.map { level(it) }))
            })
        }
    }

    private fun level(l: Level) = buildJsonObject {
        put("levelName", l.name)
        put("levelSlug", l.slug)
        val statuses = l.providers.map { it.status }
        put("status", when {
            statuses.all { it == "approved" } -> "approved"
            "rejected" in statuses -> "rejected"
            statuses.all { it == "approved" || it == "pending" } -> "pending"
            else -> "initialized"
        })
        put("providersInfo", JsonArray(l.providers.map { p ->
            JsonObject(p.data + mapOf(
                "status" to JsonPrimitive(p.status),
                "data" to (p.payload?.let { JsonObject(mapOf("kycPayload" to it)) } ?: JsonNull),
            ))
        }))
    }

    /** Stores the payload on its provider, which then waits for review; required fields must be in it. */
    private fun submit(d: JsonObject): JsonElement {
        val c = customer(d)
        val p = c.provider(d.str("providerId"))
        if (p.status == "approved" || p.status == "pending") throw GqlError("${p.type} was already submitted.", "CONFLICT")
        val items = d["kycPayload"]?.jsonArray ?: JsonArray(emptyList())
        val sent = items.mapNotNull { it.jsonObject.str("field") }.toSet()
        for (f in p.fields) {
            val type = f.str("type")
            if (type == "sysSelect") {
                val option = f["sysSelectOptions"]!!.jsonArray.map { it.jsonObject }
                    .firstOrNull { it.str("providerType") == d.str("optionalType") }
                    ?: throw GqlError("Choose one of the options for ${f.str("label")}.")
                option["fields"]!!.jsonArray.map { it.jsonObject }
                    .filter { it.str("required") == "true" && it.str("kind") in PAYLOAD_TYPES && it.str("name") !in sent }
                    .forEach { throw GqlError("${it.str("label")} is required.") }
            }
            if (f["required"]?.jsonPrimitive?.contentOrNull == "true" && type in PAYLOAD_TYPES && f.str("name") !in sent) {
                throw GqlError("${f.str("label") ?: f.str("name")} is required.")
            }
            if (type == "liveness" && f.str("required") == "true") {
                val selfie = items.firstOrNull { it.jsonObject.str("field") == f.str("name") }?.jsonObject?.str("value")
                if (livenessSessions.values.none { it.customer === c && it.status == "passed" && it.selfie == selfie }) {
                    throw GqlError("The liveness check has not been passed.")
                }
            }
            if ((type == "file" || type == "image") && f.str("name") in sent) {
                val id = items.first { it.jsonObject.str("field") == f.str("name") }.jsonObject.str("value")
                if (uploads[id]?.completed != true || uploads[id]?.token != c.token) throw GqlError("File $id was not uploaded.")
            }
        }
        p.payload = items
        p.optionalType = d.str("optionalType")
        p.status = "pending"
        p.reason = null
        return JsonPrimitive("Submitted")
    }

    /**
     * The provider's BVN page: GET /bvn/<id> opens it (in progress), POST …/confirm verifies the BVN
     * (the provider is approved) and POST …/decline fails it. The page posts its result to the widget.
     */
    @Synchronized
    private fun bvnPage(ex: HttpExchange): Pair<Int, String> {
        val parts = ex.requestURI.path.removePrefix("/bvn/").split('/')
        val session = bvnSessions[parts[0]] ?: return 404 to "<p>Unknown verification.</p>"
        when (parts.getOrNull(1)) {
            null -> if (session.state == "not_started") session.state = "in_progress"
            "confirm" -> {
                session.state = "completed"
                customers.getValue(session.token).provider(session.kycType).status = "approved"
            }
            "decline" -> session.state = "failed"
            else -> return 404 to "<p>Unknown action.</p>"
        }
        return 200 to BVN_PAGE.replace("STATE", session.state)
    }

    /** POST /file/upload/<id>: the multipart body's bytes are kept for the upload id it names. */
    @Synchronized
    private fun fileUpload(ex: HttpExchange): Pair<Int, String> {
        merchantFor(ex)
        val id = ex.requestURI.path.substringAfterLast('/')
        val up = uploads[id] ?: return 404 to """{"error":true,"message":"Unknown upload id"}"""
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (ex.requestMethod != "POST" || !type.startsWith("multipart/form-data")) return 400 to """{"error":true}"""
        val body = ex.requestBody.readBytes()
        up.bytes = body
        return 200 to """{"error":false,"size":${body.size}}"""
    }

    companion object {
        /** The challenge codes the widget's liveness state machine knows. */
        val CHALLENGE_CODES = listOf("LOOK_STRAIGHT", "BLINK_TWICE", "TURN_HEAD_LEFT", "TURN_HEAD_RIGHT", "SMILE", "OPEN_MOUTH")

        /** Field types whose answer travels in kycPayload under the field's name. */
        val PAYLOAD_TYPES = setOf(
            "text", "email", "number", "date", "datetime", "time", "url", "password", "select",
            "checkbox", "radio", "file", "image", "location",
        )

        private val CONSENT_PAGE = """
            <!doctype html><html><body><h1>Share your TYPE record</h1>
            <form method="post" action="" onsubmit="this.action = location.pathname + '/approve'"><button>Approve</button></form>
            <form method="post" action="" onsubmit="this.action = location.pathname + '/cancel'"><button>Cancel</button></form>
            </body></html>
        """.trimIndent()

        private val BVN_PAGE = """
            <!doctype html><html><body><h1>BVN verification</h1><p>Status: STATE</p>
            <button onclick="act('confirm')">Confirm</button> <button onclick="act('decline')">Decline</button>
            <script>
            function act(a) {
              fetch(location.pathname.split('/').slice(0, 3).join('/') + '/' + a, { method: 'POST' }).then(function () {
                if (a === 'confirm') window.postMessage({ source: 'i-gree-bvn-service', type: 'BVN_CONSENT_RECEIVED' }, '*');
              });
            }
            </script></body></html>
        """.trimIndent()

        fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
