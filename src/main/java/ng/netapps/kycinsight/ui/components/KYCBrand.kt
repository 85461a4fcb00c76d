/*
 * Holds the fixed colour set as a singleton, so every component reads identical values from one
 * place.
 */
package ng.netapps.kycinsight.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Brand palette shared by every component.
 */
object KYCBrand {
    /**
     * Each value is ARGB with an FF alpha byte, so fully opaque.
     */
    val primary = Color(0xFF1E3A8A)
    val primaryHover = Color(0xFF3B5998)
    val canvas = Color(0xFFF8FAFC)
    val ink = Color(0xFF0F172A)
    val inkMuted = Color(0xFF475569)
    val success = Color(0xFF059669)
    val warning = Color(0xFFD97706)
    val danger = Color(0xFFDC2626)
    val muted = Color(0xFF94A3B8)
}
