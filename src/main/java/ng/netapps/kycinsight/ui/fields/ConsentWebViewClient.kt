package ng.netapps.kycinsight.ui.fields

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import ng.netapps.kycinsight.KYCWidgetError

/**
 * A [WebViewClient] that processes navigation events for a web-based consent flow (used for BVN).
 *
 * Every UI-state change goes through [onLoadingChange] and every outbound result
 * goes through [onResult].
 *
 * @property onLoadingChange Lambda called when the loading overlay should be shown (`true`) or hidden (`false`).
 * @property navStartMs A mutable state holding the timestamp (in millis) of when page navigation started, used for minimum loading overlay display time.
 * @property minOverlayMs The minimum duration (in milliseconds) for which the loading overlay should be shown.
 * @property successUrlPrefixes A list of URL prefixes that indicate successful consent.
 * @property onResult Lambda called with the [WebConsentResult] once the consent flow completes or is cancelled.
 * @property cancelUrlPrefixes A list of URL prefixes that indicate a cancelled consent flow.
 */
internal class ConsentWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
    private val navStartMs: MutableState<Long>,
    private val minOverlayMs: Long,
    private val successUrlPrefixes: List<String>,
    private val onResult: (WebConsentResult) -> Unit,
    private val cancelUrlPrefixes: List<String>
) : WebViewClient() {

    /**
     * Called when the WebView starts loading a new page.
     *
     * Records the navigation start time, shows the loading overlay and injects
     * the bridge shims (message forwarding to the native bridge, console
     * forwarding, and DOM event / `window.postMessage` fallbacks).
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        navStartMs.value = System.currentTimeMillis()
        onLoadingChange(true)
        view.evaluateJavascript(
            """
            (function() {
              // Once per document, so a page given the shims at start and at finish forwards each message once.
              if (window.kycShimsInstalled) return;
              window.kycShimsInstalled = true;
              var bridgeNames = ['bvnConsent','BVNConsent','kycBridge','KycBridge'];
              var send = function(payload) {
                var s = (typeof payload === 'string') ? payload : JSON.stringify(payload);
                for (var i = 0; i < bridgeNames.length; i++) {
                  try {
                    if (window[bridgeNames[i]] && window[bridgeNames[i]].postMessage) {
                      window[bridgeNames[i]].postMessage(s);
                      return;
                    }
                  } catch (e) {}
                }
              };
              // Forward console output to native.
              ['log','warn','error','info','debug'].forEach(function(level) {
                var orig = console[level].bind(console);
                console[level] = function() {
                  try {
                    var parts = Array.prototype.slice.call(arguments).map(function(a) {
                      try { return typeof a === 'string' ? a : JSON.stringify(a); }
                      catch (e) { return String(a); }
                    });
                    if (window.kycConsole && window.kycConsole.log) {
                      window.kycConsole.log(level, parts.join(' '));
                    }
                  } catch (e) {}
                  orig.apply(console, arguments);
                };
              });
              // DOM custom event fallback (contract §2.5)
              document.addEventListener('bvn:consent-received', function(e) { send(e.detail); });
              // window.postMessage fallback (contract §2.2), from the page's own origin only
              window.addEventListener('message', function(e) {
                if (e && e.origin === window.location.origin && e.data && e.data.source === 'i-gree-bvn-service') send(e.data);
              });
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Called when the WebView finishes loading a page.
     *
     * Injects the bridge shims again where the page has none yet, then hides the loading overlay. If the
     * minimum overlay display time has not yet been met, the hide is deferred
     * until it has.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        // Run the shims again once the page has loaded, in case the document changed since page start.
        view.evaluateJavascript(
            """
            (function() {
              // Once per document, so a page given the shims at start and at finish forwards each message once.
              if (window.kycShimsInstalled) return;
              window.kycShimsInstalled = true;
              var bridgeNames = ['bvnConsent','BVNConsent','kycBridge','KycBridge'];
              var send = function(payload) {
                var s = (typeof payload === 'string') ? payload : JSON.stringify(payload);
                for (var i = 0; i < bridgeNames.length; i++) {
                  try {
                    if (window[bridgeNames[i]] && window[bridgeNames[i]].postMessage) {
                      window[bridgeNames[i]].postMessage(s);
                      return;
                    }
                  } catch (e) {}
                }
              };
              // Forward console output to native.
              ['log','warn','error','info','debug'].forEach(function(level) {
                var orig = console[level].bind(console);
                console[level] = function() {
                  try {
                    var parts = Array.prototype.slice.call(arguments).map(function(a) {
                      try { return typeof a === 'string' ? a : JSON.stringify(a); }
                      catch (e) { return String(a); }
                    });
                    if (window.kycConsole && window.kycConsole.log) {
                      window.kycConsole.log(level, parts.join(' '));
                    }
                  } catch (e) {}
                  orig.apply(console, arguments);
                };
              });
              // DOM custom event fallback (contract §2.5)
              document.addEventListener('bvn:consent-received', function(e) { send(e.detail); });
              // window.postMessage fallback (contract §2.2), from the page's own origin only
              window.addEventListener('message', function(e) {
                if (e && e.origin === window.location.origin && e.data && e.data.source === 'i-gree-bvn-service') send(e.data);
              });
            })();
            """.trimIndent(),
            null
        )

        val elapsed = System.currentTimeMillis() - navStartMs.value
        if (elapsed >= minOverlayMs) {
            onLoadingChange(false)
        } else {
            val delay = (minOverlayMs - elapsed).coerceAtLeast(0L)
            view.postDelayed({ onLoadingChange(false) }, delay)
        }
    }

    /**
     * Called to check if the WebView should load this URL.
     *
     * Detects the URL prefixes used for success or cancellation of the consent flow.
     * If a match is found, extracts relevant information and dispatches to [onResult].
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()

        if (successUrlPrefixes.any { url.startsWith(it) }) {
            val uri = Uri.parse(url)
            val ref = uri.getQueryParameter("reference") ?: uri.getQueryParameter("code") ?: ""
            if (ref.isEmpty()) {
                onResult(WebConsentResult.Failure(KYCWidgetError.ExternalConsentFailed("No reference in redirect URL.")))
            } else {
                onResult(WebConsentResult.Success(ref))
            }
            return true
        }
        if (cancelUrlPrefixes.any { url.startsWith(it) }) {
            onResult(WebConsentResult.Failure(KYCWidgetError.ExternalConsentFailed("User cancelled at provider.")))
            return true
        }
        return false
    }
}
