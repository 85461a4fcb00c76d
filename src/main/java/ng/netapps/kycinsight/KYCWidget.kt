/*
 * Relays the widget's internal events to callbacks that the host app sets. Calling present
 * validates the config, reports a failure through onError, and otherwise launches the activity
 * with this widget. When a callback is unset, its dispatcher drops the event. destroy runs its
 * teardown at most once: it finishes the active activity, drops the session handle and then fires
 * onClose.
 */
package ng.netapps.kycinsight

import android.content.Context
import ng.netapps.kycinsight.state.KYCWidgetSession

/**
 * Public entry point of the widget SDK. Host apps construct one of these
 * with a [KYCWidgetConfig] and call [present] to launch the onboarding
 * UI.
 */
class KYCWidget(val config: KYCWidgetConfig) {
    // MARK: - Lifecycle callbacks
    var onReady: (() -> Unit)? = null
    var onLevelChange: ((KYCWidgetLevel) -> Unit)? = null
    var onLevelApproved: ((KYCWidgetLevel) -> Unit)? = null
    var onSubmit: ((Any?) -> Unit)? = null
    var onSuccess: ((Any?) -> Unit)? = null
    var onError: ((KYCWidgetError) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    // MARK: - Liveness hook
    /**
     * Fires when an embedded liveness capture concludes.
     */
    var onLivenessSubmitted: ((KYCLivenessVerdict) -> Unit)? = null

    /** Internal session handle. */
    var sessionRef: KYCWidgetSession? = null
        internal set

    /**
     * Guards destroy so that a repeated call neither finishes an activity again nor fires onClose
     * a second time.
     */
    private var isDestroyed = false

    internal fun bindSession(session: KYCWidgetSession) {
        this.sessionRef = session
    }

    /**
     * Present the widget UI. A config that fails validation is reported
     * through [onError] instead of launching. [context] is used to launch
     * the [KYCWidgetActivity].
     */
    fun present(context: Context) {
        // Only KYCWidgetError is caught here. A validation failure returns before the launch, so
        // no activity starts.
        try {
            config.validate()
        } catch (err: KYCWidgetError) {
            dispatchError(err)
            return
        }
        KYCWidgetActivity.launch(context, this)
    }

    /** Idempotent terminal teardown. */
    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        // When no activity instance is active, the safe call skips finishing, and the session is
        // still cleared and onClose still fires.
        KYCWidgetActivity.activeInstance?.finish()
        sessionRef = null
        onClose?.invoke()
    }

    /** Internal dispatchers. */
    internal fun dispatchReady() {
        onReady?.invoke()
    }

    internal fun dispatchLevelChange(level: KYCWidgetLevel) {
        onLevelChange?.invoke(level)
    }

    internal fun dispatchLevelApproved(level: KYCWidgetLevel) {
        onLevelApproved?.invoke(level)
    }

    internal fun dispatchSubmit(payload: Any?) {
        onSubmit?.invoke(payload)
    }

    /**
     * The default of null lets success be reported without a result payload.
     */
    internal fun dispatchSuccess(result: Any? = null) {
        onSuccess?.invoke(result)
    }

    internal fun dispatchError(err: KYCWidgetError) {
        onError?.invoke(err)
    }

    internal fun dispatchLivenessSubmitted(verdict: KYCLivenessVerdict) {
        onLivenessSubmitted?.invoke(verdict)
    }
}
