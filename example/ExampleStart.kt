/*
 * Starts the example host under Robolectric: against the KYC service stand-in (stubs/kycservice),
 * or with -Dkyc.demo=true on the demo schema. It waits for the widget to open, prints the host's
 * events and writes a picture of the screen to -Dkyc.screenshot (target/widget.png).
 */
package example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import ng.netapps.kycinsight.KYCWidgetActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.kycservice.KycServiceStub

/**
 * Runs as one Robolectric test that creates the host activity directly, takes the widget-screen
 * start that the host recorded during setup, and launches it through ActivityScenario so the
 * compose rule can find its content. The compose wait, the screenshot and the event print all
 * happen inside that scenario, and the KycServiceStub, when there is one, stays running until the
 * scenario has closed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleStart {
    /**
     * createEmptyComposeRule opens no activity of its own; it works on the compose content of the
     * activity that the scenario below launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val demo = System.getProperty("kyc.demo") == "true"
        // When kyc.demo is "true", no KycServiceStub is started, stub stays null and no endpoint
        // extra is added to the intent.
        val stub = if (demo) null else KycServiceStub().start()
        val intent = Intent(ApplicationProvider.getApplicationContext(), ExampleHostActivity::class.java)
            .putExtra("demo", demo)
        stub?.let { intent.putExtra("endpoint", it.endpoint) }
        // setup takes the host through onCreate, where it presents the widget; under Robolectric
        // that start is only recorded, so it is read back from the host's shadow below.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        // Launching the recorded intent creates KYCWidgetActivity, which picks up the pending
        // widget; the wait then allows up to 20 seconds for a node with the text Submit to appear.
        ActivityScenario.launch<KYCWidgetActivity>(shadowOf(host).nextStartedActivity).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Submit")).fetchSemanticsNodes().isNotEmpty() }
            val out = File(System.getProperty("kyc.screenshot", "target/widget.png"))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                // The canvas is filled white before the decor view is drawn, so transparent areas
                // come out white in the PNG.
                Canvas(bitmap).apply { drawColor(Color.WHITE) }.also { root.draw(it) }
                out.parentFile?.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // stub!! holds here because stub is non-null exactly when demo is false.
            println("example: widget opened (${if (demo) "demo" else "live at ${stub!!.endpoint}"}); events ${host.events}; screenshot ${out.absolutePath}")
        }
        stub?.stop()
    }
}
