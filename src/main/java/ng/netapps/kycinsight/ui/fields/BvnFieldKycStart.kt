/*
 * Forwards all eight arguments unchanged and in the same order to bvnFieldKycStartVerification,
 * suspending until it returns, so the start path adds no logic of its own.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.state.KYCWidgetSession

/** Starts the BVN verification flow. */
suspend fun bvnFieldKycStart(
    phase: MutableState<BvnPhase>,
    statusMessage: MutableState<String>,
    bvnKycType: String,
    session: KYCWidgetSession,
    field: WidgetField,
    schema: State<WidgetSchema?>,
    redirectUrl: MutableState<String?>,
    showSheet: MutableState<Boolean>,
) {
    // Passing the MutableState holders rather than their values lets the callee update phase,
    // statusMessage, redirectUrl and showSheet.
    bvnFieldKycStartVerification(
        phase,
        statusMessage,
        bvnKycType,
        session,
        field,
        schema,
        redirectUrl,
        showSheet,
    )
}
