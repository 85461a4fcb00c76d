/*
 * Provides a suspend entry point that passes every argument, unchanged and in the same order, to
 * `cacBusinessExecute`, including the chosen `match` and the `picked`, `phase` and `statusMessage`
 * holders.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.networking.CacBusinessMatch
import ng.netapps.kycinsight.state.KYCWidgetSession

/**
 * Unlike the lookup row, this function takes `schema` and `statusMessage` as holders of nullable
 * types.
 */
internal suspend fun cacBusinessExecuteAction(
    picked: MutableState<CacBusinessMatch?>,
    phase: MutableState<CacPhase>,
    session: KYCWidgetSession,
    allChecks: List<String>,
    field: WidgetField,
    schema: State<WidgetSchema?>,
    statusMessage: MutableState<String?>,
    match: CacBusinessMatch,
) = cacBusinessExecute(picked, phase, session, allChecks, field, schema, statusMessage, match)
