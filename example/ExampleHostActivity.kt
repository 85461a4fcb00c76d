/*
 * The example host: one activity that builds a KYCWidgetConfig, sets every callback (each is
 * printed and kept in events) and presents the widget. The intent's "endpoint" extra points it at
 * a KYC service, and "demo" runs the built-in demo schema instead.
 */
package example

import android.os.Bundle
import androidx.activity.ComponentActivity
import ng.netapps.kycinsight.KYCWidget
import ng.netapps.kycinsight.KYCWidgetConfig

class ExampleHostActivity : ComponentActivity() {
    val events = mutableListOf<String>()
    lateinit var widget: KYCWidget

    private fun log(event: String) {
        events += event
        println("host: $event")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = KYCWidgetConfig(
            publicKey = "pk_test_acme",
            userRef = intent.getStringExtra("userRef") ?: "customer-001",
            slug = "acme-bank",
            name = "Ada Obi",
            levelSlug = "tier_1",
            gqlEndpoint = intent.getStringExtra("endpoint") ?: KYCWidgetConfig.DEFAULT_GQL_ENDPOINT,
            demoMode = intent.getBooleanExtra("demo", false),
        )
        widget = KYCWidget(config).apply {
            onReady = { log("ready") }
            onLevelChange = { log("level ${it.slug}") }
            onLevelApproved = { log("approved ${it.slug}") }
            onSubmit = { log("submit") }
            onSuccess = { log("success") }
            onError = { log("error ${it.message}") }
            onClose = { log("close") }
            onLivenessSubmitted = { log("liveness ${it.status}") }
        }
        widget.present(this)
    }
}
