package ng.netapps.kycinsight.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Colour + icon + a11y label bundle for one status. */
internal data class StatusVisual(
    val foreground: Color,
    val background: Color,
    val icon: ImageVector,
    val label: String,
)
