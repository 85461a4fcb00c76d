/*
 * Runs the KYC widget end to end under Robolectric. Each test first prepares the service stub, for
 * example by creating the customer, approving or rejecting providers, changing a status or taking
 * the service down. It then presents the widget and drives its Compose screen through the base
 * class helpers. It finishes by checking the payloads and statuses the stub recorded and the
 * ordered host callback names in `events`. The stub must be prepared before `present`, because the
 * widget loads the session as soon as it opens.
 */
package ng.netapps.kycinsight

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.kycservice.KycServiceStub.Companion.str

/**
 * Every config this class presents uses this slug and public key, and `customer()` creates the
 * customer under them; the load-failure test overrides only the key.
 */
class WidgetFlowTest : WidgetTest("acme-bank", "pk_test_acme") {
    @Test
    fun presentRefusesAnEmptyRequiredFieldAndOtherwiseOpensTheWidget() {
        var error: KYCWidgetError? = null
        // `onError` is set before `present`, so the empty slug is reported as a missing required
        // field before any activity is started.
        KYCWidget(config().copy(slug = "")).apply { onError = { error = it } }.present(app)
        assertEquals(KYCWidgetError.MissingRequiredConfig("slug"), error)
        assertNull(shadowOf(app).nextStartedActivity)

        // Demo mode opens without calling `customer()` first, and while the screen is up the
        // activity is exposed as `activeInstance`.
        present(config(demo = true))
        waitFor("Personal information")
        assertNotNull(KYCWidgetActivity.activeInstance)
    }

    @Test
    fun closeFinishesTheActivityDropsTheSessionAndFiresOnCloseOnce() {
        val widget = present(config(demo = true))
        waitFor("Personal information")
        assertNotNull(widget.sessionRef)
        // Both the Close button and `destroy()` run here, so the single "close" entry shows that
        // `onClose` fires once and not once for each.
        compose.onNodeWithContentDescription("Close").performClick()
        widget.destroy()
        compose.waitForIdle()
        assertEquals(listOf("close"), events.filter { it == "close" })
        assertNull(widget.sessionRef)
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun liveLoadResumesAtTheFirstOpenSection() {
        // With personal information already approved, the first open section is the documents one,
        // and loading reports only "ready" and the current level.
        stub.review(customer(), "prov_personal", true, null)
        present(config())
        waitFor("Identity documents")
        assertEquals(listOf("ready", "level tier_1"), events)
    }

    @Test
    fun failedLoadShowsItsErrorAndReportsLoadFailed() {
        // The stub refuses the unknown key; the service message is shown on screen, and the host
        // receives it prefixed with "Could not load verification: ".
        present(config(key = "pk_unknown"))
        waitFor("Invalid public key.")
        assertEquals(listOf("error Could not load verification: Invalid public key."), events)
    }

    @Test
    fun plainSectionsValidateSubmitAndCompleteWithTheCallbacks() {
        val token = customer()
        stub.review(token, "prov_documents", true, null)
        present(config())
        waitFor("Personal information")
        // Submitting the empty form shows the required-field error before any format checks.
        click("Submit")
        waitFor("Full name is required.")
        type("Full name", "Ada Obi")
        type("Email address", "ada@")
        type("Date of birth", "1990-04-01")
        pick("Choose Gender", "Female")
        click("Married")
        type("Account PIN", "4821")
        click("Submit")
        waitFor("Enter a valid email address.")
        type("Email address", "example.com")
        click("Submit")
        waitFor("Identity documents")
        // Each payload entry is a JSON object with `field` and `value`; the picked labels "Female"
        // and "Married" are sent as their option values "f" and "married".
        val sent = provider("prov_personal").payload!!.associate { it.jsonObject.str("field") to it.jsonObject.str("value") }
        assertEquals(mapOf("fullName" to "Ada Obi", "email" to "ada@example.com", "dob" to "1990-04-01", "gender" to "f", "marital" to "married", "pin" to "4821"), sent)

        // The approved documents section offers Continue instead of Submit and moves on to the
        // next section.
        click("Continue")
        waitFor("Employment details")
        type("Employer", "Acme Foods")
        type("Monthly income", "250000")
        type("Started at", "2020-01-06 09:00")
        // "9:00" lacks the two-digit hour and "acme.example" lacks a scheme, so one submit shows
        // both errors together.
        type("Work starts at", "9:00")
        type("Company website", "acme.example")
        click("I declare the above is true.")
        click("Submit")
        waitFor("Enter a valid time (HH:MM, 24-hour).")
        waitFor("Enter a valid URL (e.g. https://example.com).")
        // Replacement is used here because `type` would append to the rejected text.
        compose.onNodeWithText("Work starts at").performScrollTo().performTextReplacement("09:00")
        compose.onNodeWithText("Company website").performScrollTo().performTextReplacement("https://acme.example")
        // Approving personal information before the final submit is what lets the service report
        // tier_1 as approved alongside the success.
        stub.review(token, "prov_personal", true, null)
        click("Submit")
        waitFor("Verification submitted")
        assertEquals("pending", provider("prov_employment").status)
        // Both submits reached the service, and the last section submitted stays pending at the
        // stub.
        assertEquals(2, events.count { it == "submit" })
        assertTrue(events.containsAll(listOf("level tier_2", "approved tier_1", "success")))
        assertEquals("success", events.last())
    }

    @Test
    fun theDemoSchemaRunsToCompletionWithoutAService() {
        // With the stub stopped, any network call would fail, so reaching "Verification submitted"
        // shows that demo mode works from its built-in schema.
        stub.stop()
        present(config(demo = true))
        waitFor("Personal information")
        for ((label, text) in listOf("Full name" to "Ada Obi", "Email address" to "ada@example.com", "Phone number" to "0803", "Date of birth" to "1990-04-01")) {
            type(label, text)
        }
        pick("Choose Gender", "Female")
        click("I agree to the verification terms and consent to data processing.")
        click("Submit")
        waitFor("Address")
        type("Street", "1 Marina")
        type("City", "Lagos")
        pick("Choose Country", "Ghana")
        click("Submit")
        waitFor("Selfie + liveness")
        // The camera result carries a bitmap in the "data" extra, and demo mode names the upload
        // selfie.jpg.
        answer("Take photo", Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        waitFor("Uploaded: selfie.jpg")
        chooseFile("Choose document", "front.png", "png")
        waitFor("Uploaded: front.png")
        click("Submit")
        waitFor("NIN consent")
        click("Continue")
        waitFor("Email verification")
        click("Continue")
        waitFor("Supporting document")
        chooseFile("Choose document", "letter.pdf", "pdf")
        waitFor("Uploaded: letter.pdf")
        click("Submit")
        waitFor("Confirmation")
        click("I confirm that everything I've submitted is accurate.")
        click("Submit")
        waitFor("Verification submitted")
        // Each of the three demo levels is reported once, in order, before success.
        assertEquals(listOf("level tier_1", "level tier_2", "level tier_3", "success"), events.filter { it.startsWith("level") || it == "success" })
    }

    @Test
    fun aSubmitTheServiceRefusesShowsItsMessageAndReportsSubmissionFailed() {
        customer()
        present(config())
        waitFor("Personal information")
        // The status changes at the service after the load, so the form is still open but the
        // service refuses the submit.
        provider("prov_personal").status = "pending" // submitted meanwhile from another device
        fillPersonalInformation()
        click("Submit")
        waitFor("personal_info was already submitted.")
        assertEquals("error Submission failed: personal_info was already submitted.", events.last())
    }

    @Test
    fun aSubmitWhoseReloadFailsShowsTheLoadErrorAndGoesNoFurther() {
        customer()
        present(config())
        waitFor("Personal information")
        fillPersonalInformation()
        // The stub holds its next answer on this latch. The wait below lasts until the stub clears
        // `holdNextAnswer`, and only then is the service taken down. The held submit is therefore
        // already in, and only the reload that follows fails.
        val answer = CountDownLatch(1).also { stub.holdNextAnswer = it }
        click("Submit")
        waitUntil { stub.holdNextAnswer == null }
        stub.down = true
        answer.countDown()
        waitFor("Service unavailable.")
        assertEquals("pending", provider("prov_personal").status)
        assertEquals(listOf("ready", "level tier_1", "submit", "error Could not load verification: Service unavailable."), events)
    }

    @Test
    fun outlineJumpsBackToDoneSectionsReadOnlyAndBackReturns() {
        val token = customer()
        stub.review(token, "prov_personal", true, null)
        stub.review(token, "prov_documents", true, null)
        present(config())
        waitFor("Employment details")
        // The outline lets the user jump back to the approved personal section, which opens
        // read-only, and the level is reported again.
        compose.onNodeWithContentDescription("Journey").performClick()
        click("Personal information")
        waitFor("This section has been submitted and can't be changed.")
        waitFor("Approved")
        assertEquals("level tier_1", events.last())
        click("Continue")
        waitFor("Identity documents")
        // Back returns to the section the user came from, not to the next one.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Personal information")
    }

    @Test
    fun aRejectedSectionShowsTheServiceReasonAndCanBeRedone() {
        val token = customer()
        stub.review(token, "prov_personal", true, null)
        // The rejected documents section is where the widget resumes; it shows the service's
        // reason and offers the upload again.
        stub.review(token, "prov_documents", false, "The photo is blurred.")
        present(config())
        waitFor("Reason: The photo is blurred.")
        waitFor("Rejected")
        waitFor("Choose document")
    }

    @Test
    fun documentAndPhotoUploadThroughTheServiceAndAnUnsupportedTypeIsRefused() {
        stub.review(customer(), "prov_personal", true, null)
        present(config())
        waitFor("Identity documents")
        // The file name alone does not decide the type: plain text is refused, empty content is
        // refused, and the content starting "%PDF" is accepted as a PDF.
        chooseFile("Choose document", "notes.txt", "plain words")
        waitFor("Unsupported file type for notes.txt.")
        chooseFile("Choose document", "blank.pdf", "")
        waitFor("The uploaded file is empty.")
        chooseFile("Choose document", "passport.pdf", "%PDF-1.4 passport")
        waitFor("Uploaded: passport.pdf")
        // In live mode a camera photo is uploaded under the name photo.jpg.
        answer("Take photo", Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        waitFor("Uploaded: photo.jpg")
        click("Submit")
        waitFor("Employment details")
        val sent = provider("prov_documents").payload!!.associate { it.jsonObject.str("field") to it.jsonObject.str("value") }
        // The payload values are upload ids, and each one must be completed at the stub before the
        // section is sent.
        assertEquals(setOf("idDocument", "photo"), sent.keys)
        assertTrue(sent.values.all { stub.uploads[it]!!.completed })
        assertEquals("pdf", stub.uploads[sent["idDocument"]]!!.kind)
    }

    /** The required fields of the personal information section, filled correctly. */
    private fun fillPersonalInformation() {
        type("Full name", "Ada Obi")
        type("Email address", "ada@example.com")
        type("Date of birth", "1990-04-01")
        pick("Choose Gender", "Male")
        type("Account PIN", "4821")
    }
}
