/*
 * Builds the place-marker dot bitmap at a fixed 48 dp size with the given outer border color by
 * delegating to createPlaceDotBitmap.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private fun createDotBitmap(context: Context, pinOuterBorderColor: Int): Bitmap =
    createPlaceDotBitmap(context, 48.dp, pinOuterBorderColor)

/** A round place dot of the given size: a white disc inside a ring of the given color. */
private fun createPlaceDotBitmap(context: Context, size: Dp, outerBorderColor: Int): Bitmap {
    val density = context.resources.displayMetrics.density
    val px = (size.value * density).toInt().coerceAtLeast(2)
    val output = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val radius = px / 2f
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = outerBorderColor }
    canvas.drawCircle(radius, radius, radius, ring)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    canvas.drawCircle(radius, radius, radius * 0.6f, fill)
    return output
}
