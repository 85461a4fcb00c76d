/*
 * Runs a BVN status check by delegating to bvnFieldKycCheckStatus with the caller's arguments,
 * suspending until that call finishes.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.state.KYCWidgetSession

/** Checks the current BVN verification status. */
suspend fun bvnFieldKycCheckEffect(
    phase: MutableState<BvnPhase>,
    statusMessage: MutableState<String>,
    bvnKycType: String,
    session: KYCWidgetSession,
    schema: State<WidgetSchema?>,
    field: WidgetField,
) {
    // Here schema comes before field, unlike the start path, to match the callee's parameter
    // order.
    bvnFieldKycCheckStatus(phase, statusMessage, bvnKycType, session, schema, field)
}
