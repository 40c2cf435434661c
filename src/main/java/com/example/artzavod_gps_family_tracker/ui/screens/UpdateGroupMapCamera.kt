/*
 * Fits the group map camera once per group, after the map is ready and outside history mode. It
 * hands the last positions of viewable members plus the device's GPS point to the fit states, or
 * sets a fixed default center and zoom when there are no points. groupMapViewportReadyState marks
 * the fit as done, so later calls return early.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.yandex.mapkit.geometry.Point

internal fun updateGroupMapCamera(
    mapContentReady: Boolean,
    selectedGroupId: Long?,
    membersLoadingId: Long?,
    gpsUserPoint: Point?,
    screenHeightDp: Int,
    sheetPeekHeight: Float,
    isHistoryModeState: MutableState<Boolean>,
    groupMapViewportReadyState: MutableState<Boolean>,
    members: List<GroupMember>,
    cameraCenterState: MutableState<Point>,
    mapZoomState: MutableState<Float>,
    cameraFitBottomCoverState: MutableState<Float>,
    cameraFitEdgePaddingState: MutableState<Float>,
    cameraFitPointsState: MutableState<List<Point>>,
    cameraFitKeyState: MutableState<Int>
) {
    if (!mapContentReady) return
    if (isHistoryModeState.value) return
    val gid = selectedGroupId ?: return
    if (groupMapViewportReadyState.value) return
    // The fit is skipped while this group's members are still loading, so it uses a complete list.
    if (membersLoadingId == gid) return

    val pointsFromMembers = members
        .filter { it.viewAllowed }
        .mapNotNull { m ->
            val lat = m.lastLatitude
            val lon = m.lastLongitude
            if (lat == null || lon == null) null else Point(lat, lon)
        }
    val userPoint = gpsUserPoint
    val allPoints = pointsFromMembers + listOfNotNull(userPoint)

    // Nothing to fit: fall back to a fixed default view
    if (allPoints.isEmpty()) {
        cameraCenterState.value = Point(55.751244, 37.618423)
        mapZoomState.value = 11f
        groupMapViewportReadyState.value = true
        return
    }

    val bottomSpaceDp = sheetPeekHeight
    val screenHDp = screenHeightDp.toFloat()
    // This is the share of the screen hidden by the bottom sheet, capped at 0.55. For example, a
    // 200 dp peek on an 800 dp screen gives 0.25, and a 500 dp peek gives 0.625, which is clamped
    // to 0.55.
    cameraFitBottomCoverState.value = if (screenHDp > 0f) {
        (bottomSpaceDp / screenHDp).coerceIn(0f, 0.55f)
    } else {
        0.25f
    }
    cameraFitEdgePaddingState.value = 0.08f
    cameraFitPointsState.value = allPoints
    // Incrementing the key changes its value even when the points repeat.
    cameraFitKeyState.value++
    groupMapViewportReadyState.value = true
}
