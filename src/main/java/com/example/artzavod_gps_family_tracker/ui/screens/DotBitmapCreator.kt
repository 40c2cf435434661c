/*
 * Builds the place-marker dot bitmap at a fixed 48 dp size with the given outer border color by
 * delegating to createPlaceDotBitmap.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.unit.dp

private fun createDotBitmap(context: Context, pinOuterBorderColor: Int): Bitmap =
    createPlaceDotBitmap(context, 48.dp, pinOuterBorderColor)
