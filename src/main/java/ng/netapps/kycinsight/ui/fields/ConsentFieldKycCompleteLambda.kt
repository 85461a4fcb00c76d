/*
 * Packages the consent-completion step as a suspend lambda object with a CoroutineScope receiver.
 * It takes the reference from a web consent result and passes it, with the captured session, field
 * and state holders, to consentFieldKycComplete.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.state.KYCWidgetSession

internal class ConsentFieldKycCompleteLambda(
    private val res: WebConsentResult,
    private val phase: MutableState<ConsentPhase>,
    private val session: KYCWidgetSession,
    private val field: WidgetField,
    private val schema: State<WidgetSchema>,
    private val statusMessage: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unchecked cast: building this object with any result other than Success throws
        // ClassCastException when it is invoked.
        val reference = (res as WebConsentResult.Success).reference
        consentFieldKycComplete(
            phase,
            session,
            field,
            schema,
            statusMessage,
            reference,
        )
    }
}
