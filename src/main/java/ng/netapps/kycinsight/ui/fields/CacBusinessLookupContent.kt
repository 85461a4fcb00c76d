/*
 * Shows a search row for looking up businesses by name: a single-line text field bound to `query`
 * and a search button that starts `cacBusinessSearch` in the caller's coroutine scope. The caller
 * owns all the state holders and passes them in, and the shared `phase` value decides which
 * control is usable. The query can be edited only in the SEARCH or FAILED phase. The search is
 * started with the `scope`, `session` and `schema` that were captured when the click handler was
 * remembered.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.networking.CacBusinessMatch
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.components.KYCBrand

@Composable
internal fun RowScope.CacBusinessLookupContent(
    scope: CoroutineScope,
    session: KYCWidgetSession,
    schema: State<WidgetSchema>,
    query: MutableState<String>,
    phase: MutableState<CacPhase>,
    statusMessage: MutableState<String>,
    matches: MutableState<List<CacBusinessMatch>>,
) {
    // Editing is allowed only in the SEARCH or FAILED phase, so in any other phase the query stays
    // fixed. The change handler is remembered, so the same writer to `query` is reused on every
    // recomposition.
    BasicTextField(
        value = query.value,
        onValueChange = remember { { query.value = it } },
        modifier = Modifier.weight(1f),
        enabled = phase.value == CacPhase.SEARCH || phase.value == CacPhase.FAILED,
        textStyle = TextStyle(color = KYCBrand.ink, fontSize = 15.sp),
        singleLine = true,
        decorationBox = { inner ->
            if (query.value.isEmpty()) {
                // This placeholder is drawn only while the query is empty, and it sits behind the
                // inner text field.
                Text("Business name", color = KYCBrand.inkMuted, fontSize = 15.sp)
            }
            inner()
        },
    )
    // The button is off while the query is blank or the phase is SEARCHING, so it cannot start a
    // second search while one is already running.
    IconButton(
        onClick = remember(scope, session, schema) {
            {
                // The state holders are passed as objects, not as values, so `cacBusinessSearch`
                // reads the latest query when it runs.
                scope.launch {
                    cacBusinessSearch(phase, statusMessage, session, schema, query, matches)
                }
            }
        },
        enabled = query.value.isNotBlank() && phase.value != CacPhase.SEARCHING,
    ) {
        Icon(Icons.Default.Search, contentDescription = "Search")
    }
}
