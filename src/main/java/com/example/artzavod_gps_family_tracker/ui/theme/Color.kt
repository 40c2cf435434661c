/*
 * Colours shared by the screens beyond the Material3 scheme: the red of form errors and
 * destructive actions, and the low-contrast surfaces behind sheets, lists and menu cards.
 */
package com.example.artzavod_gps_family_tracker.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val FormErrorRed = Color(0xFFD32F2F)

/** Tonal elevation of cards drawn on a lowContrastSurface background. */
val lowContrastSurfaceElevation: Dp = 1.dp

/** Page background a little off the plain surface, so cards on it stand out. */
val ColorScheme.lowContrastSurface: Color
    get() = if (surface.luminance() > 0.5f) {
        onSurface.copy(alpha = 0.04f).compositeOver(surface)
    } else {
        onSurface.copy(alpha = 0.06f).compositeOver(surface)
    }

/** Card colour for menu rows and sheet cards. */
@Composable
fun menuCardSurface(): Color = MaterialTheme.colorScheme.surface
