/*
 * Wraps the consent-initiation step as a suspend lambda object with a CoroutineScope receiver, so
 * it can be handed to a coroutine launcher. The session, consent type and six state holders it
 * captures are passed through unchanged to consentFieldKycInitiate.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.networking.ConsentType
import ng.netapps.kycinsight.state.KYCWidgetSession

internal class ConsentFieldKycInitiateLambda(
    private val phaseDelegate: MutableState<ConsentPhase>,
    private val statusMessageDelegate: MutableState<String>,
    private val session: KYCWidgetSession,
    private val consentType: ConsentType,
    private val schemaDelegate: State<WidgetSchema>,
    private val sheetUrlDelegate: MutableState<String>,
    private val showSheetDelegate: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope is not forwarded, so the call runs in whichever coroutine invokes this
     * object.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        consentFieldKycInitiate(
            phaseDelegate,
            statusMessageDelegate,
            session,
            consentType,
            schemaDelegate,
            sheetUrlDelegate,
            showSheetDelegate,
        )
    }

}
