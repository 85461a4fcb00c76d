/*
 * Renders one row of an option list shown in a sheet, inside a lazy list. Given an index, it shows
 * the item's label, an optional detail line and a check mark when the item's id matches
 * selectedId. A click sends the item to onPick, hides the sheet in the given scope, and calls
 * onDismiss once hiding ends. Items are untyped, so the caller's idFor, labelFor and detailFor
 * lambdas supply all identity and text.
 */
package ng.netapps.kycinsight.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
class SearchableOptionItem(
    private val items: List<Any?>,
    private val selectedId: String?,
    private val idFor: (Any?) -> String?,
    private val onPick: (Any?) -> Unit,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
    private val labelFor: (Any?) -> String,
    private val detailFor: (Any?) -> String?
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val opt = items[index]
        // A null selectedId never matches, even for an item whose idFor returns null.
        val isSelected = selectedId != null && selectedId == idFor(opt)
        // Picks the option, then hides the sheet and dismisses it
        val handleClick: () -> Unit = remember(onPick, opt, scope, sheetState, onDismiss) {
            {
                onPick(opt)
                // The completion handler runs whether hide finishes or is cancelled. onDismiss
                // fires only if the sheet really ended up hidden.
                scope.launch { sheetState.hide() }.invokeOnCompletion {
                    if (!sheetState.isVisible) onDismiss()
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = handleClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Weight 1 gives the text column all leftover width, which keeps the check mark at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(labelFor(opt), color = KYCBrand.ink, fontSize = 15.sp)
                // When detailFor returns null, the row shows only the label.
                detailFor(opt)?.let {
                    Text(it, color = KYCBrand.inkMuted, fontSize = 12.sp)
                }
            }
            if (isSelected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = KYCBrand.primary,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
