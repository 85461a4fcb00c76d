/*
 * Filters messages posted from a web page and turns the first accepted one into a success
 * callback. Any other or unparseable message is silently dropped.
 */
package ng.netapps.kycinsight.ui.fields

import android.util.Log
import android.webkit.JavascriptInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Message bridge exposed to the BVN consent page.
 * `@JavascriptInterface` runs on a WebView binder thread, not the main thread —
 * the [onResult] callback is responsible for marshalling onto the main thread.
 *
 * The [delivered] guard makes postMessage deliver a result at most once.
 *
 * The inbound message data is not forwarded; the result carries an empty token.
 */
internal class BvnBridge(private val onResult: (WebConsentResult) -> Unit) {

    @Volatile
    private var delivered = false

    @JavascriptInterface
    fun postMessage(payload: String) {
        // runCatching swallows malformed JSON and anything thrown by onResult; the inline lambda's
        // returns exit postMessage itself.
        runCatching {
            val json = Json.parseToJsonElement(payload) as? JsonObject
            val source = (json?.get("source") as? JsonPrimitive)?.content
            val type = (json?.get("type") as? JsonPrimitive)?.content
            // A non-object payload or missing field yields null, which fails this check.
            if (source != "i-gree-bvn-service") return
            // Received and close-requested both end as the same success.
            if (type != "BVN_CONSENT_RECEIVED" && type != "BVN_CONSENT_CLOSE_REQUESTED") return
            if (delivered) return
            delivered = true
            onResult(WebConsentResult.Success(""))
        }
    }

    @JavascriptInterface
    fun log(level: String?, line: String?) {
        Log.d("KYCWidget.WebView", "[console.$level] $line")
    }
}
