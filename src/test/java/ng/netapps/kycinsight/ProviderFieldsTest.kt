package ng.netapps.kycinsight

import androidx.compose.ui.test.onAllNodesWithText
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.test.espresso.Espresso
import kotlinx.serialization.json.jsonObject
import ng.netapps.kycinsight.ui.fields.BvnBridge
import ng.netapps.kycinsight.ui.fields.WebConsentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.kycservice.KycServiceStub.Companion.str

/** The fields that run a provider's own flow, on the stand-in merchant that asks for each of them. */
class ProviderFieldsTest : WidgetTest("globex", "pk_test_globex") {
    private fun approveAllBefore(providerId: String) {
        val token = customer()
        stub.customers.getValue(token).providers.takeWhile { it.id != providerId }.forEach { stub.review(token, it.id, true, null) }
    }

    private fun sent(providerId: String): Map<String?, String?> {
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
        assertEquals(0, compose.onAllNodesWithText("Voter identification number").fetchSemanticsNodes().size)
        click("Submit")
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
        pick("Nigeria", "Ghana")
        waitFor("Choose State")
        waitFor("Choose LGA")
        pick("Choose State", "Greater Accra")
        pick("Choose LGA", "Tema Metropolitan")
        type("Street address", "4 Ring Road")
        click("Submit")
        assertEquals(
            mapOf("country" to "ctry_gh", "state" to "st_ga", "lga" to "Tema Metropolitan", "street" to "4 Ring Road"),
            sent("prov_residence"),
        )
    }

    /** What the page's script does: post to the bridge the WebView exposes under [name]. */
    private fun postToBridge(web: WebView, name: String, message: String) {
        val bridge = shadowOf(web).getJavascriptInterface(name)
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    /** The user closes the sheet without finishing on the page. */
    private fun closeSheet() {
        Espresso.pressBack()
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
        assertEquals(200, browse(page))
        assertEquals(200, browse("$page/confirm", post = true))
        postToBridge(web, "bvnConsent", """{"source":"i-gree-bvn-service","type":"BVN_CONSENT_RECEIVED"}""")
        waitFor("BVN verified.")
        waitUntil { WindowManagerGlobal.getInstance().windowViews.size == 1 }
        val at = session.currentSectionIndex.value
        click("Submit")
        waitUntil { session.currentSectionIndex.value > at || session.completed.value }
        assertEquals("approved", provider("prov_bvn").status)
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
        assertEquals(listOf<WebConsentResult>(WebConsentResult.Success("")), results)
    }
}
