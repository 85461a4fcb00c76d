/*
 * Drives the liveness field end to end against KycServiceStub and CameraScene. setUp readies ML
 * Kit, grants the camera and puts the neutral face in front of it. start() presents the widget,
 * begins the check, fires the speech engine's init, switches to the back camera and returns the
 * one session the stub opened. meet() then poses the face for each challenge code in order.
 * CameraScene's state is shared outside the test instance, so it is reset both before and after
 * each test.
 */
package ng.netapps.kycinsight

import android.Manifest
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onAllNodesWithText
import com.google.mlkit.common.sdkinternal.MlKitContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import ng.netapps.kycinsight.liveness.LivenessVoicePrompter
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.LivenessAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.camera.CameraScene
import stubs.kycservice.KycServiceStub.Companion.str

/** The liveness field on the stand-in camera and face model: a face in front of the camera plays each challenge. */
class LivenessFieldTest : WidgetTest("globex", "pk_test_globex") {
    /**
     * The baseline pose: each challenge pose copies it and changes one attribute, and the face
     * returns to it after every challenge.
     */
    private val neutral = CameraScene.Face()

    @Before
    fun setUp() {
        // What ML Kit's init provider does when an app starts.
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Clears the face and frame count a previous test left behind, because that state outlives
        // the test instance.
        CameraScene.reset()
        CameraScene.face = neutral
    }

    @After
    fun clearScene() = CameraScene.reset()

    private fun start(): stubs.kycservice.KycServiceStub.LivenessSession {
        approveAllBefore("prov_liveness")
        present(config())
        waitFor("Face liveness")
        click("Start liveness check")
        // Both must hold, because the next line reads the last TextToSpeech instance's init
        // listener and would fail on a null instance.
        waitUntil { stub.livenessSessions.isNotEmpty() && ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The device's speech engine comes up.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        useBackCamera()
        // single() fails the test if starting the check opened no session or more than one.
        return stub.livenessSessions.values.single()
    }

    /**
     * Robolectric's legacy graphics drop the pixels of a mirrored bitmap, so the front camera's
     * mirrored frames read as dark here; the back camera's are not mirrored.
     */
    private fun useBackCamera() {
        val seen = CameraScene.framesSeen
        // A new frame shows the front camera is running before the switch is clicked.
        waitUntil { CameraScene.framesSeen > seen }
        click("Use back camera")
    }

    /** Acts out each challenge in front of the camera when the widget asks for it. */
    private fun meet(sequence: List<String>) {
        for (code in sequence) {
            // getValue throws on a code with no instruction, so an unknown challenge fails at once
            // instead of waiting forever.
            val instruction = LivenessVoicePrompter.instructionsByCode.getValue(code)
            val asked = { compose.onAllNodesWithText(instruction).fetchSemanticsNodes().isNotEmpty() }
            // The pose is set only once this challenge's instruction shows, so it cannot be
            // counted against the challenge before.
            waitUntil(asked)
            when (code) {
                "TURN_HEAD_LEFT" -> CameraScene.face = neutral.copy(yawDegrees = -30f)
                "TURN_HEAD_RIGHT" -> CameraScene.face = neutral.copy(yawDegrees = 30f)
                "SMILE" -> CameraScene.face = neutral.copy(smiling = 0.9f)
                "OPEN_MOUTH" -> CameraScene.face = neutral.copy(lipGap = 0.2f)
                "BLINK_TWICE" -> repeat(2) {
                    // Eyes closed and then open, twice, makes the two blinks.
                    for (open in listOf(0f, 1f)) {
                        val seen = CameraScene.framesSeen
                        CameraScene.face = neutral.copy(eyesOpen = open)
                        // A last challenge's pass stops the camera, so the wait also ends there.
                        waitUntil { CameraScene.framesSeen >= seen + 4 || !asked() }
                    }
                }
            }
            // The instruction leaving the screen marks the challenge as passed, and the face then
            // goes back to neutral for the next one.
            waitUntil { !asked() }
            CameraScene.face = neutral
        }
    }

    @Test
    fun aLivenessCheckIsPassedInFrontOfTheCameraAndTheVerdictReachesTheHost() {
        val live = start()
        meet(live.sequence)
        waitFor("Liveness verified")
        assertEquals("liveness passed", events.last())
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        // Every challenge's instruction must be among the texts the speech engine spoke.
        assertTrue(live.sequence.all { LivenessVoicePrompter.instructionsByCode[it] in spoken })
        click("Submit")
        waitUntil { provider("prov_liveness").status == "pending" }
        val sent = provider("prov_liveness").payload!!.associate { it.jsonObject.str("field") to it.jsonObject.str("value") }
        assertEquals(live.selfie, sent["selfie"])
        assertTrue(sent.getValue("liveliness_images")!!.startsWith("[\"data:image/jpeg;base64,"))
        // Reading the session back through LivenessAPI checks the server's status apart from what
        // the UI shows.
        val read = runBlocking { LivenessAPI(GraphQLClient(stub.endpoint, "pk_test_globex")).getSession(live.token) }!!
        assertEquals(live.id to "passed", read.id to read.status)
    }

    @Test
    fun aFailedVerdictSaysWhyAndARetryWithNewChallengesPasses() {
        val live = start()
        // An expiry of 0 puts the session in the past, so the verdict fails even though every
        // challenge is met.
        live.expiresAt = 0
        meet(live.sequence)
        waitFor("The liveness session expired.")
        assertEquals("liveness failed", events.last())
        click("Try again")
        // live.sequence is read again after the retry, so the second meet follows the sequence the
        // session holds at that point.
        waitUntil { live.retryCount == 1 }
        useBackCamera()
        meet(live.sequence)
        waitFor("Liveness verified")
        assertEquals("liveness passed", events.last())
    }
}
