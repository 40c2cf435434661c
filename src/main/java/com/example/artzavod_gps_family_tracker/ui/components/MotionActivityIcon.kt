/*
 * Turns a motion activity type string into a localized label and an icon. motionActivityLabel
 * returns null for unrecognized or null types. MotionActivityIcon picks an icon for the same
 * strings and reuses the label as its content description. "on_foot" and "walking" share a label
 * and an icon. "still" has a label but no icon, so no icon is drawn for it.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R

fun motionActivityLabel(context: Context, type: String?): String? = when (type) {
    "in_vehicle" -> context.getString(R.string.motion_in_vehicle)
    "on_foot", "walking" -> context.getString(R.string.motion_walking)
    "running" -> context.getString(R.string.motion_running)
    "on_bicycle" -> context.getString(R.string.motion_cycling)
    "still" -> context.getString(R.string.motion_still)
    else -> null
}

@Composable
fun MotionActivityIcon(
    type: String?,
    modifier: Modifier = Modifier
) {
    // "still", unknown types and null all take the null branch and return early, so nothing is
    // composed and the modifier is never applied.
    val icon = when (type) {
        "in_vehicle" -> Icons.Default.DirectionsCar
        "on_foot", "walking" -> Icons.AutoMirrored.Filled.DirectionsWalk
        "running" -> Icons.AutoMirrored.Filled.DirectionsRun
        "on_bicycle" -> Icons.AutoMirrored.Filled.DirectionsBike
        else -> null
    } ?: return

    // Every type that has an icon also has a label, so the content description is never null at
    // this point.
    val contentDesc = motionActivityLabel(LocalContext.current, type)

    Icon(
        imageVector = icon,
        contentDescription = contentDesc,
        modifier = modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
