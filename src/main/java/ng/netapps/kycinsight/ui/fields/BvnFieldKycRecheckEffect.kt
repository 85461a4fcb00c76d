/*
 * Performs the exact same bvnFieldKycCheckStatus call as bvnFieldKycCheckEffect, so a recheck
 * behaves like a first check given equal inputs.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.state.KYCWidgetSession

/** Re-checks the current BVN verification status. */
suspend fun bvnFieldKycRecheckEffect(
    phase: MutableState<BvnPhase>,
    statusMessage: MutableState<String>,
    bvnKycType: String,
    session: KYCWidgetSession,
    schema: State<WidgetSchema?>,
    field: WidgetField,
) {
    // Phase and statusMessage go in as MutableState holders, so any change the check makes reaches
    // readers of those states.
    bvnFieldKycCheckStatus(phase, statusMessage, bvnKycType, session, schema, field)
}
