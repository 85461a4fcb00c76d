package ng.netapps.kycinsight

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.KycCustomerAPI
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.kycservice.KycServiceStub

/** Runs the widget as a host would, against the KYC service stand-in, and drives its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class WidgetTest(private val slug: String, private val publicKey: String) {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val stub = KycServiceStub().start()
    protected val events = mutableListOf<String>()
    protected var scenario: ActivityScenario<KYCWidgetActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stub.stop()
    }

    protected fun config(demo: Boolean = false, key: String = publicKey) =
        KYCWidgetConfig(key, "cust-1", slug, "Ada Obi", "tier_1", gqlEndpoint = stub.endpoint, demoMode = demo)

    /** Creates the customer at the service, as an earlier visit would have, and returns its process token. */
    protected fun customer(): String = runBlocking {
        KycCustomerAPI(GraphQLClient(stub.endpoint, publicKey))
            .createMerchantCustomer(slug, "Ada Obi", "cust-1", "tier_1")!!.processToken
    }

    /** The reviewer has approved every provider before this one, so the widget resumes at it. */
    protected fun approveAllBefore(providerId: String) {
        val token = customer()
        stub.customers.getValue(token).providers.takeWhile { it.id != providerId }.forEach { stub.review(token, it.id, true, null) }
    }

    protected fun present(config: KYCWidgetConfig): KYCWidget {
        val widget = KYCWidget(config).apply {
            onReady = { events += "ready" }
            onLevelChange = { events += "level ${it.slug}" }
            onLevelApproved = { events += "approved ${it.slug}" }
            onSubmit = { events += "submit" }
            onSuccess = { events += "success" }
            onError = { events += "error ${it.message}" }
            onClose = { events += "close" }
            onLivenessSubmitted = { events += "liveness ${it.status}" }
        }
        widget.present(app)
        shadowOf(app).nextStartedActivity?.let { scenario = ActivityScenario.launch(it) }
        return widget
    }

    /**
     * Waits as a person would: Robolectric's paused clock and Compose's clock move on a frame at a
     * time meanwhile, so delays, window layouts and animations run.
     */
    protected fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    protected fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    protected fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Opens the picker showing [box] and picks [option] in its sheet. */
    protected fun pick(box: String, option: String) {
        click(box)
        compose.onNodeWithText(option).performClick()
    }

    protected fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    protected fun answer(button: String, result: Intent) {
        click(button)
        scenario!!.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, result)
        }
    }

    protected fun chooseFile(button: String, name: String, content: String) {
        val uri = Uri.parse("content://host.files/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, content.byteInputStream())
        answer(button, Intent().setData(uri))
    }

    /** The WebView of the open web sheet, once it is there. */
    protected fun webView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        waitUntil { WindowManagerGlobal.getInstance().windowViews.any { find(it) != null } }
        return WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { find(it) }
    }

    /** What the user's browser does on a provider's page: load a URL, or post to it; gives the status and any redirect. */
    protected fun browse(url: String, post: Boolean = false): Pair<Int, String?> =
        OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).apply { if (post) post(ByteArray(0).toRequestBody()) }.build())
            .execute().use { it.code to it.header("Location") }

    protected fun provider(id: String) = stub.customer("cust-1").provider(id)
}
