/*
 * Recenters the camera on the given point only while a member is followed; a null point leaves the
 * center unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.yandex.mapkit.geometry.Point

internal suspend fun followCameraCenter(
    followPoint: Point?,
    followedMemberIdState: MutableState<Long?>,
    cameraCenterState: MutableState<Point>
) {
    if (followedMemberIdState.value != null) {
        followPoint?.let { cameraCenterState.value = it }
    }
}
