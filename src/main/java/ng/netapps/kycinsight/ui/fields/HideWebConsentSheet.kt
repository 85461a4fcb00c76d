/*
 * Wraps SheetState.hide, suspending the caller until the bottom sheet's hide animation completes.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideWebConsentSheet(sheetState: SheetState) {
    sheetState.hide()
}
