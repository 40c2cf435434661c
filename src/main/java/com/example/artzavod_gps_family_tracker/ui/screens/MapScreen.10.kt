/*
 * Draws the main map screen: a Yandex map, or a loading or not-configured panel in its place, with
 * overlay buttons for adding points, highlighting, zoom, following a selected member and
 * recentering. A single composable takes dozens of values and MutableState holders from its caller
 * and both reads and writes them, so camera, zoom, selection and track-mode state are shared with
 * the rest of the screen. Three LaunchedEffect blocks keep places, the route and trips in step
 * with their keys, and a fourth moves the camera to a newly selected member. The map reports
 * camera moves and marker taps back through lambdas that update those shared states. The recenter
 * button tracks the bottom sheet's offset so it stays visible above it.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Bell
import com.composables.icons.lucide.LocateFixed
import com.composables.icons.lucide.LocateOff
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Milestone
import com.composables.icons.lucide.Minus
import com.composables.icons.lucide.Pin
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.Star
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.yandex.mapkit.geometry.Point
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

// Content of the main map screen inside BoxWithConstraints: the map or its loading /
// not-configured placeholder, the side controls and the recenter button kept above the bottom sheet.
@Composable
private fun BoxWithConstraintsScope.mapContent(
    scaffoldState: BottomSheetScaffoldState,
    mapBottomSheetPeekHeight: Dp,
    paddingValues: PaddingValues,
    hasSupabaseConfig: Boolean,
    mapReady: Boolean,
    currentGroup: GroupInfo?,
    locallyHiddenGroupIds: String?,
    members: List<GroupMember>,
    currentUserId: Long?,
    focusedMemberId: Long?,
    myLocation: Point?,
    isRouteFitted: MutableState<Boolean>,
    cameraPosition: MutableState<Point?>,
    zoom: MutableState<Float>,
    cameraPaddingPx: Int,
    selectedMemberLocation: Point?,
    isFollowingSelectedMember: Boolean,
    accentColorValue: Int?,
    myRoutePoints: List<MemberTrackPoint>,
    myLocationForFeed: Point?,
    places: MutableState<List<Place>>,
    isTrackMode: MutableState<Boolean>,
    lowZoomRadiusStartPx: MutableState<Float>,
    lowZoomRadiusEndPx: MutableState<Float>,
    routeLonLat: MutableState<List<Point>>,
    routeRevision: MutableState<Int>,
    selectedMemberId: MutableState<Long?>,
    isTripsVisible: MutableState<Boolean>,
    isTrackCentered: MutableState<Boolean>,
    isTripsCentered: MutableState<Boolean>,
    myUserProfile: UserProfile?,
    resolvedTrackSelectedDate: TrackDay,
    selectedFinishedMember: GroupMember?,
    isCurrentUserParent: Boolean,
    currentUserName: String?,
    currentUserStatus: String?,
    callHistoryScope: CoroutineScope,
    currentGroupName: String?,
    context: Context,
    locationDenied: Boolean,
    recenterRequest: MutableState<Int>,
    showTripMarkers: MutableState<Boolean>,
    selectedTrackIndex: MutableState<Int?>,
    trackSelectedDate: MutableState<LocalDate?>,
    remoteMembers: Map<Long, GroupMember>,
    snackbarHostState: SnackbarHostState,
    memberSheetVisible: MutableState<Boolean>,
    onCenterMap: () -> Unit,
    onAddPoint: () -> Unit,
    isHighlighted: MutableState<Boolean>
) {
    // Density converts the sheet offset from pixels back to dp for the recenter button's padding
    // below.
    val density = LocalDensity.current
    // Uses the BoxWithConstraints maximum height in pixels as the screen height; the sheet offset
    // is measured against this same value.
    val screenHeightPx = constraints.maxHeight.toFloat()
    // remember keys rebuild the derived state when the scaffold state, the peek height or the
    // screen height change. derivedStateOf then recomputes only when snapshot state read inside
    // computeSheetOffset changes, and readers recompose only when the result differs.
    val peekOffsetPx by
        remember(scaffoldState, mapBottomSheetPeekHeight, screenHeightPx) {
            derivedStateOf {
                computeSheetOffset(
                    boxScope = this@mapContent,
                    scaffoldState = scaffoldState,
                    screenHeightPx = screenHeightPx,
                    density = density,
                    sheetPeekHeight = mapBottomSheetPeekHeight
                )
            }
        }
    // Keeps the recenter button just above the visible part of the bottom sheet
    val mapBottomPadding = with(density) {
        // Visible sheet height is the screen height minus the sheet's top offset, floored at 0.
        // For example, with a height of 2000 px, an offset of 1700 px and a density of 2.5, this
        // gives 300 px = 120 dp, plus 16 dp = 136 dp. An offset past the screen bottom clamps to
        // 0, leaving only the 16 dp gap.
        max(screenHeightPx - peekOffsetPx, 0f).toDp()
    } + 16.dp

    // Everything in this Box is inset by the scaffold's paddingValues. The recenter button further
    // down sits outside it and is aligned against the unpadded outer box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Reloads places into the shared places state whenever the current group id or the
        // hidden-group string changes. A running load is cancelled when either key changes.
        LaunchedEffect(currentGroup?.id, locallyHiddenGroupIds) {
            loadPlaces(currentGroup, locallyHiddenGroupIds, places)
        }

        // Restarts the route refresh on any change to members, the current user, the focused
        // member, track mode, own location, map readiness or peek height. cameraPaddingPx is
        // passed in but is not a key, so a change to it alone does not rerun the refresh.
        LaunchedEffect(
            members,
            currentUserId,
            focusedMemberId,
            isTrackMode.value,
            myLocation,
            mapReady,
            mapBottomSheetPeekHeight
        ) {
            refreshRoute(
                mapReady,
                currentUserId,
                focusedMemberId,
                myLocation,
                cameraPaddingPx,
                mapBottomSheetPeekHeight,
                isTrackMode,
                isRouteFitted,
                members,
                cameraPosition,
                zoom,
                lowZoomRadiusStartPx,
                lowZoomRadiusEndPx,
                routeLonLat,
                routeRevision
            )
        }

        // Keyed only on the selected member id: the camera is sent to that member once per
        // selection change. Later changes to selectedMemberLocation do not restart this effect
        // while the same member stays selected.
        LaunchedEffect(selectedMemberId.value) {
            followPoint(
                selectedMemberLocation,
                selectedMemberId,
                cameraPosition
            )
        }

        // Keys on the id of the newest route point rather than the whole list, so updateTrips
        // reruns when a new point arrives, not whenever a new list instance with the same tail is
        // passed.
        LaunchedEffect(
            isFollowingSelectedMember,
            members,
            selectedMemberId.value,
            isTrackMode.value,
            isTripsVisible.value,
            accentColorValue,
            myRoutePoints.lastOrNull()?.id
        ) {
            // Receives the trip and track centering flags together with cameraPosition, so it can
            // move the camera and mark the track or trips as centered in one pass.
            updateTrips(
                isFollowingSelectedMember,
                accentColorValue,
                myRoutePoints,
                members,
                selectedMemberId,
                isTrackCentered,
                isTrackMode,
                isTripsVisible,
                isTripsCentered,
                cameraPosition
            )
        }

        // In track mode, the live own location and the member markers are withheld from the map,
        // leaving only the track and trip data.
        val feedLocation = if (isTrackMode.value) null else myLocationForFeed
        val mapMembers = if (isTrackMode.value) emptyList() else members

        // The map is composed only when the config is present and the map is ready. The two
        // branches below cover "configured but not ready" and "not configured".
        if (hasSupabaseConfig && mapReady) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Arguments are positional, so their order must match YandexMapView's parameter
                // list exactly. Swapping two values of the same type, such as the zoom floats or
                // the radius floats, would still compile.
                YandexMapView(
                    Modifier.fillMaxSize(),
                    cameraPosition.value,
                    feedLocation,
                    myUserProfile?.name ?: "Me",
                    myUserProfile?.avatarUrl,
                    locallyHiddenGroupIds,
                    mapMembers,
                    myUserProfile?.id,
                    zoom.value,
                    selectedMemberId.value,
                    recenterRequest.value,
                    isFollowingSelectedMember,
                    isTrackMode.value,
                    myRoutePoints,
                    resolvedTrackSelectedDate.trips,
                    showTripMarkers.value,
                    accentColorValue,
                    { index: Int -> selectedTrackIndex.value = index },
                    trackSelectedDate.value == LocalDate.now(),
                    selectedFinishedMember?.id,
                    selectedFinishedMember?.name,
                    selectedFinishedMember?.avatarUrl,
                    selectedFinishedMember?.isOnline ?: true,
                    places.value,
                    routeRevision.value,
                    routeLonLat.value,
                    lowZoomRadiusStartPx.value,
                    lowZoomRadiusEndPx.value,
                    { point: Point, newZoom: Float ->
                        cameraPosition.value = point
                        // The camera callback writes the map's own position and zoom back into the
                        // shared state. Later recompositions then pass the map the values it
                        // already shows rather than stale ones.
                        zoom.value = newZoom
                    },
                    { memberId: Long ->
                        onMemberMarkerClick(
                            members,
                            isCurrentUserParent,
                            currentUserName,
                            currentUserStatus,
                            callHistoryScope,
                            remoteMembers,
                            context,
                            snackbarHostState,
                            currentGroupName,
                            selectedMemberId,
                            isTrackMode,
                            showTripMarkers,
                            selectedTrackIndex,
                            memberSheetVisible,
                            isTripsVisible,
                            isTripsCentered,
                            isTrackCentered,
                            memberId
                        )
                    },
                    { newZoom: Float -> zoom.value = newZoom }
                )

                // When location permission is denied, a non-clickable LocateOff badge is drawn in
                // the bottom-start corner of the map as a visual indicator only.
                if (locationDenied) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 16.dp, bottom = 24.dp)
                            .size(40.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 4.dp,
                        shadowElevation = 2.dp
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Lucide.LocateOff,
                                contentDescription = null
                            )
                        }
                    }
                }

            }
        } else if (hasSupabaseConfig && !mapReady) {
            // Configured but the map is not ready yet: a centered spinner with the loading text on
            // a surfaceVariant background.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.map_loading),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // No config: the same loading text, shown in a centered card with no progress
            // indicator.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 2.dp
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Text(
                            text = stringResource(R.string.map_loading),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        // Left-hand column of 42 dp buttons spaced 8 dp apart. It is shown in every branch,
        // including while the map is loading or unconfigured.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.size(42.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 4.dp,
                shadowElevation = 4.dp
            ) {
                // Adding a point is left entirely to the caller's onAddPoint.
                IconButton(onClick = onAddPoint) {
                    Icon(
                        imageVector = Lucide.Pin,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Amber when highlighted, grey otherwise. The star button below flips the shared
            // isHighlighted flag, so the tint follows it on the next recomposition.
            val highlightTint = if (isHighlighted.value) {
                Color(0xFFF59E0B)
            } else {
                Color(0xFF9E9E9E)
            }
            Surface(
                modifier = Modifier.size(42.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 4.dp,
                shadowElevation = 4.dp
            ) {
                IconButton(onClick = { isHighlighted.value = !isHighlighted.value }) {
                    Icon(
                        imageVector = Lucide.Star,
                        contentDescription = null,
                        tint = highlightTint
                    )
                }
            }

            // This red button takes its clicks through Surface.clickable rather than an
            // IconButton, and tapping it calls onCenterMap.
            Surface(
                modifier = Modifier
                    .size(42.dp)
                    .clickable(onClick = onCenterMap),
                shape = MaterialTheme.shapes.medium,
                color = Color(0xFFE53935),
                shadowElevation = 4.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Lucide.Bell,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }

        // Zoom and follow controls appear only over a live map, because they act on map zoom and
        // on member selection.
        if (hasSupabaseConfig && mapReady) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Surface(
                        modifier = Modifier.size(42.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 4.dp,
                        shadowElevation = 4.dp
                    ) {
                        // Zoom in by one step, capped at 22: for example, 21.5 becomes 22 rather
                        // than 22.5.
                        IconButton(
                            onClick = {
                                zoom.value = (zoom.value + 1f).coerceAtMost(22f)
                            }
                        ) {
                            Icon(
                                imageVector = Lucide.Plus,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }

                    Surface(
                        modifier = Modifier.size(42.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 4.dp,
                        shadowElevation = 4.dp
                    ) {
                        // Zoom out by one step, floored at 6: for example, 6.5 becomes 6 rather
                        // than 5.5.
                        IconButton(
                            onClick = {
                                zoom.value = (zoom.value - 1f).coerceAtLeast(6f)
                            }
                        ) {
                            Icon(
                                imageVector = Lucide.Minus,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }

                // The follow button exists only while a member is selected. Its tint shows whether
                // that member is being followed.
                if (selectedMemberId.value != null) {
                    val followTint = if (isFollowingSelectedMember) {
                        Color(0xFFF59E0B)
                    } else {
                        Color(0xFF9E9E9E)
                    }
                    // The negative offset of one button height plus the 8 dp column spacing places
                    // this button exactly one slot above the plus button, without moving the zoom
                    // column.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(y = -(42.dp + 8.dp))
                            .size(42.dp),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 4.dp,
                        shadowElevation = 4.dp
                    ) {
                        // Passes the current follow flag by value. The handler gets the state as
                        // of this composition, not a live reference.
                        IconButton(
                            onClick = {
                                onSelectedMemberRouteClick(
                                    context,
                                    remoteMembers,
                                    selectedMemberId,
                                    isFollowingSelectedMember
                                )
                            }
                        ) {
                            Icon(
                                imageVector = Lucide.Milestone,
                                contentDescription = null,
                                tint = followTint
                            )
                        }
                    }
                }
            }
        }

    }

    // The recenter button is hidden in track mode and whenever the map is not shown. It sits
    // outside the padded Box, so its bottom padding comes only from mapBottomPadding.
    if (hasSupabaseConfig && mapReady && !isTrackMode.value) {
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = mapBottomPadding)
                .size(42.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
            shadowElevation = 4.dp
        ) {
            // recenterRequest.value is also passed to YandexMapView, so any change onRecenterClick
            // makes to it reaches the map on the next recomposition, together with the zoom state.
            IconButton(
                onClick = { onRecenterClick(myLocationForFeed, zoom, recenterRequest) }
            ) {
                Icon(
                    imageVector = Lucide.LocateFixed,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}
