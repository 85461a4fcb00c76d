/*
 * Exercises `GraphQLClient` against a `MockWebServer`, covering the request it sends, how each
 * kind of failure maps to a `GraphQLClientError` subtype, the JSON round trip of `AnyCodable`, and
 * the public `FileUploadAPI` and `KycCustomerAPI` calls. The server starts when the test instance
 * is created, and `tearDown` shuts it down. Each `reply` queues exactly one response, which the
 * next `execute` consumes.
 */
package ng.netapps.kycinsight.networking

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ng.netapps.kycinsight.models.AnyCodable
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class GraphQLClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = GraphQLClient(server.url("/graphql").toString(), "pk_1")

    @After
    fun tearDown() = server.shutdown()

    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * Returns the client error a call throws. If the call returns normally the test fails, and the
     * `throw` only gives the try branch a type.
     */
    private fun failure(block: suspend () -> Unit): GraphQLClientError = try {
        runBlocking { block() }
        fail("no error")
        throw AssertionError()
    } catch (e: GraphQLClientError) {
        e
    }

    @Test
    fun sendsQueryVariablesAndKeyAndDecodesTheRootField() {
        reply("""{"data":{"echo":"hi"}}""")
        // The plain values, the list with a null and the wrapped `AnyCodable` must all come out as
        // plain JSON in the request variables.
        val vars = mapOf("n" to 2, "list" to listOf(true, null), "nested" to mapOf("a" to AnyCodable.of(1.5)))
        assertEquals("hi", runBlocking { client.execute("query { echo }", vars, "echo", String.serializer()) })
        val request = server.takeRequest()
        // The public key travels in the `x-public-key` header, not in the body.
        assertEquals("pk_1", request.getHeader("x-public-key"))
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        assertEquals("query { echo }", body["query"]!!.jsonPrimitive.content)
        assertEquals(Json.parseToJsonElement("""{"n":2,"list":[true,null],"nested":{"a":1.5}}"""), body["variables"])
    }

    @Test
    fun failuresMapToTheirErrors() {
        // Errors take priority over data, and the first error's message and extension code are
        // kept.
        reply("""{"data":{"x":1},"errors":[{"message":"Denied","extensions":{"code":"FORBIDDEN"}}]}""")
        val server1 = failure { client.execute("q", null, "x", Int.serializer()) } as GraphQLClientError.Server
        assertEquals("Denied" to "FORBIDDEN", server1.serverMessage to server1.code)
        // A null root field and a body that is not JSON both come back as `NoData`.
        reply("""{"data":{"x":null}}""")
        assertTrue(failure { client.execute("q", null, "x", Int.serializer()) } is GraphQLClientError.NoData)
        reply("<html>oops</html>")
        assertTrue(failure { client.execute("q", null, "x", Int.serializer()) } is GraphQLClientError.NoData)
        // A root field of the wrong type is a `Decoding` error carrying the field name and its raw
        // JSON text.
        reply("""{"data":{"x":"many"}}""")
        val decoding = failure { client.execute("q", null, "x", Int.serializer()) } as GraphQLClientError.Decoding
        assertEquals("x" to "\"many\"", decoding.rootField to decoding.rawJson)
        // Once the server is down, the call fails as `Network`.
        server.shutdown()
        assertTrue(failure { client.execute("q", null, "x", Int.serializer()) } is GraphQLClientError.Network)
    }

    @Test
    fun anyCodableRoundTripsJsonKeepingQuotedLiteralsAsStrings() {
        // The quoted "true" must stay a string. The number 3 decodes as the Long 3 but is encoded
        // again as 3.0, as is the 1 in the array, which is why the expected text is rewritten
        // before comparing.
        val text = """{"s":"true","n":3,"b":false,"a":[1,"x",null],"o":{"k":null}}"""
        val value = Json.decodeFromString(AnyCodable.serializer(), text)
        assertEquals(AnyCodable.StringValue("true"), value.dictValue!!["s"])
        assertEquals(3L, value.dictValue!!["n"]!!.rawValue)
        assertNull(value.dictValue!!["o"]!!.dictValue!!["k"]!!.rawValue)
        assertEquals(Json.parseToJsonElement(text.replace("3", "3.0").replace("[1,", "[1.0,")), Json.parseToJsonElement(Json.encodeToString(AnyCodable.serializer(), value)))
    }

    @Test
    fun publicCallsAHostMayMake() {
        // A MIME type takes priority over the file extension, and an extension is matched
        // regardless of case. With no MIME type the extension decides, and an unsupported type
        // returns null.
        assertEquals(FileUploadAPI.FileEnum.PDF, FileUploadAPI.detect("application/pdf", "scan.png"))
        assertEquals(FileUploadAPI.FileEnum.JPEG, FileUploadAPI.detect("image/jpeg", "photo.JPEG"))
        assertEquals(FileUploadAPI.FileEnum.MSWORD, FileUploadAPI.detect(null, "cv.docx"))
        assertNull(FileUploadAPI.detect("text/plain", "notes.txt"))

        reply("""{"data":{"createMerchantCustomer":{"message":"ok","data":{"processToken":"t","levels":[]}}}}""")
        // A blank `vName` adds no variable; `includeAllLevels` is always sent even though it is
        // not passed here.
        val raw: JsonElement = runBlocking { KycCustomerAPI(client).createMerchantCustomerRaw("m", "Ada", "u1", "tier_1", vName = " ") }
        assertEquals("t", raw.jsonObject["data"]!!.jsonObject["processToken"]!!.jsonPrimitive.content)
        val vars = Json.parseToJsonElement(server.takeRequest().body.readUtf8()).jsonObject["variables"]!!.jsonObject
        assertEquals(setOf("slug", "name", "userRef", "levelSlug", "includeAllLevels"), vars.keys)
    }
}
