/*
 * Buttons and the dialog here never hold state of their own; each writes to MutableState handed in
 * by the caller, and the caller's observers react to the change. The crosshair sets the zoom and
 * bumps a counter, the selection buttons clear the selected item, and the date picker is hidden by
 * setting its flag to false.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.yandex.mapkit.geometry.Point

// Composable pieces of the map screen: the crosshair button, the follow icon, the selection
// and close buttons, and the date picker dialog.
/** Иконка режима следования из ресурсов; подпись зависит от того, включено ли следование. */
@Composable
private fun FollowWayIcon(following: Boolean, tint: Color) {
    // The size is fixed at 22dp and the tint comes from the caller, so the icon does not inherit
    // the button's content colour.
    Icon(
        painter = painterResource(R.drawable.ic_follow_way),
        contentDescription =
            if (following) stringResource(R.string.map_unfollow) else stringResource(R.string.map_follow),
        modifier = Modifier.size(22.dp),
        tint = tint,
    )
}

/** Кнопка «центрировать на мне» с нарисованным прицелом. Тап при известной позиции:
 *  зум до 17 и увеличение счётчика центрирования. */
@Composable
private fun MapCrosshairButton(
    userPoint: Point?,
    cameraZoom: MutableState<Float>,
    recenterToken: MutableState<Int>,
) {
    // The colour is read in composable scope because the Canvas draw lambda cannot read the theme.
    val tint = MaterialTheme.colorScheme.onSurface
    // With no user position the tap does nothing. Otherwise the counter is incremented, so its
    // value changes on every tap even when the zoom is already 17.
    IconButton(
        onClick = {
            userPoint ?: return@IconButton
            cameraZoom.value = 17f
            recenterToken.value = recenterToken.value + 1
        },
    ) {
        Canvas(modifier = Modifier.size(24.dp)) {
            val stroke = 2.dp.toPx()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The full stroke width is subtracted so the centred ring stays inside the canvas. At
            // density 1 the canvas is 24px and the stroke 2px, which gives a radius of 10 and a
            // tick of 4.
            val radius = size.minDimension / 2f - stroke
            val tick = radius * 0.4f
            // Внешнее кольцо и четыре засечки.
            drawCircle(color = tint, radius = radius, style = Stroke(width = stroke))
            // Each tick runs from the ring inward and stops at tick distance from the centre,
            // which leaves an empty gap in the middle.
            drawLine(color = tint, start = Offset(cx, cy - radius), end = Offset(cx, cy - tick), strokeWidth = stroke)
            drawLine(color = tint, start = Offset(cx, cy + radius), end = Offset(cx, cy + tick), strokeWidth = stroke)
            drawLine(color = tint, start = Offset(cx - radius, cy), end = Offset(cx - tick, cy), strokeWidth = stroke)
            drawLine(color = tint, start = Offset(cx + radius, cy), end = Offset(cx + tick, cy), strokeWidth = stroke)
        }
    }
}

/**
 * Thin wrapper so every button label goes through one place.
 */
@Composable
private fun MapLabel(text: String) {
    Text(text)
}

@Composable
private fun SelectionActionButton(
    following: Boolean,
    onFollowClick: () -> Unit,
    selectedItem: MutableState<Pair<String, Boolean>?>,
) {
    // Both branches clear the selection, but only the following branch calls onFollowClick. The
    // label names the action the tap offers.
    if (following) {
        TextButton(onClick = { selectedItem.value = null; onFollowClick() }) { MapLabel(stringResource(R.string.map_unfollow)) }
    } else {
        TextButton(onClick = { selectedItem.value = null }) { MapLabel(stringResource(R.string.map_follow)) }
    }
}

/**
 * Only clears the selection and starts no other action.
 */
@Composable
private fun CloseSelectionButton(selectedItem: MutableState<Pair<String, Boolean>?>) {
    TextButton(onClick = { selectedItem.value = null }) { MapLabel(stringResource(R.string.map_close)) }
}

// MARK: - Date picker helpers

private fun MutableState<Boolean>.dismissDatePicker() {
    // Hiding the dialog only sets this flag; the caller decides whether to show it.
    value = false
}

/**
 * The label reuses the map's close string.
 */
@Composable
private fun DatePickerDismissButton(showDatePicker: MutableState<Boolean>) {
    TextButton(onClick = { showDatePicker.dismissDatePicker() }) { MapLabel(stringResource(R.string.map_close)) }
}

/**
 * The picker reads and writes the caller's state, so the chosen date stays available after the
 * body leaves the composition.
 */
@Composable
private fun ColumnScope.DatePickerBody(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}
