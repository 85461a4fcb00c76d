/*
 * The screen a presented widget runs in. launch hands the widget over and starts the activity;
 * onCreate binds one KYCWidgetSession (a ViewModel, so it outlives configuration changes) to that
 * widget, loads it once and shows KYCWidgetScreen. activeInstance is the activity on screen, the
 * one KYCWidget.destroy finishes.
 */
package ng.netapps.kycinsight

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.KYCWidgetScreen
import ng.netapps.kycinsight.ui.fields.LocationLoader

class KYCWidgetActivity : ComponentActivity() {
    private lateinit var widget: KYCWidget

    private val session: KYCWidgetSession by viewModels {
        viewModelFactory { initializer { KYCWidgetSession(widget.config, widget) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started without a widget (e.g. restored after the process died): nothing to show.
        widget = pendingWidget ?: return finish()
        activeInstance = this
        widget.bindSession(session)
        if (session.phase.value == KYCWidgetSession.Phase.IDLE) session.loadSchema()
        setContent { KYCWidgetScreen(session, widget) }
    }

    override fun onDestroy() {
        if (activeInstance === this) activeInstance = null
        // The session ends with the widget: its location lists are not kept for the next one.
        if (isFinishing && ::widget.isInitialized) LocationLoader.evict(session)
        super.onDestroy()
    }

    companion object {
        /** The activity on screen, if any. */
        internal var activeInstance: KYCWidgetActivity? = null
            private set

        /** The widget the next created activity runs; kept for re-creation on rotation. */
        private var pendingWidget: KYCWidget? = null

        internal fun launch(context: Context, widget: KYCWidget) {
            pendingWidget = widget
            val intent = Intent(context, KYCWidgetActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
