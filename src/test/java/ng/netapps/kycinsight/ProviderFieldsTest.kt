package ng.netapps.kycinsight

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.kycservice.KycServiceStub.Companion.str

/** The fields that run a provider's own flow, on the stand-in merchant that asks for each of them. */
class ProviderFieldsTest : WidgetTest("globex", "pk_test_globex") {
    private fun approveAllBefore(providerId: String) {
        val token = customer()
        stub.customers.getValue(token).providers.takeWhile { it.id != providerId }.forEach { stub.review(token, it.id, true, null) }
    }

    private fun sent(providerId: String): Map<String?, String?> {
        compose.waitUntil(10_000) { provider(providerId).status == "pending" }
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
}
