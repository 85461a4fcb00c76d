/*
 * Tests the fields that run a provider's own flow against KycServiceStub. They cover sysSelect
 * sub-fields, the country/state/LGA cascade, BVN on a web page with its JavaScript bridge, NIN and
 * driver's licence consent finished by redirects, and CAC business search and checks. The helpers
 * carry the shared steps. sent() turns a submitted payload into a field-to-value map. postToBridge
 * plays the page's script, closeSheet plays the user closing the sheet, and answerConsentPage
 * posts the user's answer and feeds the redirect to the WebView's client. The provider checks are
 * status, payload and which stub operations ran.
 */
package ng.netapps.kycinsight

import androidx.compose.ui.test.onAllNodesWithText
import android.net.Uri
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.GraphQLClientError
import ng.netapps.kycinsight.networking.NinConsentAPI
import ng.netapps.kycinsight.ui.fields.BvnBridge
import ng.netapps.kycinsight.ui.fields.WebConsentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.kycservice.KycServiceStub.Companion.str

/** The fields that run a provider's own flow, on the stand-in merchant that asks for each of them. */
class ProviderFieldsTest : WidgetTest("globex", "pk_test_globex") {
    private fun sent(providerId: String): Map<String?, String?> {
        // A submission is assumed once the provider turns "pending". associate keeps the last
        // value when a field name repeats.
        waitUntil { provider(providerId).status == "pending" }
        return provider(providerId).payload!!.associate { it.jsonObject.str("field") to it.jsonObject.str("value") }
    }

    @Test
    fun aChosenProvidersSubFieldsAreFilledAndSubmitted() {
        present(config())
        waitFor("Identity document")
        pick("Choose Document type", "Voter's card")
        waitFor("Voter identification number")
        pick("Voter's card", "NIN slip")
        waitFor("NIN")
        // Picking another option removes the first option's sub-fields from the screen.
        assertEquals(0, compose.onAllNodesWithText("Voter identification number").fetchSemanticsNodes().size)
        click("Submit")
        // An empty required sub-field blocks the submission and shows this message.
        waitFor("NIN is required.")
        type("NIN", "12345678901")
        click("Submit")
        assertEquals(mapOf("ninNumber" to "12345678901"), sent("prov_identity"))
        assertEquals("nin_slip", provider("prov_identity").optionalType)
    }

    @Test
    fun countryStateAndLgaArePickedInTurnAndANewCountryClearsTheLowerPicks() {
        approveAllBefore("prov_residence")
        present(config())
        waitFor("Residence")
        pick("Choose Country", "Nigeria")
        pick("Choose State", "Lagos")
        pick("Choose LGA", "Ikeja")
        // The latch holds the stub's next answer, which is Ghana's states, until it is counted
        // down.
        val ghanaStates = CountDownLatch(1).also { stub.holdNextAnswer = it }
        pick("Nigeria", "Ghana")
        waitFor("Choose State")
        waitFor("Choose LGA")
        // With holdNextAnswer back at null, the stub has taken the latch, so Ghana's request is
        // the one being held.
        waitUntil { stub.holdNextAnswer == null }
        pick("Ghana", "Nigeria") // Nigeria's states come before Ghana's
        // There are three getStates calls: Nigeria, Ghana (held) and Nigeria again.
        waitUntil { stub.operations.count { it == "getStates" } == 3 }
        Thread.sleep(300)
        // Ghana's answer is released only after Nigeria's. The picks below still need Nigeria's
        // states, so the late answer must not replace them.
        ghanaStates.countDown()
        Thread.sleep(300)
        pick("Choose State", "Federal Capital Territory")
        pick("Choose LGA", "Bwari")
        type("Street address", "4 Ring Road")
        click("Submit")
        // Country and state are sent as their ids. The LGA is sent as its name, because LGA
        // options use the name as their id.
        assertEquals(
            mapOf("country" to "ctry_ng", "state" to "st_fc", "lga" to "Bwari", "street" to "4 Ring Road"),
            sent("prov_residence"),
        )
    }

    /** What the page's script does: post to the bridge the WebView exposes under [name]. */
    private fun postToBridge(web: WebView, name: String, message: String) {
        val bridge = shadowOf(web).getJavascriptInterface(name)
        // Reflection is used because the bridge's type is not known here. The page's script calls
        // postMessage with a single string.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    /** The user closes the sheet without finishing on the page. */
    private fun closeSheet() {
        Espresso.pressBack()
        // One window left means the sheet's window is gone.
        waitUntil { WindowManagerGlobal.getInstance().windowViews.size == 1 }
    }

    @Test
    fun bvnIsVerifiedOnTheProvidersPageAndTheSectionCompletesWithoutASubmission() {
        approveAllBefore("prov_bvn")
        val session = present(config()).sessionRef!!
        waitFor("BVN verification")
        click("Start BVN verification")
        val web = webView()
        val page = shadowOf(web).lastLoadedUrl
        assertEquals(200, browse(page).first)
        // browse returns the status code and the location. The GET opens the page and the POST
        // confirms as the user would.
        assertEquals(200, browse("$page/confirm", post = true).first)
        postToBridge(web, "bvnConsent", """{"source":"i-gree-bvn-service","type":"BVN_CONSENT_RECEIVED"}""")
        waitFor("BVN verified.")
        // The sheet hides by itself once the bridge delivers the result.
        waitUntil { WindowManagerGlobal.getInstance().windowViews.size == 1 }
        val at = session.currentSectionIndex.value
        click("Submit")
        // Either the next section opens or, if this was the last one, the session completes.
        waitUntil { session.currentSectionIndex.value > at || session.completed.value }
        assertEquals("approved", provider("prov_bvn").status)
        // BVN finishes with no payload, because the section completes without a submission.
        assertNull(provider("prov_bvn").payload)
    }

    @Test
    fun aFailedOrExpiredBvnVerificationSaysSoAndCanStartAgain() {
        approveAllBefore("prov_bvn")
        present(config())
        waitFor("BVN verification")
        click("Start BVN verification")
        val page = shadowOf(webView()).lastLoadedUrl
        browse(page)
        closeSheet()
        click("Check again")
        waitFor("Verification is still in progress.")
        // Moving the start back by an hour makes the next check report the session as expired.
        stub.bvnSessions.values.single().started -= 3_600_000
        click("Check again")
        waitFor("The verification expired. Start again.")
        click("Start BVN verification")
        browse("${shadowOf(webView()).lastLoadedUrl}/decline", post = true)
        closeSheet()
        click("Check again")
        waitFor("BVN verification failed. Start again.")
        waitFor("Start BVN verification")
    }

    @Test
    fun theBvnBridgeDeliversOnlyTheServicesFirstResult() {
        val results = mutableListOf<WebConsentResult>()
        val bridge = BvnBridge { results += it }
        bridge.postMessage("""{"source":"elsewhere","type":"BVN_CONSENT_RECEIVED"}""")
        bridge.postMessage("""{"source":"i-gree-bvn-service","type":"BVN_OTHER"}""")
        bridge.postMessage("not json")
        bridge.postMessage("""{"source":"i-gree-bvn-service","type":"BVN_CONSENT_CLOSE_REQUESTED"}""")
        bridge.postMessage("""{"source":"i-gree-bvn-service","type":"BVN_CONSENT_RECEIVED"}""")
        // Of the five posts, exactly one result reaches the callback: a Success with an empty
        // string.
        assertEquals(listOf<WebConsentResult>(WebConsentResult.Success("")), results)
    }

    /** The user answers the consent page; the WebView's client sees the page's redirect. */
    private fun answerConsentPage(action: String) {
        val web = webView()
        // The query is dropped and the action is appended. The POST must answer 302 with the
        // redirect location.
        val (code, location) = browse(shadowOf(web).lastLoadedUrl.substringBefore('?') + "/$action", post = true)
        assertEquals(302, code)
        // This builds the request the WebView would hand its client for that redirect.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(location)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the client took over the navigation instead of loading the redirect.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
    }

    @Test
    fun ninConsentIsGivenOnTheProvidersPageAndSubmittedThroughFinalize() {
        approveAllBefore("prov_nin_consent")
        present(config())
        waitFor("NIN consent")
        click("Continue with consent provider")
        answerConsentPage("approve")
        waitFor("Consent given ✓")
        click("Submit")
        waitUntil { provider("prov_nin_consent").status == "approved" }
        assertTrue("finalizeRequirement" in stub.operations)
        // The stub's only consent must end in "completed" after finalize.
        assertEquals("completed", stub.consents.values.single().state)
    }

    @Test
    fun aCancelledConsentCanBeTriedAgainAndAnAlreadyCompletedOneSkipsFinalize() {
        approveAllBefore("prov_dl_consent")
        val session = present(config()).sessionRef!!
        waitFor("Driver's licence consent")
        click("Continue with consent provider")
        answerConsentPage("cancel")
        waitFor("External consent failed: User cancelled at provider.")
        click("Try again")
        answerConsentPage("approve")
        waitFor("Consent given ✓")
        val at = session.currentSectionIndex.value
        click("Submit")
        waitUntil { session.currentSectionIndex.value > at || session.completed.value }
        assertEquals("approved", provider("prov_dl_consent").status)
        // A consent already completed at the provider reaches approval without calling
        // finalizeRequirement.
        assertFalse("finalizeRequirement" in stub.operations)
    }

    @Test
    fun ninConsentApiInitiatesAndCompletesAConsent() {
        val token = customer()
        val api = NinConsentAPI(GraphQLClient(stub.endpoint, "pk_test_globex"))
        val started = runBlocking { api.initiate(token, "basic", "prov_nin_consent", "tier_1") }
        val (_, location) = browse(started.widgetUrl.substringBefore('?') + "/approve", post = true)
        // The redirect carries the consent reference in its query, and complete needs it.
        val reference = Uri.parse(location).getQueryParameter("reference")!!
        assertEquals("NIN consent completed", runBlocking { api.complete(token, reference, null, null) })
        // Completing the same reference a second time fails with the server's message.
        val again = runCatching { runBlocking { api.complete(token, reference, null, null) } }.exceptionOrNull()
        assertEquals("Unknown or unconfirmed consent reference.", (again as GraphQLClientError.Server).serverMessage)
    }

    /** Types the name into the lookup row (the section's only text field) and searches. */
    private fun searchCac(name: String) {
        // hasSetTextAction matches the section's only text field.
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun aBusinessIsFoundAtCacPickedAndCheckedAndTheSectionCompletes() {
        approveAllBefore("prov_cac")
        val session = present(config()).sessionRef!!
        waitFor("Business verification")
        searchCac("acme")
        pick("Choose Matching business", "Acme Foods Limited")
        waitFor("Verified: Acme Foods Limited")
        val at = session.currentSectionIndex.value
        click("Submit")
        waitUntil { session.currentSectionIndex.value > at || session.completed.value }
        assertEquals("approved", provider("prov_cac").status)
        // Only these two CAC operations run, search first and then checks.
        assertEquals(listOf("searchCacBusinesses", "executeCacBusinessChecks"), stub.operations.filter { "Cac" in it })
        assertFalse("KycSubmission" in stub.operations)
    }

    @Test
    fun aSearchWithNoMatchOrAFailedCheckShowsTheServicesMessage() {
        approveAllBefore("prov_cac")
        present(config())
        waitFor("Business verification")
        searchCac("zenith")
        waitFor("No registered business matches \"zenith\".")
        searchCac("dormant")
        pick("Choose Matching business", "Dormant Holdings Limited")
        waitFor("Company is INACTIVE.")
        // A failed check leaves the provider at "initialized".
        assertEquals("initialized", provider("prov_cac").status)
    }
}
