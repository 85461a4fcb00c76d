/*
 * Sends a GraphQL query as one JSON POST and turns the reply into a typed value or throws a
 * GraphQLClientError. execute builds the request body, sends it through the shared OkHttpClient on
 * the IO dispatcher, and reads the whole body. It then checks the errors array before data and
 * decodes only data[rootField] with the caller's deserializer. The companion holds two Json
 * setups: a lenient one for reading responses and one that writes default values when encoding
 * requests.
 */
package ng.netapps.kycinsight.networking

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import ng.netapps.kycinsight.models.AnyCodable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Thin GraphQL-over-HTTP client for the hosted KYC service.
 *
 * One POST to [endpoint], header `x-public-key`, then decode
 * `data.<rootField>`. The OkHttp response cache is off.
 */
class GraphQLClient(
    val endpoint: String,
    val publicKey: String,
    okHttp: OkHttpClient? = null,
    private val log: Boolean = false,
) {
    /**
     * A client passed in by the caller is used as it is, so its own cache and timeouts apply; the
     * no-cache client with 30-second timeouts is built only when none is given.
     */
    private val client: OkHttpClient = okHttp ?: defaultClient()

    /**
     * The endpoint with a trailing `/graphql/` or `/graphql` path stripped;
     * any other endpoint is returned unchanged.
     */
    val apiBaseUrl: String
        get() = when {
            endpoint.endsWith("/graphql/") -> endpoint.removeSuffix("/graphql/")
            endpoint.endsWith("/graphql") -> endpoint.removeSuffix("/graphql")
            else -> endpoint
        }

    /**
     * Execute [query], decode `data[rootField]`, return value of type [T].
     * [deserializer] — kotlinx.serialization strategy for [T], passed
     * explicitly to avoid polymorphic/reified generics issues.
     */
    suspend fun <T> execute(
        query: String,
        variables: Map<String, Any?>? = null,
        rootField: String,
        deserializer: DeserializationStrategy<T>,
    ): T {
        // Insertion order keeps the `{"query":..., "variables":...}` key order.
        val body = mutableMapOf<String, Any?>()
        body["query"] = query
        // When variables is null the key is left out of the body rather than being sent as JSON
        // null.
        if (variables != null) body["variables"] = variables.toJsonCompatible()

        val bodyJson = JSON_OUT.encodeToString(JsonObject.serializer(), body.toJsonObject())

        if (log) Log.d(TAG, "[GQL→$rootField] REQUEST $bodyJson")

        val request = Request.Builder()
            .url(endpoint)
            .header("Content-Type", "application/json")
            .header("x-public-key", publicKey)
            // Responses are network-only.
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .cacheControl(CacheControl.FORCE_NETWORK)
            .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // All HTTP off the main thread.
        val response: Response = try {
            // Only IOException is mapped to Network; any other exception from the call reaches the
            // caller as it was thrown.
            withContext(Dispatchers.IO) { client.newCall(request).awaitResponse() }
        } catch (e: IOException) {
            throw GraphQLClientError.Network(e)
        }

        // use closes the response even if reading the body fails; a missing body becomes "", which
        // cannot be parsed and so ends in NoData.
        val rawText = response.use { it.body?.string() ?: "" }

        if (log) Log.d(TAG, "[GQL→$rootField] RESPONSE ${rawText.take(4000)}")

        val env = try {
            // Valid JSON that is not an object, such as a top-level array, is also reported as
            // NoData.
            JSON_PARSE.parseToJsonElement(rawText) as? JsonObject
                ?: throw GraphQLClientError.NoData()
        } catch (e: GraphQLClientError) {
            // Rethrowing here stops the NoData thrown above from falling into the catch-all branch
            // below.
            throw e
        } catch (_: Throwable) {
            throw GraphQLClientError.NoData()
        }

        // Server-side errors first.
        val errors = env["errors"] as? JsonArray
        // Errors win over data, so a reply that carries both data and errors still throws Server;
        // only the first error's message and extensions.code are used.
        if (errors != null && errors.isNotEmpty()) {
            val first = errors.first().jsonObject
            val msg = (first["message"] as? JsonPrimitive)?.contentOrNull ?: "GraphQL error"
            val code = first["extensions"]?.jsonObject?.get("code")
                ?.let { (it as? JsonPrimitive)?.contentOrNull }
            throw GraphQLClientError.Server(msg, code)
        }

        val data = env["data"] as? JsonObject ?: throw GraphQLClientError.NoData()
        val root = data[rootField] ?: throw GraphQLClientError.NoData()
        // A missing key and an explicit null are both reported as NoData, so the deserializer is
        // never run on null.
        if (root is JsonNull) throw GraphQLClientError.NoData()

        return try {
            JSON_PARSE.decodeFromJsonElement(deserializer, root)
        } catch (t: Throwable) {
            // detail falls back to the exception's class name when it has no message, and rawJson
            // keeps at most the first 2000 characters of the root element.
            throw GraphQLClientError.Decoding(
                detail = t.message ?: t.javaClass.simpleName,
                rootField = rootField,
                rawJson = root.toString().take(2000),
            )
        }
    }

    companion object {
        private const val TAG = "KYCWidget.gql"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        val JSON_PARSE = Json {
            ignoreUnknownKeys = true // tolerate extra server fields
            coerceInputValues = true // null where the model has a default -> default,
            //                          instead of throwing
        }

        // Separate instance from JSON_PARSE: the request encoder emits default values.
        val JSON_OUT = Json {
            encodeDefaults = true
        }

        /**
         * Used only when no OkHttpClient is passed to the constructor.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                // No response cache.
                .cache(null)
                .build()
    }
}

/** Enqueues the call and resumes with its response; cancelling the coroutine cancels the call. */
internal suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = cont.resume(response)
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
    })
}

/**
 * Plain Kotlin values (maps, lists, strings, numbers, booleans, null) and AnyCodable as JSON;
 * anything else is sent as its toString text.
 */
internal fun Any?.toJsonCompatible(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is AnyCodable -> toJson()
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonCompatible() })
    is Iterable<*> -> JsonArray(map { it.toJsonCompatible() })
    is Array<*> -> JsonArray(map { it.toJsonCompatible() })
    else -> JsonPrimitive(toString())
}

internal fun Map<String, Any?>.toJsonObject(): JsonObject = JsonObject(mapValues { it.value.toJsonCompatible() })
