/*
 * Shows a group's members on a map screen and lets the user follow one of them, either live or
 * through a one-day history track. The sorted member list is derived from the selected group on
 * each recomposition. selectMemberToFollow and the back handler reset history state, and
 * loadHistoryFor switches into history mode and fetches a track on the IO dispatcher. A chain of
 * LaunchedEffects reacts to state keys to poll today's track, pick the points the camera should
 * fit, reverse-geocode the followed member through MapKit search and expand or collapse the bottom
 * sheet. The history-limit dialog and the date picker sit outside the scaffold, and the picker
 * feeds its chosen day back into loadHistoryFor.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.TrackingSnapshot
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import com.example.artzavod_gps_family_tracker.ui.util.distanceMeters
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.SearchFactory
import com.yandex.mapkit.search.SearchManagerType
import com.yandex.mapkit.search.SearchOptions
import com.yandex.mapkit.search.SearchType
import com.yandex.mapkit.search.Session
import com.yandex.runtime.Error
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(
    ExperimentalMaterial3Api::class
)
@Composable
fun MainMapScreen(
    modifier: Modifier = Modifier,
    currentLocation: TrackingSnapshot,
    profile: UserProfile?,
    groups: List<GroupInfo>,
    groupMembers: Map<Long, List<GroupMember>>,
    trackingGroupId: Long?,
    selectedGroupId: Long?,
    isGroupsLoading: Boolean,
    userName: String?,
    authToken: String,
    isTrackingEnabled: Boolean = true,
    onMenuClick: () -> Unit,
    onShowGroupPicker: () -> Unit,
    onShowGroupCode: () -> Unit,
    onJoinGroup: () -> Unit = onShowGroupPicker,
    onSearch: (String) -> Unit = {},
    focusMemberId: Long? = null,
    onFocusMemberConsumed: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onShowPremium: () -> Unit = {}
) {
    // This is null when selectedGroupId is null or matches no group, and then members, isOwner and
    // historyDays all fall back to empty, false or 0.
    val selectedGroup = groups.firstOrNull { it.id == selectedGroupId }
    val currentUserId = profile?.id
    // The current user comes first, then the most recently seen members.
    val members = selectedGroup?.let { group ->
        (groupMembers[group.id] ?: emptyList()).sortedWith(
            compareBy<GroupMember> { if (it.id == currentUserId) 0 else 1 }
                .thenByDescending { it.lastTimestampMillis ?: 0L }
        )
    } ?: emptyList()
    val isOwner = selectedGroup?.role == "owner"
    // A negative or missing historyDays is clamped to 0, so only today is allowed. For example, 7
    // gives an oldest date seven days before today, and loadHistoryFor refuses any earlier date.
    val historyDays = (selectedGroup?.historyDays ?: 0).coerceAtLeast(0)
    // This is recomputed only when historyDays changes.
    val oldestHistoryDate = remember(historyDays) { LocalDate.now().minusDays(historyDays.toLong()) }
    val scaffoldState = rememberBottomSheetScaffoldState()
    val snackbarHostState = remember { SnackbarHostState() }
    val lockedOwnerHint = stringResource(R.string.premium_locked_owner_hint)
    val lockedMemberHint = stringResource(R.string.premium_locked_member_hint)
    val lockedTitle = stringResource(R.string.menu_premium)
    val historyLimitOwnerBody = stringResource(R.string.history_limit_owner_hint)
    val historyLimitMemberBody = stringResource(R.string.history_limit_member_hint)
    // Holds the dialog message paired with whether an upgrade is offered (the caller's owner
    // flag); null hides the dialog.
    var historyLimitDialog by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()
    val isMapKitKeyBlank = "YOUR_MAPKIT_API_KEY".isBlank()
    val hasMapKitKey = !isMapKitKeyBlank
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Keyed by selectedGroupId, so switching groups resets the zoom to 17.
    var mapZoom by remember(selectedGroupId) { mutableStateOf(17f) }
    var mapMoveRequest by remember { mutableStateOf(0) }
    var keepScreenOn by remember { mutableStateOf(false) }
    val view = LocalView.current

    // The effect re-runs whenever keepScreenOn changes, and onDispose always clears the view flag,
    // so leaving the screen never keeps the display forced on.
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }

    // Incremented on every fit request so that a request with the same point list still counts as
    // new.
    var cameraFitKey by remember { mutableStateOf(0) }
    var cameraFitPoints by remember { mutableStateOf<List<Point>>(emptyList()) }
    // The bottom-cover and edge-padding fractions are overwritten by the history camera-fit effect
    // before each fit.
    var cameraFitBottomCover by remember { mutableStateOf(0.25f) }
    var cameraFitEdgePadding by remember { mutableStateOf(0.06f) }
    var followedMemberId by remember { mutableStateOf<Long?>(null) }
    // A per-member follow toggle; a member with no entry counts as enabled (see followEnabled).
    val followEnabledByMember = remember { mutableStateMapOf<Long, Boolean>() }
    val followedMember = followedMemberId?.let { id -> members.firstOrNull { it.id == id } }
    var isHistoryMode by remember { mutableStateOf(false) }
    var historyDate by remember { mutableStateOf(LocalDate.now()) }
    var historyPoints by remember { mutableStateOf<List<MemberTrackPoint>>(emptyList()) }
    // Filters run in a fixed order, from inaccurate fixes to outliers to spikes, and are
    // recomputed only when historyPoints is replaced.
    val filteredHistoryPoints = remember(historyPoints) {
        removeGpsSpikes(removeGpsOutliers(removeInaccurateFixes(historyPoints)))
    }
    var filterHistoryNoise by remember { mutableStateOf(true) }
    val displayedHistoryPoints = if (filterHistoryNoise) filteredHistoryPoints else historyPoints
    val trackDay = remember(displayedHistoryPoints) { splitTrackDay(displayedHistoryPoints) }
    var selectedTripIndex by remember { mutableStateOf<Int?>(null) }
    var isTripsMode by remember { mutableStateOf(false) }
    // Null unless trips mode is on and the index lies in range; with 3 trips, index 3 yields null.
    val safeTripIndex = selectedTripIndex?.takeIf { isTripsMode && it >= 0 && it < trackDay.trips.size }
    // The number of points dropped by the filters; for example, 120 fetched and 112 kept gives 8.
    val removedHistoryPointCount = historyPoints.size - filteredHistoryPoints.size
    var isHistoryLoading by remember { mutableStateOf(false) }
    var historyCameraCentered by remember { mutableStateOf(false) }
    var lastHistoryFollowPointId by remember { mutableStateOf<Long?>(null) }
    var historyFollowArmed by remember { mutableStateOf(false) }
    var routeOverlayPoints by remember { mutableStateOf<List<Point>>(emptyList()) }

    // A null id stops following, and an id not in members is ignored. A member without viewAllowed
    // only gets a snackbar with the owner or member hint. Otherwise the screen leaves history and
    // trips mode and clears the loaded track before following the member.
    fun selectMemberToFollow(memberId: Long?) {
        if (memberId == null) {
            followedMemberId = null
            return
        }
        val member = members.firstOrNull { it.id == memberId } ?: return
        if (!member.viewAllowed) {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = if (isOwner) lockedOwnerHint else lockedMemberHint,
                    actionLabel = lockedTitle
                )
            }
            return
        }
        isHistoryMode = false
        isTripsMode = false
        selectedTripIndex = null
        historyPoints = emptyList()
        historyCameraCentered = false
        lastHistoryFollowPointId = null
        historyFollowArmed = false
        // Set only when absent, so a toggle the user turned off earlier survives re-selecting the
        // member.
        if (followEnabledByMember[memberId] == null) {
            followEnabledByMember[memberId] = true
        }
        followedMemberId = memberId
    }

    // Needs a selected group and a non-blank token. A date before oldestHistoryDate opens the
    // limit dialog instead of fetching. With keepCamera false the centering flags are cleared so
    // the camera effects re-center on the new track. The fetch runs on IO and the result is
    // applied back in the composition scope.
    fun loadHistoryFor(memberId: Long, date: LocalDate, keepCamera: Boolean) {
        val group = selectedGroup ?: return
        if (authToken.isBlank()) return
        if (date.isBefore(oldestHistoryDate)) {
            historyLimitDialog = (if (isOwner) historyLimitOwnerBody else historyLimitMemberBody) to isOwner
            return
        }
        isHistoryMode = true
        historyDate = date
        if (!keepCamera) {
            historyCameraCentered = false
            lastHistoryFollowPointId = null
            historyFollowArmed = false
        }
        isHistoryLoading = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchMemberTrack(authToken, group.id, memberId, date) }
            }
            // The loading flag is cleared before the result is applied, whether the fetch
            // succeeded or failed; a failure shows the premium title as a snackbar.
            isHistoryLoading = false
            result
                .onSuccess { historyPoints = it }
                .onFailure { snackbarHostState.showSnackbar(lockedTitle) }
        }
    }

    // The sheet is hidden only when nobody is followed, there is nothing to list, and groups exist
    // or are still loading. With no groups and no loading the sheet stays visible at a 150dp peek;
    // with groups but an empty member list it is hidden.
    val showSheet = !(followedMember == null &&
        (groups.isEmpty() || selectedGroup == null || members.isEmpty()) &&
        (groups.isNotEmpty() || isGroupsLoading))
    // Defaults to true both when nobody is followed and when the followed member has no toggle
    // entry.
    val followEnabled = followedMemberId?.let { followEnabledByMember[it] ?: true } ?: true
    // A point exists only when both latitude and longitude are known.
    val followPoint = followedMember?.lastLatitude?.let { lat ->
        followedMember.lastLongitude?.let { lon -> Point(lat, lon) }
    }
    // Created once per composition and shared by every reverse-geocode request.
    val searchManager = remember { SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED) }
    var followAddress by remember { mutableStateOf("No location yet") }
    // A counter that identifies the latest geocode request; older callbacks compare against it and
    // drop their results.
    var addressRequestId by remember { mutableStateOf(0) }
    var addressSearchSession by remember { mutableStateOf<Session?>(null) }
    var lastGeocodedPoint by remember { mutableStateOf<Point?>(null) }
    var lastGeocodedMemberId by remember { mutableStateOf<Long?>(null) }
    val myLocationPoint = currentLocation.latitude?.let { lat ->
        currentLocation.longitude?.let { lon -> Point(lat, lon) }
    }
    val myMemberPoint = currentUserId?.let { id ->
        members.firstOrNull { it.id == id }?.let { member ->
            member.lastLatitude?.let { lat -> member.lastLongitude?.let { lon -> Point(lat, lon) } }
        }
    }
    // Live location wins over the last reported one; nothing is shown while viewing history.
    val myPoint = if (isHistoryMode) null else myLocationPoint ?: myMemberPoint
    // True while live following has no fix from currentLocation yet; history mode never waits.
    val waitingForLocation = !isMapKitKeyBlank && !isHistoryMode && myLocationPoint == null
    val context = LocalContext.current
    // Keyed by selectedGroupId, so each group change restores this default center.
    var mapCenter by remember(selectedGroupId) { mutableStateOf(Point(55.751244, 37.618423)) }
    // Reset whenever the group or the tracking switch changes, so the first-camera step can apply
    // again.
    var initialCameraApplied by remember(selectedGroupId, isTrackingEnabled) { mutableStateOf(false) }

    // Enabled only while following, so Back first leaves follow, trips and history mode before
    // normal navigation takes over.
    BackHandler(enabled = followedMemberId != null) {
        isTripsMode = false
        selectedTripIndex = null
        historyCameraCentered = false
        lastHistoryFollowPointId = null
        historyFollowArmed = false
        followedMemberId = null
        isHistoryMode = false
        historyPoints = emptyList()
    }

    // Stop following a member who no longer shares their location.
    LaunchedEffect(members, followedMemberId) {
        val id = followedMemberId ?: return@LaunchedEffect
        // A followed id missing from the current list is left alone; only a visible member who
        // lost viewAllowed is dropped.
        val member = members.firstOrNull { it.id == id } ?: return@LaunchedEffect
        if (!member.viewAllowed) {
            followedMemberId = null
        }
    }

    // Keyed on members as well, so a focus request made before the list loads is applied once the
    // member appears. It is consumed even if selectMemberToFollow only shows the locked snackbar.
    LaunchedEffect(focusMemberId, members) {
        val id = focusMemberId ?: return@LaunchedEffect
        if (members.any { it.id == id }) {
            selectMemberToFollow(id)
            onFocusMemberConsumed()
        }
    }

    var showHistoryDatePicker by remember { mutableStateOf(false) }

    // Polls today's track of the followed member while history mode stays on the same member and day.
    LaunchedEffect(isHistoryMode, followedMemberId, historyDate, selectedGroup?.id, authToken) {
        if (!isHistoryMode) return@LaunchedEffect
        val memberId = followedMemberId ?: return@LaunchedEffect
        val group = selectedGroup ?: return@LaunchedEffect
        val groupId = group.id
        if (authToken.isBlank()) return@LaunchedEffect
        val date = historyDate
        // Only today's track is polled; past days stay as loaded.
        if (date != LocalDate.now()) return@LaunchedEffect
        while (true) {
            // The interval is re-evaluated on each pass: 10 s when the newest point is marked
            // fastSampling, otherwise 60 s.
            val fastSampling = historyPoints.lastOrNull()?.fastSampling == true
            delay(if (fastSampling) 10000L else 60000L)
            // State can change during the delay, so mode, member and day are checked again before
            // fetching.
            if (!isHistoryMode || followedMemberId != memberId || historyDate != date) return@LaunchedEffect
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchMemberTrack(authToken, groupId, memberId, date) }
            }
            result.onSuccess { points ->
                if (isHistoryMode && followedMemberId == memberId && historyDate == date) {
                    val newestId = points.lastOrNull()?.id
                    val currentId = historyPoints.lastOrNull()?.id
                    // The list is replaced only when the newest id or the count differs, which
                    // avoids re-running the filters and trip split for an identical track. Failed
                    // polls are ignored and the loop continues.
                    if (newestId != currentId || points.size != historyPoints.size) {
                        historyPoints = points
                    }
                }
            }
        }
    }

    // While a member is followed the sheet is forced open and cannot be swiped.
    val sheetLockedExpanded = followedMember != null
    val dragHandle: (@Composable () -> Unit)? = if (showSheet && !sheetLockedExpanded) {
        { BottomSheetDefaults.DragHandle() }
    } else {
        null
    }
    // Records that the effect below expanded the sheet itself, so it collapses only a sheet it
    // opened.
    var sheetExpandedForMember by remember { mutableStateOf(false) }

    LaunchedEffect(sheetLockedExpanded) {
        val bottomSheetState = scaffoldState.bottomSheetState
        if (sheetLockedExpanded) {
            // If the user already had the sheet expanded, the flag stays false and the sheet is
            // not collapsed when following ends.
            if (bottomSheetState.currentValue != SheetValue.Expanded) {
                sheetExpandedForMember = true
                bottomSheetState.expand()
            }
        } else if (sheetExpandedForMember) {
            sheetExpandedForMember = false
            bottomSheetState.partialExpand()
        }
    }

    // No peek when hidden, 150dp when there are no groups and none are loading, and 200dp
    // otherwise.
    val sheetPeekHeight = when {
        !showSheet -> 0.dp
        groups.isEmpty() && !isGroupsLoading -> 150.dp
        else -> 200.dp
    }
    val lowContrastSurface = MaterialTheme.colorScheme.lowContrastSurface
    val sheetCardColor = menuCardSurface()

    BottomSheetScaffold(
        sheetContent = {
            if (followedMember != null) {
                // The sheet shows only the geocoded address of the followed member.
                Text(text = followAddress, modifier = Modifier.padding(16.dp))
            }
        },
        modifier = modifier,
        scaffoldState = scaffoldState,
        sheetPeekHeight = sheetPeekHeight,
        sheetShape = RoundedCornerShape(0.dp),
        sheetContainerColor = lowContrastSurface,
        sheetDragHandle = dragHandle,
        sheetSwipeEnabled = showSheet && !sheetLockedExpanded,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding))
    }

    // Leaving history mode clears the centering and follow-arming flags, so the next history
    // session starts uncentered.
    LaunchedEffect(isHistoryMode) {
        if (!isHistoryMode) {
            historyCameraCentered = false
            lastHistoryFollowPointId = null
            historyFollowArmed = false
        }
    }

    LaunchedEffect(isHistoryMode, historyDate, followedMemberId) {
        // Any change of mode, day or member drops the trip selection.
        selectedTripIndex = null
    }

    // Fits the camera to the whole day or to the selected trip.
    LaunchedEffect(
        isHistoryMode,
        historyDate,
        isTripsMode,
        safeTripIndex,
        historyPoints.firstOrNull()?.id,
        historyPoints.isNotEmpty()
    ) {
        // The effect is keyed on the first point's id and on non-emptiness rather than on the
        // whole list, so polling that appends points to today's track does not refit the camera.
        if (!isHistoryMode || displayedHistoryPoints.isEmpty()) return@LaunchedEffect
        val points = if (isTripsMode) {
            // Trips mode without a valid selection fits the whole day.
            safeTripIndex?.let { trackDay.trips.getOrNull(it)?.points } ?: displayedHistoryPoints
        } else {
            displayedHistoryPoints
        }
        // Trips mode reserves more of the bottom of the screen (0.42 against 0.34) for the
        // expanded sheet content.
        cameraFitBottomCover = if (isTripsMode) 0.42f else 0.34f
        cameraFitEdgePadding = 0.04f
        cameraFitPoints = points.map { Point(it.latitude, it.longitude) }
        cameraFitKey++
        historyCameraCentered = true
    }

    // Reverse-geocodes the followed member's position, debounced and skipped for small moves.
    LaunchedEffect(followedMember?.lastLatitude, followedMember?.lastLongitude, followedMemberId) {
        if (followedMemberId == null) {
            followAddress = "No location yet"
            return@LaunchedEffect
        }
        val point = followPoint
        if (point == null) {
            followAddress = "No location yet"
            return@LaunchedEffect
        }
        // A new member clears the cached point so the distance check below cannot skip the first
        // lookup.
        if (followedMemberId != lastGeocodedMemberId) {
            lastGeocodedMemberId = followedMemberId
            lastGeocodedPoint = null
            followAddress = "Resolving address..."
        }
        val previousPoint = lastGeocodedPoint
        // Moves under 20 m since the last geocode keep the old address; a 15 m drift triggers no
        // search.
        if (previousPoint != null && distanceMeters(previousPoint, point) < 20.0) return@LaunchedEffect
        // Debounce: each run claims a new id and waits 400 ms, and a newer run claiming an id in
        // the meantime makes this one return.
        val requestId = addressRequestId + 1
        addressRequestId = requestId
        delay(400L)
        if (requestId != addressRequestId) return@LaunchedEffect
        lastGeocodedPoint = point
        followAddress = "Resolving address..."
        val options = SearchOptions()
        options.setSearchTypes(SearchType.GEO.value)
        options.setResultPageSize(1)
        // The earlier session is cancelled before a new one is stored, so only one lookup is in
        // flight.
        addressSearchSession?.cancel()
        // Asks for a single GEO result at zoom 16 for the point.
        addressSearchSession = searchManager.submit(point, 16, options, object : Session.SearchListener {
            override fun onSearchResponse(response: Response) {
                // Responses from superseded requests are dropped by comparing ids.
                if (requestId != addressRequestId) return
                followAddress = response.collection.children.firstOrNull()?.obj?.name ?: "Address not found"
            }

            override fun onSearchError(error: Error) {
                if (requestId != addressRequestId) return
                followAddress = "Address not found"
            }
        })
    }

    // The dialog opens whenever loadHistoryFor stores a pair; every button and dismissal clears
    // it.
    historyLimitDialog?.let { (message, canUpgrade) ->
        AlertDialog(
            onDismissRequest = { historyLimitDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    historyLimitDialog = null
                    if (canUpgrade) onShowPremium()
                }) {
                    // Owners get an upgrade button that calls onShowPremium; members only get OK.
                    Text(if (canUpgrade) stringResource(R.string.menu_premium) else stringResource(android.R.string.ok))
                }
            },
            dismissButton = if (canUpgrade) {
                {
                    TextButton(onClick = { historyLimitDialog = null }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
            } else {
                null
            },
            title = { Text(stringResource(R.string.menu_premium)) },
            text = { Text(message) }
        )
    }

    if (showHistoryDatePicker) {
        val today = LocalDate.now()
        // Bounds are UTC midnights, matching the UTC millis DatePicker uses, so a local date maps
        // to exactly one picker day.
        val minMillis = oldestHistoryDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val maxMillis = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Remembered per historyDate so the comparison below uses the same value that seeded the
        // picker.
        val initialMillis = remember(historyDate) {
            historyDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            yearRange = oldestHistoryDate.year..today.year,
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // The range is inclusive, so both the oldest allowed day and today are
                    // selectable.
                    return utcTimeMillis in minMillis..maxMillis
                }
            }
        )

        // There is no confirm button; picking a day closes the picker and loads that day with
        // keepCamera false.
        LaunchedEffect(datePickerState.selectedDateMillis) {
            val selectedMillis = datePickerState.selectedDateMillis ?: return@LaunchedEffect
            // The initial selection is skipped, so opening the picker or re-picking the shown day
            // does not reload.
            if (selectedMillis == initialMillis) return@LaunchedEffect
            showHistoryDatePicker = false
            // Converted back through UTC, mirroring how the millis were built, so the picked day
            // is not shifted.
            val selectedDate = Instant.ofEpochMilli(selectedMillis).atZone(ZoneOffset.UTC).toLocalDate()
            val memberId = followedMemberId
            if (memberId != null) {
                loadHistoryFor(memberId, selectedDate, false)
            }
        }

        DatePickerDialog(
            onDismissRequest = { showHistoryDatePicker = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showHistoryDatePicker = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}
