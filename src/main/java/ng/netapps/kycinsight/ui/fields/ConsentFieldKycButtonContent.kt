/*
 * Draws the inside of the consent button row from the current ConsentPhase: a status icon, an
 * optional progress spinner and a text label. Every branch reads phase.value, so Compose
 * redraws this content whenever that state holder is changed elsewhere.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ConsentFieldKycButtonContent(
    private val phase: MutableState<ConsentPhase>,
) {
    /**
     * Declared as an operator so an instance can be called like a RowScope content lambda.
     */
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Icon
        if (phase.value == ConsentPhase.DONE) {
            Icon(
                Icons.Filled.CheckCircle, null,
                Modifier.size(14.dp),
                tint = Color.White
            )
        } else {
            Icon(
                Icons.Filled.Person, null,
                Modifier.size(14.dp),
                tint = Color.White
            )
        }
        Spacer(Modifier.width(8.dp))
        // Spinner while a request is in flight
        if (phase.value == ConsentPhase.REQUESTING ||
            phase.value == ConsentPhase.COMPLETING
        ) {
            CircularProgressIndicator(
                Modifier.size(14.dp), color = Color.White, strokeWidth = 1.5.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        // This when has no else branch, so each ConsentPhase value needs its own label here.
        val label = when (phase.value) {
            ConsentPhase.IDLE -> "Continue with consent provider"
            ConsentPhase.REQUESTING -> "Starting…"
            ConsentPhase.AWAITING -> "Waiting for consent…"
            ConsentPhase.COMPLETING -> "Finalising…"
            ConsentPhase.DONE -> "Consent given ✓"
            ConsentPhase.FAILED -> "Try again"
        }
        Text(
            label,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

}
