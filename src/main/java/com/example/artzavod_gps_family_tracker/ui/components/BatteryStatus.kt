/*
 * Draws a compact battery indicator. BatteryStatus lays out a BatteryIcon and a percentage label
 * side by side in a row. BatteryIcon paints four things on a Canvas: an outline, a fill sized to
 * the level, a terminal cap, and a bolt when charging. A null level shows as an empty battery
 * labelled "-".
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BatteryStatus(level: Int?, modifier: Modifier = Modifier, isCharging: Boolean? = null) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null isCharging counts as not charging, because only an explicit true draws the bolt.
        BatteryIcon(level = level, isCharging = isCharging == true)
        Spacer(Modifier.size(3.dp))
        val text = if (level != null) "$level%" else "-"
        val bodySmall = MaterialTheme.typography.bodySmall
        Text(
            text = text,
            modifier = Modifier.width(28.dp),
            textAlign = TextAlign.Start,
            style = bodySmall.copy(fontSize = bodySmall.fontSize * 0.8f)
        )
    }
}

@Composable
fun BatteryIcon(
    level: Int?,
    modifier: Modifier = Modifier,
    width: Dp = 21.dp,
    height: Dp = 11.dp,
    isCharging: Boolean = false
) {
    // There are three tints: level 80 or more, level 20 or less, and everything else. A null level
    // takes the middle tint.
    val tint = when {
        level != null && level >= 80 -> Color(0xFF048704)
        level != null && level <= 20 -> Color(0xFFBF0C0C)
        else -> Color(0xFFB2B215)
    }
    val outlineColor = MaterialTheme.colorScheme.onSurfaceVariant

    // A null level counts as 0, and out-of-range levels are clamped, so fraction stays in 0..1.
    // For example, 45 gives 0.45 and 150 gives 1.0.
    val fraction = (level ?: 0).coerceIn(0, 100) / 100f

    Canvas(modifier = modifier.size(width, height)) {
        // The stroke is 1dp but never more than 15% of the height. At the default 11dp height the
        // limit is 1.65dp, so 1dp applies.
        val strokePx = 1.dp.toPx().coerceAtMost(size.height * 0.15f)
        // The body takes 85% of the width and the cap the remaining 15%. At the default 21dp width
        // that is about 17.85dp and 3.15dp.
        val bodyW = size.width * 0.85f
        val bodyH = size.height
        val capW = size.width - bodyW
        val capH = bodyH * 0.45f

        // Battery body outline
        drawRect(
            color = outlineColor,
            topLeft = Offset(0f, 0f),
            size = Size(bodyW, bodyH),
            style = Stroke(width = strokePx)
        )

        // Charge level fill inside the outline
        val innerW = (bodyW - strokePx * 2).coerceAtLeast(0f)
        // The inner area excludes the stroke on both sides and is clamped at zero, so very small
        // sizes never produce negative rectangles.
        val innerH = (bodyH - strokePx * 2).coerceAtLeast(0f)
        val fillW = (innerW * fraction)
        // Nothing is filled when the level is 0 or null, or when the icon is too small to have an
        // interior.
        if (fillW > 0f && innerH > 0f) {
            drawRect(
                color = tint,
                topLeft = Offset(strokePx, strokePx),
                size = Size(fillW, innerH)
            )
        }

        // Terminal cap on the right side
        drawRect(
            color = outlineColor,
            topLeft = Offset(bodyW, (bodyH - capH) / 2f),
            size = Size(capW, capH)
        )

        if (isCharging) {
            // The bolt is centred on the body alone, not on the body plus cap. Its horizontal
            // offsets scale with 90% of the height, so its shape does not depend on the icon's
            // width.
            val cx = bodyW / 2f
            val rectHeight = size.height * 0.9f

            // Lightning bolt centered on the battery body
            val boltPath = Path().apply {
                moveTo(cx + rectHeight * 0.10f, size.height * 0.08f)
                lineTo(cx - rectHeight * 0.30f, size.height * 0.56f)
                lineTo(cx - rectHeight * 0.02f, size.height * 0.56f)
                lineTo(cx - rectHeight * 0.12f, size.height * 0.92f)
                lineTo(cx + rectHeight * 0.30f, size.height * 0.42f)
                lineTo(cx + rectHeight * 0.02f, size.height * 0.42f)
                close()
            }

            // The translucent dark outline is drawn first and the white fill over it, which keeps
            // the bolt's edge visible against any fill tint.
            drawPath(
                path = boltPath,
                color = Color.Black.copy(alpha = 0.6f),
                style = Stroke(width = strokePx)
            )
            drawPath(path = boltPath, color = Color.White)
        }
    }
}
