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
    private val phase: MutableState<ConsentPhase>,
    private val statusMessage: MutableState<String>,
    private val session: KYCWidgetSession,
    private val consentType: ConsentType,
    private val schema: State<WidgetSchema>,
    private val sheetUrl: MutableState<String>,
    private val showSheet: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope is not forwarded, so the call runs in whichever coroutine invokes this
     * object.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        consentFieldKycInitiate(
            phase,
            statusMessage,
            session,
            consentType,
            schema,
            sheetUrl,
            showSheet,
        )
    }

}
