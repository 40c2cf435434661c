/*
 * Draws the bitmaps and text used for member pins and track-history overlays on a Yandex MapKit
 * map. Each create function sizes a fresh ARGB_8888 bitmap in dp times the display density, paints
 * shapes onto it with anti-aliased Paints, and returns it for ImageProvider.fromBitmap.
 * placeHistoryMarker keeps one placemark per role: the caller passes back the placemark it
 * returned last time, so the placemark is built once and afterwards only moved, shown or hidden.
 * The composable helpers turn timestamps and distances into localized strings through string
 * resources.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.runtime.image.ImageProvider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds a round avatar with a pointer hanging below it. For example, sizeDp 40 at density 2 with
 * outerBorderScale 1 gives sizePx 80, an 80×104 bitmap, a ring 2.4 px wide, innerRadius 37.6, and
 * a pointer tip at y = 40 + 37.6 + 22.4 = 100, which fits inside the 104 px height.
 */
private fun createAvatarPinBitmap(
    context: Context,
    avatar: Bitmap?,
    name: String,
    sizeDp: Float,
    outerBorderColor: Int,
    outerBorderScale: Float,
    grayscale: Boolean,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = sizeDp * density
    val diameter = sizePx.toInt().coerceAtLeast(1)
    // The extra 0.3 of height past the circle leaves room for the pointer tip and its rounded
    // stroke.
    val pointerHeight = (sizePx * 1.3f).toInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(diameter, pointerHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val cx = diameter / 2f
    val cy = sizePx / 2f
    val radius = sizePx / 2f
    // Floors of 1 px and 2 px keep the ring and the white border visible on very small pins.
    val baseOuterRingWidth = (sizePx * 0.03f * outerBorderScale).coerceAtLeast(1f)
    val borderWidth = (sizePx * 0.05f).coerceAtLeast(2f)
    val pointerDrop = sizePx * 0.28f

    val outerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = outerBorderColor }
    val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    // The full disc in the border colour is covered by a smaller white disc, which leaves a ring
    // baseOuterRingWidth wide.
    canvas.drawCircle(cx, cy, radius, outerRingPaint)
    canvas.drawCircle(cx, cy, radius - baseOuterRingWidth, whitePaint)

    // Canvas y grows downward, so 135° and 45° fall on the lower-left and lower-right of the
    // circle, and the triangle hangs below it.
    val leftAngle = Math.toRadians(135.0)
    val rightAngle = Math.toRadians(45.0)
    val innerRadius = radius - baseOuterRingWidth
    val leftAnchor = PointF((cx + innerRadius * kotlin.math.cos(leftAngle)).toFloat(), (cy + innerRadius * kotlin.math.sin(leftAngle)).toFloat())
    val rightAnchor = PointF((cx + innerRadius * kotlin.math.cos(rightAngle)).toFloat(), (cy + innerRadius * kotlin.math.sin(rightAngle)).toFloat())
    val pointerBottom = PointF(cx, cy + innerRadius + pointerDrop)

    val pointer = Path().apply {
        moveTo(leftAnchor.x, leftAnchor.y)
        lineTo(pointerBottom.x, pointerBottom.y)
        lineTo(rightAnchor.x, rightAnchor.y)
        close()
    }
    // The pointer is filled with the same white as the inner disc, so the two merge into one shape
    // with no seam.
    canvas.drawPath(pointer, whitePaint)

    val pointerOuterRingWidth = baseOuterRingWidth
    // These outer anchors sit half a stroke width beyond innerRadius, so the stroke's inner edge
    // meets the white fill.
    val pointerOuterLeft = PointF(
        (cx + (innerRadius + pointerOuterRingWidth / 2f) * kotlin.math.cos(leftAngle)).toFloat(),
        (cy + (innerRadius + pointerOuterRingWidth / 2f) * kotlin.math.sin(leftAngle)).toFloat(),
    )
    val pointerOuterRight = PointF(
        (cx + (innerRadius + pointerOuterRingWidth / 2f) * kotlin.math.cos(rightAngle)).toFloat(),
        (cy + (innerRadius + pointerOuterRingWidth / 2f) * kotlin.math.sin(rightAngle)).toFloat(),
    )
    val pointerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = outerBorderColor
        style = Paint.Style.STROKE
        strokeWidth = pointerOuterRingWidth
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    // The path is left open, so no border line is drawn across the top of the triangle where it
    // overlaps the circle.
    val outerPointer = Path().apply {
        moveTo(pointerOuterLeft.x, pointerOuterLeft.y)
        lineTo(pointerBottom.x, pointerBottom.y)
        lineTo(pointerOuterRight.x, pointerOuterRight.y)
    }
    canvas.drawPath(outerPointer, pointerBorderPaint)

    // Insetting by borderWidth leaves a white band between the coloured ring and the photo or
    // letter.
    val innerContentRadius = innerRadius - borderWidth
    val contentBitmap = if (avatar != null) {
        var bitmap = avatar
        // Grayscale draws into a new bitmap through a zero-saturation filter, so the avatar passed
        // in is not drawn on.
        if (grayscale) {
            bitmap = Bitmap.createBitmap(avatar.width, avatar.height, Bitmap.Config.ARGB_8888)
            val gray = Canvas(bitmap)
            val grayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(
                    ColorMatrix().apply { setSaturation(0f) }
                )
            }
            gray.drawBitmap(avatar, 0f, 0f, grayPaint)
        }
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Taking the larger ratio makes the image cover the whole circle, cropping the long side.
        // For example, a 200×100 avatar with innerContentRadius 30 scales by max(0.3, 0.6) = 0.6
        // to 120×60, and the sides are cut off.
        val scale = maxOf((innerContentRadius * 2f) / bitmap.width, (innerContentRadius * 2f) / bitmap.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // The scale is applied first and the translation after it, so the scaled image's
            // centre lands on (cx, cy).
            postTranslate(cx - bitmap.width * scale / 2f, cy - bitmap.height * scale / 2f)
        }
        shader.setLocalMatrix(matrix)
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
    } else {
        val fallback = if (grayscale) Color.GRAY else Color.DKGRAY
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fallback }
    }
    // Despite its name, contentBitmap is a Paint, either a bitmap shader or a flat colour.
    canvas.drawCircle(cx, cy, innerContentRadius, contentBitmap)

    if (avatar == null) {
        // A blank or whitespace-only name shows "?".
        val letter = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = innerContentRadius
        }
        // Moving the baseline by half of ascent plus descent centres the glyph vertically on cy.
        val y = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, cx, y, textPaint)
    }
    return output
}

/**
 * Draws a small black dot with a white outline, 5.25 dp across and never under 3 px. The fill
 * radius is inset by the stroke width so the centred stroke stays inside the bitmap.
 */
private fun createHistoryPointBitmap(context: Context): Bitmap {
    val density = context.resources.displayMetrics.density
    val size = (5.25f * density).toInt().coerceAtLeast(3)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val fillRadius = (size / 2f) - (0.75f * density)
    val black = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }
    canvas.drawCircle(cx, cy, fillRadius, black)
    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.75f * density
        color = Color.WHITE
    }
    canvas.drawCircle(cx, cy, fillRadius, white)
    return output
}

/**
 * Formats the time as 24-hour HH:mm in the device's default time zone.
 */
private fun formatTrackClock(timeMs: Long): String =
    Instant.ofEpochMilli(timeMs).atZone(ZoneId.systemDefault()).toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Locale.US always gives a dot as the decimal separator and one decimal place, so 1234 m becomes
 * "1.2" before it goes into the resource.
 */
@Composable
private fun formatTrackKm(meters: Double): String =
    stringResource(R.string.distance_km, String.format(Locale.US, "%.1f", meters / 1000.0))

@Composable
private fun relativeAge(lastSeenMs: Long?): String {
    if (lastSeenMs == null) return "-"
    // Clamping at zero makes a lastSeen in the future count as under a minute.
    val deltaMs = (System.currentTimeMillis() - lastSeenMs).coerceAtLeast(0L)
    val minute = 60_000L
    val hour = 60L * minute
    val day = 24L * hour
    // Each branch floors by integer division, so 90 minutes shows as 1 hour and 47 hours as 1 day.
    return when {
        deltaMs < minute -> stringResource(R.string.relative_under_minute)
        deltaMs < hour -> stringResource(R.string.relative_minutes, deltaMs / minute)
        deltaMs < day -> stringResource(R.string.relative_hours, deltaMs / hour)
        else -> stringResource(R.string.relative_days, deltaMs / day)
    }
}

/**
 * Общая логика для маркеров в истории:
 * создаём при первом использовании, далее только обновляем геометрию и видимость.
 */
private fun placeHistoryMarker(
    mapObjects: MapObjectCollection,
    current: com.yandex.mapkit.map.PlacemarkMapObject?,
    visible: Boolean,
    at: MemberTrackPoint?,
    bitmap: Bitmap,
    anchor: PointF,
    zIndex: Float,
): com.yandex.mapkit.map.PlacemarkMapObject? {
    // Icon, anchor and zIndex are applied only when the placemark is first created, so a different
    // bitmap passed later does not change an existing placemark.
    if (visible && at != null) {
        val point = Point(at.latitude, at.longitude)
        val placemark = current ?: mapObjects.addPlacemark(point).apply {
            setIcon(ImageProvider.fromBitmap(bitmap))
            setIconStyle(IconStyle().setAnchor(anchor))
            setZIndex(zIndex)
        }
        placemark.geometry = point
        placemark.isVisible = true
        return placemark
    }
    // The placemark is hidden, not removed, and returned so the caller can reuse it; when there is
    // none, null is returned.
    current?.isVisible = false
    return current
}

/**
 * Draws a pole 2 dp from the left edge with a triangular pennant running from the pole top to the
 * right edge at 4 dp and back to the pole at 7 dp.
 */
private fun createHistoryFlagBitmap(context: Context): Bitmap {
    val density = context.resources.displayMetrics.density
    val width = (14f * density).toInt().coerceAtLeast(8)
    val height = (18f * density).toInt().coerceAtLeast(10)
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val poleX = 2f * density
    val poleTop = density
    val poleBottom = height - density
    val paintPole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3A556A")
        strokeWidth = 1f * density
    }
    canvas.drawLine(poleX, poleTop, poleX, poleBottom, paintPole)

    val flag = Path().apply {
        moveTo(poleX, poleTop)
        lineTo(width - density, 4f * density)
        lineTo(poleX, 7f * density)
        close()
    }
    val paintFlag = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3A556A") }
    canvas.drawPath(flag, paintFlag)
    return output
}

/**
 * Draws a filled circle with a bold white "P" centred on it, using the same ascent-descent
 * centring as the avatar letter.
 */
private fun createHistoryStopBitmap(context: Context): Bitmap {
    val density = context.resources.displayMetrics.density
    val size = (18f * density).toInt().coerceAtLeast(12)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val radius = size / 2f - density

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3A556A") }
    canvas.drawCircle(cx, cy, radius, fill)

    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = radius * 1.15f
        typeface = Typeface.DEFAULT_BOLD
    }
    val textY = cy - (text.descent() + text.ascent()) / 2f
    canvas.drawText("P", cx, textY, text)
    return output
}

/**
 * Draws a white disc with a 1 dp outline, inset 0.4 dp so the stroke is not clipped at the bitmap
 * edge.
 */
private fun createHistoryEndpointBitmap(context: Context): Bitmap {
    val density = context.resources.displayMetrics.density
    val size = (10f * density).toInt().coerceAtLeast(6)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val radius = size / 2f - (0.4f * density)

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    canvas.drawCircle(cx, cy, radius, fill)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3A556A")
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
    }
    canvas.drawCircle(cx, cy, radius, stroke)
    return output
}

/**
 * Draws an upward arrowhead with its tip at the top centre and a notch at 70% of the height,
 * filled black and then outlined in white along the same path.
 */
private fun createHistoryArrowBitmap(context: Context): Bitmap {
    val density = context.resources.displayMetrics.density
    val size = (7f * density).toInt().coerceAtLeast(4)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val arrow = Path().apply {
        moveTo(size / 2f, 1f * density)
        lineTo(size - 1f * density, size - 1f * density)
        lineTo(size / 2f, size * 0.7f)
        lineTo(1f * density, size - 1f * density)
        close()
    }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
    canvas.drawPath(arrow, fill)
    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 0.75f * density
    }
    canvas.drawPath(arrow, white)
    return output
}

/**
 * Uses the settings back label as the icon's accessibility description.
 */
@Composable
private fun CardBackArrow() {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.ArrowBack,
        contentDescription = stringResource(R.string.settings_back),
    )
}

/**
 * Sizes a white rounded label to the measured text plus 4 dp of padding on each side and 2 dp
 * above and below.
 */
private fun createHistoryPopupBitmap(context: Context, text: String): Bitmap {
    val density = context.resources.displayMetrics.density
    val horizontalPadding = 4f * density
    val verticalPadding = 2f * density
    val paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 10f * density
    }
    val textWidth = paintText.measureText(text)
    val textHeight = paintText.descent() - paintText.ascent()
    val width = (textWidth + horizontalPadding * 2f).toInt().coerceAtLeast(1)
    val height = (textHeight + verticalPadding * 2f).toInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 6f * density, 6f * density, paintBg)
    // ascent is negative, so this baseline puts the top of the text exactly verticalPadding below
    // the top edge.
    val textY = verticalPadding - paintText.ascent()
    canvas.drawText(text, horizontalPadding, textY, paintText)
    return output
}
