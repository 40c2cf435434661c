/*
 * Supplies small stateless helpers for the map screen: state changes pass through shared read and
 * write helpers (writeZoom, setCenter, setSelectedId, writeKeepScreenOn) rather than touching
 * MutableState directly, and the toolbar buttons read the same state to pick their icon, label and
 * enabled flag. Zoom buttons clamp each step against caller-supplied bounds, while the follow
 * button keeps an in-memory map and AuthPreferences in step for the selected member.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.yandex.mapkit.geometry.Point
import kotlinx.coroutines.CoroutineScope

/*
 * This file holds part of the MapScreen top-level functions: the bottom-sheet
 * offset helper, the centre and zoom state updaters, the member-follow selection
 * and the toolbar icon buttons (zoom, keep-screen-on, follow).
 */
private fun BoxWithConstraintsScope.bottomSheetOffsetOrDefault(
    scaffoldState: BottomSheetScaffoldState,
    defaultOffsetPx: Float,
    density: Density,
    peekHeight: Dp,
): Float =
    runCatching { scaffoldState.bottomSheetState.requireOffset() }
        .getOrElse {
            // requireOffset throws until the sheet has a measured offset, so runCatching turns
            // that case into the fallback. The fallback is the default offset minus the peek
            // height in pixels; for example, 2000 px minus 56 dp at density 2.75 (154 px) gives
            // 1846 px.
            with(density) {
                defaultOffsetPx - peekHeight.toPx()
            }
        }

private fun selectedIdChanged(selectedMemberIdState: MutableState<Int?>, id: Int?) {
    setSelectedId(selectedMemberIdState, id)
}

private fun centerAndZoomChanged(
    centerState: MutableState<Point?>,
    zoomState: MutableState<Float>,
    center: Point,
    zoom: Float,
) {
    // The centre is written before the zoom, so both values come from the same camera event.
    setCenter(centerState, center)
    writeZoom(zoomState, zoom)
}

private fun memberFollowSelected(
    members: List<Member>,
    isAdmin: Boolean,
    myMode: String,
    savedViewCameraMode: String,
    mainScope: CoroutineScope,
    followEnabledByMemberId: MutableMap<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    store: String,
    useStoreAtLaunch: MutableState<Boolean>,
    openMembersSheetAtLaunch: MutableState<Boolean>,
    markersReady: MutableState<Boolean>,
    autoFollowInProgress: MutableState<Boolean>,
    autoFollowChecked: MutableState<Boolean>,
    pendingApply: MutableState<Boolean>,
    dbRefreshInProgress: MutableState<Boolean>,
    dbRefreshRequested: MutableState<Boolean>,
    memberSelected: Long?,
) {
    // Forwards every argument unchanged and in the same order, so a caller holding these states
    // only needs this one entry point.
    selectMemberToFollow(
        members,
        isAdmin,
        myMode,
        savedViewCameraMode,
        mainScope,
        followEnabledByMemberId,
        context,
        snackbarHostState,
        store,
        useStoreAtLaunch,
        openMembersSheetAtLaunch,
        markersReady,
        autoFollowInProgress,
        autoFollowChecked,
        pendingApply,
        dbRefreshInProgress,
        dbRefreshRequested,
        memberSelected,
    )
}

private fun zoomChanged(zoomState: MutableState<Float>, value: Float) {
    writeZoom(zoomState, value)
}

@Composable
private fun toolbarIconButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        content = content
    )
}

@Composable
private fun keepScreenOnButton(
    keepScreenOnState: MutableState<Boolean>,
    activeColor: Color,
) {
    // Flips the flag based on its current value at the moment of the click, not on a value
    // captured during composition.
    IconButton(
        onClick = { writeKeepScreenOn(keepScreenOnState, !readKeepScreenOn(keepScreenOnState)) }
    ) {
        // The label names what the next tap will do: while the screen is kept on, it offers to
        // allow sleep.
        Icon(
            Icons.Default.Lightbulb,
            contentDescription = if (readKeepScreenOn(keepScreenOnState)) stringResource(R.string.map_allow_sleep) else stringResource(R.string.map_keep_screen_on),
            tint = activeColor
        )
    }
}

@Composable
private fun zoomInButton(
    maxZoom: Float,
    zoomState: MutableState<Float>,
) {
    // Clamps to maxZoom, so a zoom of 20.5 with a maximum of 21 becomes 21, not 21.5. The button
    // is then disabled because the zoom is no longer below the maximum.
    IconButton(
        onClick = { writeZoom(zoomState, (readZoom(zoomState) + mapZoomStep).coerceAtMost(maxZoom)) },
        enabled = readZoom(zoomState) < maxZoom
    ) {
        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.map_zoom_in))
    }
}

@Composable
private fun zoomOutButton(
    minZoom: Float,
    zoomState: MutableState<Float>,
) {
    val lineColor = MaterialTheme.colorScheme.onSurface
    val zoomOutDescription = stringResource(R.string.map_zoom_out)
    // The minus sign is a Canvas drawing with no built-in description, so the accessibility label
    // is attached to the button through semantics.
    IconButton(
        onClick = { writeZoom(zoomState, (readZoom(zoomState) - mapZoomStep).coerceAtLeast(minZoom)) },
        enabled = readZoom(zoomState) > minZoom,
        modifier = Modifier.semantics { contentDescription = zoomOutDescription }
    ) {
        // Minus sign drawn as a single horizontal stroke
        Canvas(modifier = Modifier.size(24.dp)) {
            // The stroke width is also used as the inset at each end; in a 24 dp box with a 2.5 dp
            // stroke, the line runs from 2.5 dp to 21.5 dp along the vertical centre.
            val mainStrokePx = zoomSignStrokeWidth.toPx()
            val centerY = size.height / 2f
            drawLine(
                color = lineColor,
                start = Offset(mainStrokePx, centerY),
                end = Offset(size.width - mainStrokePx, centerY),
                strokeWidth = mainStrokePx
            )
        }
    }
}

@Composable
private fun memberFollowButton(
    context: Context,
    followEnabledByMemberId: MutableMap<Long, Boolean>,
    selectedMemberIdState: MutableState<Long?>,
    selectedMemberIdsCount: Boolean,
    activeColor: Color,
) {
    // Does nothing when no member is selected. Otherwise the in-memory map wins over the stored
    // preference, and the preference is read only when the map has no entry for that member. The
    // toggled value is written to both so they stay in agreement.
    IconButton(
        onClick = {
            val selectedMemberId = readSelectedMember(selectedMemberIdState) ?: return@IconButton
            val currentValue = followEnabledByMemberId[selectedMemberId] ?: AuthPreferences.isMemberFollowEnabled(context, selectedMemberId)
            val newValue = !currentValue
            followEnabledByMemberId[selectedMemberId] = newValue
            AuthPreferences.setMemberFollowEnabled(context, selectedMemberId, newValue)
        },
        content = {
            when {
                // The icon comes from the selectedMemberIdsCount flag passed in by the caller, not
                // from the map entry the click toggles. The shown icon follows a new click only
                // after the caller supplies an updated flag.
                selectedMemberIdsCount -> {
                    Icon(
                        Icons.Default.Visibility,
                        contentDescription = stringResource(R.string.map_follow_disable),
                        tint = activeColor
                    )
                }

                else -> {
                    Icon(
                        Icons.Default.VisibilityOff,
                        contentDescription = stringResource(R.string.map_follow_enable),
                        tint = activeColor
                    )
                }
            }
        }
    )
}

/**
 * One zoom level per tap, applied in both directions before clamping.
 */
private val mapZoomStep = 1f

/**
 * Serves as both the line thickness and the end inset of the minus sign.
 */
private val zoomSignStrokeWidth = 2.5.dp
