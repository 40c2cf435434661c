/*
 * Draws a day's trips as a horizontally scrollable row of colored bars and keeps the selected trip
 * centered. stripLayout turns the trip list, selection and viewport width into pixel starts,
 * widths, joint positions and a content width. HistoryTripStrip remembers that layout per trips,
 * selection and width, then draws from it and hit-tests taps against it. Two effects share the
 * scroll state: one scrolls to the selection whenever it changes, and the other reacts when a user
 * scroll ends. The suppressSnap counter marks programmatic scrolls so that the second effect
 * ignores their end.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/** Palette for trip segmentation. */
val trackTripColors: List<Color> = listOf(
    Color(0xFF1E88E5),
    Color(0xFFFB8C00),
    Color(0xFFE53935),
    Color(0xFF43A047),
    Color(0xFF8E24AA),
    Color(0xFF00897B),
    Color(0xFF6D4C41),
    Color(0xFF3949AB),
    Color(0xFFD81B60),
    Color(0xFF00ACC1),
)

/**
 * Colors wrap around the palette by index, so with ten colors trip 12 gets the same color as trip
 * 2; the strip's Canvas picks its bar colors the same way.
 */
fun trackTripArgb(index: Int): Int =
    trackTripColors[index % trackTripColors.size].toArgb()

/**
 * Strip of one history day: each [TrackTrip] is an equal-width colored segment;
 * a circle marks the joint where a trip starts after a break.
 *
 * A single tap selects a trip (and scrolls it to the center), tap again — deselect.
 * The strip fills all available width; when segments would be narrower than 4 dp
 * the row scrolls horizontally.
 */
@Composable
fun HistoryTripStrip(
    trips: List<TrackTrip>,
    selectedIndex: Int?,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no trips nothing is composed at all, so no scroll state or effects exist for an empty
    // day.
    if (trips.isEmpty()) return

    val scrollState = rememberScrollState()
    // Both are read through State inside the long-lived effect and tap handler below, so those
    // coroutines see the latest selection and callback without restarting.
    val selectedState = rememberUpdatedState(selectedIndex)
    val onSelectState = rememberUpdatedState(onSelect)

    /** While scrolling programmatically, the snap on scroll end is suppressed. */
    var suppressSnap by remember { mutableIntStateOf(0) }

    BoxWithViewport(modifier = modifier.fillMaxWidth().height(36.dp)) { viewportPx ->
        val density = LocalDensity.current
        // Recomputed only when trips, selection or width change; a new layout also restarts the
        // end-of-scroll effect and the tap handler, which are keyed on it.
        val layout = remember(trips, selectedIndex, viewportPx) {
            stripLayout(trips, selectedIndex, viewportPx, with(density) { 1.dp.toPx() })
        }

        // Selected trip goes to the center; without a selection the strip scrolls back to the start.
        LaunchedEffect(selectedIndex, layout.contentWidthPx, viewportPx) {
            // Clearing the selection jumps straight back to the start instead of animating.
            if (selectedIndex == null) {
                scrollState.scrollTo(0)
                return@LaunchedEffect
            }
            // Layout is asynchronous: wait up to 4 frames for maxValue to settle.
            repeat(4) {
                val maxValue = scrollState.maxValue
                val target = (layout.centerOf(selectedIndex) - viewportPx / 2f).roundToInt()
                // Scrolling is attempted once the scroll range is known, or when the content fits
                // the viewport within 1 px, so a zero range is the real one. Example: viewport
                // 1000 px, three trips, middle one selected gives content 2440, maxValue 1440 and
                // target 720. If neither condition holds after four frames, no scroll happens.
                if (maxValue > 0 || layout.contentWidthPx <= viewportPx + 1f) {
                    // Raised around the animation so the other effect does not treat the end of
                    // this programmatic scroll as a user scroll; the finally keeps the count
                    // balanced if the animation is cancelled.
                    suppressSnap++
                    try {
                        scrollState.animateScrollTo(target.coerceIn(0, scrollState.maxValue))
                    } finally {
                        suppressSnap--
                    }
                    return@LaunchedEffect
                }
                withFrameNanos { }
            }
        }

        // When a user scroll ends: select the trip under the center, or snap it back to the center.
        LaunchedEffect(scrollState, layout) {
            var wasScrolling = false
            // Only a change from scrolling to not scrolling counts, and wasScrolling starts false
            // on every restart, so the first emitted value never triggers anything.
            snapshotFlow { scrollState.isScrollInProgress }.collect { scrolling ->
                if (wasScrolling && !scrolling && suppressSnap == 0) {
                    val current = selectedState.value
                    // Without a selection, a free scroll is left where it stopped.
                    if (current != null) {
                        val center = scrollState.value + viewportPx / 2f
                        val nearest = layout.indexAt(center)
                        when {
                            // Landing on another trip selects it; the first effect then centers
                            // the new selection.
                            nearest != null && nearest != current -> onSelectState.value(nearest)
                            nearest != null -> {
                                val snapTarget = (layout.centerOf(nearest) - viewportPx / 2f).roundToInt()
                                // Offsets within 3 px of the centered position are left alone,
                                // which avoids tiny re-animations.
                                if (abs(snapTarget - scrollState.value) > 3) {
                                    suppressSnap++
                                    try {
                                        scrollState.animateScrollTo(snapTarget.coerceIn(0, scrollState.maxValue))
                                    } finally {
                                        suppressSnap--
                                    }
                                }
                            }
                        }
                    }
                }
                wasScrolling = scrolling
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .horizontalScroll(scrollState),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                modifier = Modifier
                    .width(with(density) { layout.contentWidthPx.toDp() })
                    .fillMaxHeight()
                    .pointerInput(layout) {
                        // The offset is in content coordinates because the Canvas sits inside the
                        // scrolling Box, so it matches the layout's starts without adding the
                        // scroll value.
                        detectTapGestures { offset ->
                            val tapped = layout.indexAt(offset.x) ?: return@detectTapGestures
                            val current = selectedState.value
                            // Tapping the already selected trip clears the selection; taps that
                            // hit no trip were dropped just above.
                            onSelectState.value(if (current == tapped) null else tapped)
                        }
                    },
            ) {
                // Bars are 8 dp tall and vertically centered, and the corner radius is half the
                // height so the ends are fully round.
                val barHeightPx = 8.dp.toPx()
                val cy = size.height / 2f

                trips.indices.forEach { i ->
                    val x0 = layout.starts[i]
                    val width = layout.widths[i]
                    drawRoundRect(
                        color = trackTripColors[i % trackTripColors.size],
                        topLeft = Offset(x0, cy - barHeightPx / 2f),
                        size = Size(width, barHeightPx),
                        cornerRadius = CornerRadius(barHeightPx / 2f, barHeightPx / 2f),
                    )
                }

                // Joints are drawn after the bars so they sit on top: a white disc with a thin
                // gray ring on the boundary between two trips.
                layout.jointXs.forEach { cx ->
                    drawCircle(color = Color.White, radius = 6.dp.toPx(), center = Offset(cx, cy))
                    drawCircle(
                        color = Color(0xFFB0B6BE),
                        radius = 6.dp.toPx(),
                        center = Offset(cx, cy),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }
    }
}

@Composable
private fun BoxWithViewport(modifier: Modifier, content: @Composable (Float) -> Unit) {
    BoxWithConstraints(modifier = modifier) {
        // The lambda receives the maximum width in pixels, which is the strip's own width under
        // fillMaxWidth.
        content(constraints.maxWidth.toFloat())
    }
}

private fun stripLayout(
    trips: List<TrackTrip>,
    selectedIndex: Int?,
    viewportPx: Float,
    dp: Float,
): StripLayout {
    // All sizes are pixels computed in Double from the one-dp size passed in.
    val gapPx = 8.0 * dp
    // An index outside the list is treated as no selection.
    val selected = selectedIndex?.takeIf { it in trips.indices }
    // Without a selection the trips share the viewport evenly, each at least 4 dp wide
    // (the row scrolls when they don't fit). With a trip selected it is centered,
    // with equal padding on both sides.
    val itemPx = if (selected == null) {
        ((viewportPx - gapPx * 2.0) / trips.size).coerceAtLeast(dp * 4.0)
    } else {
        viewportPx * 0.72 // selected — at the center, neighbors on the sides cut off; there is still something to tap.
    }
    // Example with viewport 1000 px and dp 2.5. Unselected, three trips get (1000 - 40) / 3 = 320
    // px each, starting at 20, 340 and 660. Selected, each trip is 720 px and the first starts at
    // 140, so the one scrolled to center has 140 px on either side.
    val linearOffset = if (selected == null) gapPx else (viewportPx - itemPx) / 2.0

    val starts = FloatArray(trips.size)
    val widths = FloatArray(trips.size)
    val jointXs = ArrayList<Float>(trips.size)
    var cursor = linearOffset
    trips.forEachIndexed { i, trip ->
        if (trip.breakBefore != null && i > 0) jointXs += cursor.toFloat()
        starts[i] = cursor.toFloat()
        widths[i] = itemPx.toFloat()
        cursor += itemPx
    }
    // With a selection the content is all segments plus the same padding at both ends, for example
    // 140 + 3 × 720 + 140 = 2440 px; without one it is the viewport width, or wider when the 4 dp
    // minimum makes the trips overflow it.
    val contentWidth = if (selected == null) maxOf(viewportPx.toDouble(), cursor + linearOffset) else cursor + linearOffset
    return StripLayout(
        contentWidthPx = contentWidth.toFloat(),
        starts = starts,
        widths = widths,
        jointXs = jointXs.toFloatArray(),
    )
}
