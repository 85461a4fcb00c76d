package ng.netapps.kycinsight.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import ng.netapps.kycinsight.state.KYCWidgetSession

/** Brand footer with the product chip and copyright line. */
@Composable
fun BrandFooter(modifier: Modifier = Modifier) {
    // Reads the current year once per composition; if the clock lookup throws, the fixed year
    // literal is used so the footer still renders.
    val year = try {
        LocalDate.now().year
    } catch (_: Throwable) { 2026 }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFF1F5F9))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Brand chip
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .border(0.5.dp, Color(0xFFE2E8F0), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon has no content description because the text beside it already names the
            // brand for accessibility services.
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = KYCBrand.primary,
            )
            Text(
                text = "KYC Insight",
                color = KYCBrand.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = "Powered by Example Labs Limited · © $year",
            color = KYCBrand.inkMuted,
            fontSize = 11.sp,
        )
    }
}

/** Section-progress strip showing the current step, section and overall progress. */
@Composable
fun SectionProgressStrip(
    session: KYCWidgetSession,
    onOpenOutline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState subscribes to a session flow; a change to any of the three triggers
    // recomposition of this strip.
    val schema by session.schema.collectAsState()
    val stepIndex by session.currentStepIndex.collectAsState()
    val sectionIndex by session.currentSectionIndex.collectAsState()
    // The strip emits nothing while the schema is null or the step index falls outside the step
    // list (for example −1 or equal to its size).
    val step = schema?.steps?.getOrNull(stepIndex) ?: return
    // Past the early return the step list is known to exist, so this is its real size; the
    // fallback of 1 is never reached on that path.
    val totalSteps = schema?.steps?.size ?: 1
    // Progress counts the current step as done: at index 1 of 4 steps it gives 2/4 = 0.5. The
    // coerceAtLeast keeps the divisor non-zero.
    val pct = (stepIndex + 1).toFloat() / totalSteps.coerceAtLeast(1)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Journey chip — opens outline on tap
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(Color(0xFFF1F5F9))
                .clickable { onOpenOutline() }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon carries a content description because the chip is clickable and the counter
            // text alone would not say what it opens.
            Icon(
                imageVector = Icons.Filled.List,
                contentDescription = "Journey",
                modifier = Modifier.size(14.dp),
                tint = KYCBrand.ink,
            )
            // Shows the 1-based step number over the total, e.g. "2/4".
            Text(
                text = "${stepIndex + 1}/$totalSteps",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = KYCBrand.ink,
            )
        }
        // Weight 1f lets the name column take all the width left between the chip and the fixed 70
        // dp rail.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = step.name,
                color = KYCBrand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The section number is shown 1-based, and the total counts only the sections of the
            // current step.
            Text(
                text = "Section ${sectionIndex + 1} of ${step.sections.size}",
                color = KYCBrand.inkMuted,
                fontSize = 11.sp,
            )
        }
        // Thin progress rail
        Box(
            modifier = Modifier
                .width(70.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(Color(0xFFE2E8F0)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The fill width is the clamped progress fraction of the 70 dp rail, so 0.5 fills 35
            // dp and values outside 0–1 cannot overflow or go negative.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(pct.coerceIn(0f, 1f))
                    .clip(CircleShape)
                    .background(KYCBrand.primary),
            )
        }
    }
}
