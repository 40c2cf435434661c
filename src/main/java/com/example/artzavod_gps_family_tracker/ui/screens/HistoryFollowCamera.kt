/*
 * Chooses the camera center while following a member: the member's live last position outside
 * history mode, otherwise the newest displayed history point. The armed flag and the last followed
 * point id persist between calls. The camera therefore moves only when the newest history point
 * changes.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.yandex.mapkit.geometry.Point

internal suspend fun historyFollowCamera(
    isFollowEnabled: Boolean,
    safeTripIndex: Int?,
    displayedHistoryPoints: List<MemberTrackPoint>,
    members: List<GroupMember>,
    followedMemberIdState: MutableState<Long?>,
    historyFollowArmedState: MutableState<Boolean>,
    isHistoryModeState: MutableState<Boolean>,
    historyCameraCenteredState: MutableState<Boolean>,
    lastHistoryFollowPointIdState: MutableState<Long?>,
    cameraCenterState: MutableState<Point>
) {
    // Turning following off or clearing the member disarms, so the next history pass goes through
    // the arming step again.
    if (!isFollowEnabled || followedMemberIdState.value == null) {
        historyFollowArmedState.value = false
        return
    }

    // Live mode clears the remembered point id and centers on the member's last coordinates,
    // skipped if either coordinate is null.
    if (!isHistoryModeState.value) {
        historyFollowArmedState.value = false
        lastHistoryFollowPointIdState.value = null

        val followMember = members.firstOrNull { it.id == followedMemberIdState.value }
        val lat = followMember?.lastLatitude
        val lon = followMember?.lastLongitude
        if (lat != null && lon != null) {
            cameraCenterState.value = Point(lat, lon)
        }
        return
    }

    // With a trip index set, following is disarmed and the camera is not moved.
    if (safeTripIndex != null) {
        historyFollowArmedState.value = false
        return
    }

    if (!historyCameraCenteredState.value) {
        historyFollowArmedState.value = false
        return
    }

    val point = displayedHistoryPoints.lastOrNull() ?: return

    // First pass arms following; the camera only moves if a point was followed before.
    if (!historyFollowArmedState.value) {
        val hasPreviousPoint = lastHistoryFollowPointIdState.value != null
        lastHistoryFollowPointIdState.value = point.id
        historyFollowArmedState.value = true
        if (hasPreviousPoint) {
            cameraCenterState.value = Point(point.latitude, point.longitude)
        }
        return
    }

    // Same newest point as the previous call, so the camera stays where it is.
    if (lastHistoryFollowPointIdState.value == point.id) return

    lastHistoryFollowPointIdState.value = point.id
    cameraCenterState.value = Point(point.latitude, point.longitude)
}
