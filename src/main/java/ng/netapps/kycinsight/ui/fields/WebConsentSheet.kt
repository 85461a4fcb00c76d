/*
 * A provider's web page in a bottom sheet: a WebView with ConsentWebViewClient (redirects to the
 * success or cancel prefixes end the flow) and, for BVN, a BvnBridge under the names the injected
 * script posts to and kycConsole for its log. A result is handed on, then the sheet hides.
 */
package ng.netapps.kycinsight.ui.fields

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.ui.components.KYCBrand

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WebConsentSheet(
    url: String,
    onResult: (WebConsentResult) -> Unit,
    onDismiss: () -> Unit,
    successUrlPrefixes: List<String> = emptyList(),
    cancelUrlPrefixes: List<String> = emptyList(),
    withBvnBridge: Boolean = false,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    val navStartMs = remember { mutableLongStateOf(0L) }
    // Called from the WebView's threads too; the sheet's own scope runs both on the main thread.
    val deliver: (WebConsentResult) -> Unit = { result ->
        scope.launch {
            onResult(result)
            hideWebConsentSheet(sheetState)
            onDismiss()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Box(Modifier.fillMaxWidth().height(560.dp)) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(560.dp),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = ConsentWebViewClient(
                            { loading = it }, navStartMs, 400L, successUrlPrefixes, deliver, cancelUrlPrefixes,
                        )
                        if (withBvnBridge) {
                            val bridge = BvnBridge(deliver)
                            listOf("bvnConsent", "BVNConsent", "kycBridge", "KycBridge", "kycConsole")
                                .forEach { addJavascriptInterface(bridge, it) }
                        }
                        loadUrl(url)
                    }
                },
            )
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = KYCBrand.primary)
        }
    }
}
