/*
 * Computes the map region that encloses a set of points by taking the extreme latitudes and
 * longitudes and widening any too-narrow span, alongside private numeric limits kept at file
 * level.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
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
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.locale.UiText
import com.example.artzavod_gps_family_tracker.locale.localized
import com.example.artzavod_gps_family_tracker.network.ApiException
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.TrackingSnapshot
import com.example.artzavod_gps_family_tracker.ui.components.BatteryStatus
import com.example.artzavod_gps_family_tracker.ui.components.MotionActivityIcon
import com.example.artzavod_gps_family_tracker.ui.components.NetworkStatus
import com.example.artzavod_gps_family_tracker.ui.components.UserAvatar
import com.example.artzavod_gps_family_tracker.ui.components.loadAvatarBitmap
import com.example.artzavod_gps_family_tracker.ui.components.motionActivityLabel
import com.example.artzavod_gps_family_tracker.ui.components.resolveAvatarRequestUrl
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import com.example.artzavod_gps_family_tracker.ui.util.distanceMeters
import com.yandex.mapkit.Animation
import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.ScreenRect
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.search.Response
import com.yandex.mapkit.search.SearchFactory
import com.yandex.mapkit.search.SearchManagerType
import com.yandex.mapkit.search.SearchOptions
import com.yandex.mapkit.search.SearchType
import com.yandex.mapkit.search.Session
import com.yandex.runtime.Error
import com.yandex.runtime.image.ImageProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Предел масштаба при автоматическом подгоне камеры.
private const val CAMERA_FIT_MAX_ZOOM = 16f
private const val STILL_MAX_DRIFT_METERS = 300.0
private const val MAX_ON_FOOT_SPEED_MPS = 10.0
private const val MIN_SPIKE_SPEED_MPS = 8.0
private const val MIN_SPIKE_METERS = 500.0
private const val MAX_SPIKE_MILLIS = 180_000L
private const val SPIKE_RETURN_FRACTION = 0.25
private const val MAX_PLAUSIBLE_SPEED_MPS = 40.0
private const val MAX_ACTIVITY_GAP_SECONDS = 300.0
private const val MAX_ACCURACY_METERS = 500.0
private const val MAX_OUTLIER_RUN = 3
private const val MAX_OUTLIER_RUN_MILLIS = 3 * 60 * 60_000L
private const val MIN_OUTLIER_JUMP_METERS = 500.0
private const val HISTORY_END_PIN_FRESH_MS = 30 * 60_000L
private const val HISTORY_DETAIL_MIN_ZOOM = 14f

// Bounding box of the points, each span widened evenly to at least 0.003 degrees.
private fun boundingBoxForPoints(points: List<Point>): BoundingBox? {
    // Empty input yields null rather than a box, since minOf and maxOf would throw on an empty
    // list.
    if (points.isEmpty()) return null
    var minLat = points.minOf { it.latitude }
    var maxLat = points.maxOf { it.latitude }
    var minLon = points.minOf { it.longitude }
    var maxLon = points.maxOf { it.longitude }
    val minSpan = 0.003
    val latSpan = maxLat - minLat
    // Example: a single point at latitude 55.0 has span 0, so pad is 0.0015 and the box runs from
    // 54.9985 to 55.0015, avoiding a zero-height box.
    if (latSpan < minSpan) {
        val pad = (minSpan - latSpan) / 2.0
        minLat -= pad
        maxLat += pad
    }
    val lonSpan = maxLon - minLon
    // Longitude is padded on its own, independent of latitude, so each axis ends at least 0.003
    // degrees wide.
    if (lonSpan < minSpan) {
        val pad = (minSpan - lonSpan) / 2.0
        minLon -= pad
        maxLon += pad
    }
    // The first corner holds the minimum latitude and longitude, the second the maximum.
    return BoundingBox(Point(minLat, minLon), Point(maxLat, maxLon))
}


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
    onShowPremium: () -> Unit = {},
    onSos: () -> Unit = {}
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
    val historyLimitDialogState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var historyLimitDialog by historyLimitDialogState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isMapKitKeyBlank = "YOUR_MAPKIT_API_KEY".isBlank()
    val hasMapKitKey = !isMapKitKeyBlank
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Keyed by selectedGroupId, so switching groups resets the zoom to 17.
    val mapZoomState = remember(selectedGroupId) { mutableStateOf(17f) }
    var mapZoom by mapZoomState
    val mapMoveRequestState = remember { mutableStateOf(0) }
    var mapMoveRequest by mapMoveRequestState
    val keepScreenOnState = remember { mutableStateOf(false) }
    var keepScreenOn by keepScreenOnState
    val view = LocalView.current

    // The effect re-runs whenever keepScreenOn changes, and onDispose always clears the view flag,
    // so leaving the screen never keeps the display forced on.
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }

    // Incremented on every fit request so that a request with the same point list still counts as
    // new.
    val cameraFitKeyState = remember { mutableStateOf(0) }
    var cameraFitKey by cameraFitKeyState
    val cameraFitPointsState = remember { mutableStateOf<List<Point>>(emptyList()) }
    var cameraFitPoints by cameraFitPointsState
    // The bottom-cover and edge-padding fractions are overwritten by the history camera-fit effect
    // before each fit.
    val cameraFitBottomCoverState = remember { mutableStateOf(0.25f) }
    var cameraFitBottomCover by cameraFitBottomCoverState
    val cameraFitEdgePaddingState = remember { mutableStateOf(0.06f) }
    var cameraFitEdgePadding by cameraFitEdgePaddingState
    val followedMemberIdState = remember { mutableStateOf<Long?>(null) }
    var followedMemberId by followedMemberIdState
    // A per-member follow toggle; a member with no entry counts as enabled (see followEnabled).
    val followEnabledByMember = remember { mutableStateMapOf<Long, Boolean>() }
    val placesState = remember(selectedGroupId) { mutableStateOf<List<Place>>(emptyList()) }
    val followedMember = followedMemberId?.let { id -> members.firstOrNull { it.id == id } }
    val isHistoryModeState = remember { mutableStateOf(false) }
    var isHistoryMode by isHistoryModeState
    val historyDateState = remember { mutableStateOf(LocalDate.now()) }
    var historyDate by historyDateState
    val historyPointsState = remember { mutableStateOf<List<MemberTrackPoint>>(emptyList()) }
    var historyPoints by historyPointsState
    // Filters run in a fixed order, from inaccurate fixes to outliers to spikes, and are
    // recomputed only when historyPoints is replaced.
    val filteredHistoryPoints = remember(historyPoints) {
        removeGpsSpikes(removeGpsOutliers(removeInaccurateFixes(historyPoints)))
    }
    val filterHistoryNoiseState = remember { mutableStateOf(true) }
    var filterHistoryNoise by filterHistoryNoiseState
    val displayedHistoryPoints = if (filterHistoryNoise) filteredHistoryPoints else historyPoints
    val trackDay = remember(displayedHistoryPoints) { splitTrackDay(displayedHistoryPoints) }
    val selectedTripIndexState = remember { mutableStateOf<Int?>(null) }
    var selectedTripIndex by selectedTripIndexState
    val isTripsModeState = remember { mutableStateOf(false) }
    var isTripsMode by isTripsModeState
    // Null unless trips mode is on and the index lies in range; with 3 trips, index 3 yields null.
    val safeTripIndex = selectedTripIndex?.takeIf { isTripsMode && it >= 0 && it < trackDay.trips.size }
    // The number of points dropped by the filters; for example, 120 fetched and 112 kept gives 8.
    val removedHistoryPointCount = historyPoints.size - filteredHistoryPoints.size
    val isHistoryLoadingState = remember { mutableStateOf(false) }
    var isHistoryLoading by isHistoryLoadingState
    val historyCameraCenteredState = remember { mutableStateOf(false) }
    var historyCameraCentered by historyCameraCenteredState
    val lastHistoryFollowPointIdState = remember { mutableStateOf<Long?>(null) }
    var lastHistoryFollowPointId by lastHistoryFollowPointIdState
    val historyFollowArmedState = remember { mutableStateOf(false) }
    var historyFollowArmed by historyFollowArmedState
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
            followEnabledByMember[memberId] = AuthPreferences.isMemberFollowEnabled(context, memberId)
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
                runCatching { loadMemberHistoryResult(authToken, group.id, memberId, date).getOrThrow() }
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
    val followAddressState = remember { mutableStateOf("No location yet") }
    var followAddress by followAddressState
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
    // Keyed by selectedGroupId, so each group change restores this default center.
    val mapCenterState = remember(selectedGroupId) { mutableStateOf(Point(55.751244, 37.618423)) }
    var mapCenter by mapCenterState
    // Reset whenever the group or the tracking switch changes, so the first-camera step can apply
    // again.
    val initialCameraAppliedState = remember(selectedGroupId, isTrackingEnabled) { mutableStateOf(false) }
    var initialCameraApplied by initialCameraAppliedState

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

    // The member card's date row stores the day the picker opens on; null keeps it closed.
    val historyPickerMillisState = remember { mutableStateOf<Long?>(null) }
    var historyPickerMillis by historyPickerMillisState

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
                runCatching { loadMemberHistoryResult(authToken, groupId, memberId, date).getOrThrow() }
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
            // The followed member's card, or the group header, the empty-state buttons and the
            // member list.
            sheetContent(
                showContent = showSheet,
                scaffoldState = scaffoldState,
                peekHeight = sheetPeekHeight,
                selectedMember = followedMember,
                surfaceColor = sheetCardColor,
                groups = groups,
                groupInfo = selectedGroup,
                members = members,
                showEmptyState = isGroupsLoading,
                statusText = null,
                canInvite = true,
                currentUserId = currentUserId,
                memberListItem = MainMapMemberItem(
                    members, currentUserId, isOwner, members, lockedOwnerHint, lockedMemberHint, scope,
                    lockedTitle, context, followEnabledByMember, snackbarHostState, followedMemberIdState,
                    isHistoryModeState, isTripsModeState, selectedTripIndexState, historyPointsState,
                    historyCameraCenteredState, lastHistoryFollowPointIdState, historyFollowArmedState, 40.dp, authToken
                ),
                memberRowItem = MainMapScreenMemberItem(
                    members, members.toMutableList(), isOwner, lockedOwnerHint, lockedMemberHint, scope,
                    lockedTitle, context, followEnabledByMember, snackbarHostState, followedMemberIdState,
                    isHistoryModeState, isTripsModeState, selectedTripIndexState, historyPointsState,
                    historyCameraCenteredState, lastHistoryFollowPointIdState, historyFollowArmedState, 40f, authToken
                ),
                onSelectGroup = onShowGroupPicker,
                onInfoClick = onShowGroupCode,
                onJoinClick = onJoinGroup,
                memberSurfaceContent = { member ->
                    memberCard(
                        member, displayedHistoryPoints, safeTripIndex, trackDay, authToken, isHistoryModeState,
                        followAddressState, historyDateState, selectedGroup, oldestHistoryDate, isOwner,
                        historyLimitOwnerBody, historyLimitMemberBody, scope, lockedTitle, historyLimitDialogState,
                        isHistoryLoadingState, historyPointsState, historyCameraCenteredState,
                        lastHistoryFollowPointIdState, historyFollowArmedState, snackbarHostState,
                        historyPickerMillisState, historyDateState, filterHistoryNoiseState,
                        removedHistoryPointCount, isTripsModeState, selectedTripIndexState
                    )
                },
            )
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
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            mapContent(
                scaffoldState = scaffoldState,
                mapBottomSheetPeekHeight = sheetPeekHeight,
                paddingValues = innerPadding,
                hasMapKitKey = hasMapKitKey,
                mapReady = !waitingForLocation || !isTrackingEnabled,
                currentGroup = selectedGroup,
                authToken = authToken,
                members = members,
                selectedGroupId = selectedGroupId,
                membersLoadingId = if (isGroupsLoading) selectedGroupId else null,
                myLocation = myLocationPoint,
                initialCameraAppliedState = initialCameraAppliedState,
                cameraPosition = mapCenterState,
                zoom = mapZoomState,
                screenHeightDp = screenHeightDp,
                followPoint = followPoint,
                followEnabled = followEnabled,
                safeTripIndex = safeTripIndex,
                displayedHistoryPoints = displayedHistoryPoints,
                myLocationForFeed = myPoint,
                places = placesState,
                isHistoryModeState = isHistoryModeState,
                cameraFitBottomCoverState = cameraFitBottomCoverState,
                cameraFitEdgePaddingState = cameraFitEdgePaddingState,
                cameraFitPointsState = cameraFitPointsState,
                cameraFitKeyState = cameraFitKeyState,
                followedMemberIdState = followedMemberIdState,
                historyCameraCenteredState = historyCameraCenteredState,
                historyFollowArmedState = historyFollowArmedState,
                lastHistoryFollowPointIdState = lastHistoryFollowPointIdState,
                myUserProfile = profile,
                trackDay = trackDay,
                followedMember = followedMember,
                isOwner = isOwner,
                lockedOwnerHint = lockedOwnerHint,
                lockedMemberHint = lockedMemberHint,
                scope = scope,
                lockedTitle = lockedTitle,
                context = context,
                trackingDisabled = !isTrackingEnabled,
                recenterRequest = mapMoveRequestState,
                isTripsModeState = isTripsModeState,
                selectedTripIndexState = selectedTripIndexState,
                historyDateState = historyDateState,
                followEnabledByMember = followEnabledByMember,
                snackbarHostState = snackbarHostState,
                historyPointsState = historyPointsState,
                onSos = onSos,
                onMenuClick = onMenuClick,
                keepScreenOnState = keepScreenOnState
            )
        }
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

    if (historyPickerMillis != null) {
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
            historyPickerMillis = null
            // Converted back through UTC, mirroring how the millis were built, so the picked day
            // is not shifted.
            val selectedDate = Instant.ofEpochMilli(selectedMillis).atZone(ZoneOffset.UTC).toLocalDate()
            val memberId = followedMemberId
            if (memberId != null) {
                loadHistoryFor(memberId, selectedDate, false)
            }
        }

        DatePickerDialog(
            onDismissRequest = { historyPickerMillis = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { historyPickerMillis = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}


/*
 * Holds the map screen's state logic as top-level functions that read and write Compose
 * MutableState holders passed in by the caller, so the screen keeps ownership of all state. Most
 * members are one-line getters and setters over those holders. The real work is in following a
 * member, dismissing the member sheets, showing the history-limit paywall and loading a day of a
 * member's track. Following, dismissing and loading each reset the same group of history fields
 * (points, follow-armed flag, last followed point id, sheet visibility), so they must stay in step
 * when a field is added. History is fetched through GroupsApi on the IO dispatcher and applied on
 * the main dispatcher, and messages go to a SnackbarHostState as pipe-separated strings.
 */
fun onSnackbarTextChange(it: String) {}

fun onEmptyClickA() {}

fun onEmptyClickB() {}

fun onEmptyClickC() {}

/**
 * The dialog value pairs the message to show with whether the owner variant of the paywall
 * applies, as built by showHistoryLimitPaywall.
 */
private fun readHistoryLimitDialog(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? =
    state.value

private fun readSliderValue(state: MutableState<Float>): Float = state.value

fun setSliderValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readZoomLevel(state: MutableState<Int>): Int = state.value

private fun setZoomLevel(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readKeepScreenOn(state: MutableState<Boolean>): Boolean = state.value

private fun setKeepScreenOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Applies the current keep-screen-on flag to the view once, when the effect runs. On disposal it
 * always sets the flag to false, whatever the state holds, so leaving the screen never leaves the
 * display forced on. Later changes to the state reach the view only if the caller restarts the
 * effect.
 */
fun keepScreenOnEffect(
    view: View,
    keepScreenOnState: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    view.keepScreenOn = readKeepScreenOn(keepScreenOnState)
    return effectScope.onDispose {
        view.keepScreenOn = false
    }
}

fun readSelectedPointIndex(state: MutableState<Int>): Int = state.value

fun setSelectedPointIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRoutePoints(state: MutableState<List<Point>>): List<Point> =
    state.value

private fun readBearingValue(state: MutableState<Float>): Float = state.value

fun setBearingValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readTiltValue(state: MutableState<Float>): Float = state.value

fun setTiltValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Null means no member is followed: showDatePicker refuses to open without one, and
 * selectMemberToFollow writes null to stop following.
 */
fun readFollowMemberId(state: MutableState<Long?>): Long? = state.value

fun readHistoryMode(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHistoryDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readHistoryPoints(state: MutableState<List<MemberTrackPoint>>): List<MemberTrackPoint> =
    state.value

private fun readHistoryCameraCentered(state: MutableState<Boolean>): Boolean = state.value

private fun setHistoryCameraCentered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedMemberIndex(state: MutableState<Int?>): Int? = state.value

private fun readOwnerSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOwnerSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHistoryLoading(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readHistoryFollowArmed(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryFollowArmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readLastHistoryFollowPointId(state: MutableState<Long?>): Long? = state.value

fun readMemberSheetVisible(state: MutableState<Boolean>): Boolean = state.value

fun setMemberSheetVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readPlaces(state: MutableState<List<Place>>): List<Place> = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

fun readPinColorIndex(state: MutableState<Int>): Int = state.value

private fun setPinColorIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readSearchSession(state: MutableState<Session?>): Session? = state.value

private fun readMapCenter(state: MutableState<Point?>): Point? = state.value

private fun readSelectedMemberId(state: MutableState<Long?>): Long? = state.value

private fun readUserLocation(state: MutableState<Point?>): Point? = state.value

fun readHistoryTrackVisible(state: MutableState<Boolean>): Boolean = state.value

fun setHistoryTrackVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Dismissal works at two levels. With the owner sheet open, it only closes that sheet and drops
 * the selected member, keeping the followed member, history mode and loaded points. Otherwise it
 * leaves follow and history mode entirely and clears the points. Both paths disarm history
 * following, forget the last followed point and hide the member sheet.
 */
fun onSheetDismissed(
    ownerSheetOpen: MutableState<Boolean>,
    selectedMemberIndex: MutableState<Int?>,
    historyFollowArmed: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    memberSheetVisible: MutableState<Boolean>,
    followMemberId: MutableState<Long?>,
    historyMode: MutableState<Boolean>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
) {
    if (readOwnerSheetOpen(ownerSheetOpen)) {
        setOwnerSheetOpen(ownerSheetOpen, false)
        setSelectedMemberIndex(selectedMemberIndex, null)
        setHistoryFollowArmed(historyFollowArmed, false)
        setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
        setMemberSheetVisible(memberSheetVisible, false)
    } else {
        setFollowMemberId(followMemberId, null)
        setHistoryMode(historyMode, false)
        setOwnerSheetOpen(ownerSheetOpen, false)
        setHistoryPoints(historyPoints, emptyList())
        setHistoryFollowArmed(historyFollowArmed, false)
        setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
        setMemberSheetVisible(memberSheetVisible, false)
    }
}

/**
 * A null memberId stops following and skips the permission check. A member found in the list with
 * viewAllowed false blocks the change: only a locked snackbar is launched and no state is touched,
 * with the body chosen by whether the viewer is the VIP owner. An id not present in members passes
 * through as if allowed.
 */
fun selectMemberToFollow(
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    followEnabledByMember: MutableMap<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    followedMemberIdState: MutableState<Long?>,
    isHistoryModeState: MutableState<Boolean>,
    isTripsModeState: MutableState<Boolean>,
    selectedTripIndexState: MutableState<Int?>,
    historyPointsState: MutableState<List<MemberTrackPoint>>,
    historyCameraCenteredState: MutableState<Boolean>,
    lastHistoryFollowPointIdState: MutableState<Long?>,
    historyFollowArmedState: MutableState<Boolean>,
    targetMemberId: Long?,
) {
    if (targetMemberId != null) {
        val target = members.firstOrNull { it.id == targetMemberId }
        if (target != null && !target.viewAllowed) {
            val body =
                if (isOwner) lockedOwnerHint else lockedMemberHint
            // Snackbar text is encoded as "LEVEL|title|body"
            scope.launch { snackbarHostState.showSnackbar("INFO|${lockedTitle}|${body}") }
            return
        }
    }
    // Switching target always leaves history mode and drops any open sheet, selection and loaded
    // track, so the map returns to live following.
    setFollowMemberId(followedMemberIdState, targetMemberId)
    setHistoryMode(isHistoryModeState, false)
    setOwnerSheetOpen(isTripsModeState, false)
    setSelectedMemberIndex(selectedTripIndexState, null)
    setHistoryPoints(historyPointsState, emptyList())
    setHistoryFollowArmed(historyCameraCenteredState, false)
    setLastHistoryFollowPointId(lastHistoryFollowPointIdState, null)
    setMemberSheetVisible(historyFollowArmedState, false)
    // followEnabledByMember acts as a cache: the stored preference is read only the first time an id is
    // followed. An entry already in the map, even false, is never overwritten here.
    if (targetMemberId != null && targetMemberId !in followEnabledByMember) {
        followEnabledByMember[targetMemberId] =
            AuthPreferences.isMemberFollowEnabled(context, targetMemberId)
    }
}

/**
 * isVip, when given, overrides isVipOwner in choosing the paywall variant, and a non-blank server
 * message overrides both body texts. For example, serverError of only spaces with isVip null and
 * isVipOwner true yields the owner body paired with true. A non-blank serverError with isVip false
 * yields that message paired with false.
 */
fun showHistoryLimitPaywall(
    isVipOwner: Boolean,
    vipHistoryLimitBody: String,
    vipHistoryLimitMemberBody: String,
    historyLimitDialog: MutableState<Pair<String, Boolean>?>,
    serverError: String? = null,
    isVip: Boolean? = null,
) {
    val useVipOwnerPaywall = isVip ?: isVipOwner
    val msg = serverError?.takeIf { it.isNotBlank() }
        ?: if (useVipOwnerPaywall) vipHistoryLimitBody else vipHistoryLimitMemberBody
    setHistoryLimitDialog(historyLimitDialog, msg to useVipOwnerPaywall)
}

/**
 * Loads one calendar day of a member's track. A null group, a blank token or a future date returns
 * silently without touching state, and dates before minHistoryDate go straight to the paywall with
 * no request. openHistoryUi decides whether a successful load also switches the map into history
 * mode and arms following of the track. With false, the points are replaced but history mode stays
 * as it was.
 */
internal fun loadHistoryFor(
    group: GroupInfo?,
    authToken: String,
    minHistoryDate: LocalDate,
    isVipOwner: Boolean,
    scope: CoroutineScope,
    vipHistoryLimitBody: String,
    vipHistoryLimitMemberBody: String,
    historyLimitDialog: MutableState<Pair<String, Boolean>?>,
    historyLoading: MutableState<Boolean>,
    historyDate: MutableState<LocalDate>,
    historyPoints: MutableState<List<MemberTrackPoint>>,
    historyCameraCentered: MutableState<Boolean>,
    lastHistoryFollowPointId: MutableState<Long?>,
    historyFollowArmed: MutableState<Boolean>,
    historyMode: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    vipHistoryLimitTitle: String,
    memberId: Long,
    targetDate: LocalDate,
    isToday: Boolean,
) {
    val g = group ?: return
    if (authToken.isBlank()) return
    if (targetDate.isAfter(LocalDate.now())) return
    // Dates older than the allowed history range open the paywall instead of loading
    if (targetDate.isBefore(minHistoryDate)) {
        showHistoryLimitPaywall(
            isVipOwner = isVipOwner,
            vipHistoryLimitBody = vipHistoryLimitBody,
            vipHistoryLimitMemberBody = vipHistoryLimitMemberBody,
            historyLimitDialog = historyLimitDialog,
            isVip = isVipOwner,
        )
        return
    }
    // The loading flag is raised before launching and lowered on the main dispatcher in both
    // result branches.
    setHistoryLoading(historyLoading, true)
    scope.launch {
        // The day is sent as local midnight in the device zone, in epoch milliseconds. For a
        // device at UTC+3, that instant is 21:00 UTC of the previous calendar day, so the request
        // carries the local day boundary.
        val dayStart = targetDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val result =
            withContext(Dispatchers.IO) {
                loadMemberHistoryResult(authToken, g.id, memberId, dayStart)
            }
        withContext(Dispatchers.Main) {
            if (result.isSuccess) {
                setHistoryLoading(historyLoading, false)
                setHistoryDate(historyDate, targetDate)
                // A successful result holding null becomes an empty list, so the history points
                // are never null. The camera-centered flag and the last followed point are also
                // reset for the new track.
                setHistoryPoints(historyPoints, result.getOrNull().orEmpty())
                setHistoryCameraCentered(historyCameraCentered, false)
                setLastHistoryFollowPointId(lastHistoryFollowPointId, null)
                setHistoryFollowArmed(historyFollowArmed, isToday)
                if (isToday) {
                    setHistoryMode(historyMode, true)
                }
            } else {
                setHistoryLoading(historyLoading, false)
                val err = result.exceptionOrNull()
                // Errors that are not ApiException get code 0 and so always take the
                // warning path. Only code 402 opens the paywall, and it prefers the server's
                // non-blank message.
                val code = if (err is ApiException) err.httpCode else 0
                if (code == 402) {
                    val serverMsg = err?.message?.takeIf { it.isNotBlank() }
                    showHistoryLimitPaywall(
                        isVipOwner = isVipOwner,
                        vipHistoryLimitBody = vipHistoryLimitBody,
                        vipHistoryLimitMemberBody = vipHistoryLimitMemberBody,
                        historyLimitDialog = historyLimitDialog,
                        serverError = serverMsg,
                        isVip = isVipOwner,
                    )
                } else {
                    // Other failures show a WARNING snackbar with the history-limit title. When
                    // the error has no message, a fixed fallback text is used.
                    snackbarHostState.showSnackbar("WARNING|${vipHistoryLimitTitle}|${err?.message ?: "Ошибка"}")
                }
            }
        }
    }
}

private fun readDatePickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDatePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Opening the picker needs history mode on and a followed member; otherwise the call does nothing.
 */
private fun showDatePicker(
    historyMode: MutableState<Boolean>,
    followMemberId: MutableState<Long?>,
    datePickerOpen: MutableState<Boolean>,
) {
    if (!readHistoryMode(historyMode)) return
    if (readFollowMemberId(followMemberId) == null) return
    setDatePickerOpen(datePickerOpen, true)
}

private fun readMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Renders the host for snackbarHostState, drawing each queued message with the stock Material
 * Snackbar.
 */
@Composable
fun snackbarHostSlot(
    snackbarHostState: SnackbarHostState,
    currentHostState: SnackbarHostState,
) {
    SnackbarHost(hostState = snackbarHostState, snackbar = { data -> Snackbar(data) })
}


/*
 * Draws one group member's card for the map screen, switching between a live status summary and a
 * day-history view depending on whether the map details are open. Every piece of shared state
 * arrives as a MutableState owned by the caller. The card reads that state to decide what to show,
 * and it hands the same holders to the click handlers and to tripChipsRow, which mutate them.
 * Recomposition then redraws the card from the new values. The trip summary appears only when
 * history is open, the tail is visible and the trail has points.
 */
// Member card: the avatar and status line, the history date row with its filter chip,
// and the trip summary for the chosen day.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun memberCard(
    member: GroupMember,
    trail: List<MemberTrackPoint>,
    showTail: Int?,
    trackDay: TrackDay,
    photoCacheKey: String,
    mapDetailsOpen: MutableState<Boolean>,
    addressState: MutableState<String>,
    pickedDate: MutableState<LocalDate>,
    info: GroupInfo?,
    me: LocalDate,
    canView: Boolean,
    titlePause: String,
    titleContinue: String,
    scope: CoroutineScope,
    statusText: String,
    contextMenuOpen: MutableState<Pair<String, Boolean>?>,
    historyLoading: MutableState<Boolean>,
    tailSlider: MutableState<List<MemberTrackPoint>>,
    dayAnimating: MutableState<Boolean>,
    memberMapDragActive: MutableState<Long?>,
    historyPending: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    dateDialogOpen: MutableState<Long?>,
    draftDate: MutableState<LocalDate>,
    exportFilterOn: MutableState<Boolean>,
    filterPointCount: Int,
    tailVisible: MutableState<Boolean>,
    selectedTripIndex: MutableState<Int?>,
) {
    // The outer column stacks the header row, the live summary or the date controls, the optional
    // trip summary and the chip row, with 6 dp between each.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The header row always shows, whichever mode is open, so identity and device status stay
        // visible in both.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is drawn greyscale when the member has not allowed viewing, so a
            // restricted member stands out even though the card is still drawn.
            UserAvatar(
                name = member.name,
                size = 44.dp,
                avatarUrl = member.avatarUrl,
                userId = member.id,
                isOnline = member.isOnline,
                isLocked = !member.viewAllowed,
            )
            // Name and email sit in their own column so that the Spacer that follows can push the
            // status icons to the far edge.
            Column(Modifier.padding(start = 8.dp)) {
                Text(member.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Text(
                    member.email,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The weighted Spacer takes up all the leftover width, which keeps the activity,
            // network and battery icons right-aligned however long the name or email is.
            Spacer(Modifier.weight(1f))
            MotionActivityIcon(
                member.lastActivityType,
                Modifier.padding(end = 4.dp),
            )
            NetworkStatus(
                networkType = member.lastNetworkType,
                isVpn = member.lastVpnActive,
                modifier = Modifier.padding(end = 8.dp),
            )
            BatteryStatus(
                level = member.lastBatteryPercent,
                isCharging = member.lastIsCharging,
            )
        }
        // With details closed, the card shows the last update age, the resolved address and the
        // step count; with details open, the date navigation row takes their place.
        if (!mapDetailsOpen.value) {
            Text(
                stringResource(R.string.map_last_update, relativeAge(member.lastTimestampMillis)),
                style = MaterialTheme.typography.bodySmall,
            )
            // addressState holds a UiText rather than a plain string, so the address is localized
            // at composition time through localized().
            Text(
                stringResource(R.string.map_address_line, localized(addressState.value)),
                style = MaterialTheme.typography.bodySmall,
            )
            // The step line is left out entirely when stepsToday is null. In a locale whose
            // grouping separator is a comma, 12345 formats as "12,345" and then becomes "12 345".
            member.stepsToday?.let { steps ->
                Text(
                    stringResource(R.string.map_steps_today, "%,d".format(steps).replace(',', ' ')),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // pickedDateStr is the ISO form of the chosen day, for example 2024-03-05, and it is
            // shown as the date label.
            val pickedDateStr = pickedDate.value.toString()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val today = LocalDate.now()
                // isToday compares the chosen day with the device's current date and disables the
                // following IconButton, so the user cannot step past today.
                val isToday = pickedDate.value.isEqual(today)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first button passes the full set of state holders to memberAction, which
                    // lets it change the date, the loading flags and the panel state together.
                    IconButton(
                        onClick = {
                            loadPreviousDay(member, pickedDate, info, photoCacheKey, me, canView, scope, titlePause, titleContinue, contextMenuOpen, historyLoading, tailSlider, dayAnimating, memberMapDragActive, historyPending, mapDetailsOpen, snackbarHostState, statusText)
                        },
                    ) {
                        Icon(Icons.Default.KeyboardArrowLeft, stringResource(R.string.map_previous_day))
                    }
                    // центр: текст даты + маленькая шеврон-иконка
                    Row(
                        Modifier
                            .clickable { onDateRowClick(mapDetailsOpen, dateDialogOpen, draftDate) }
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Tapping this text-and-chevron row calls onDateRowClick with the details,
                        // dialog and draft-date states, so the picker can start from a draft copy
                        // rather than from pickedDate itself.
                        Text(pickedDateStr, style = MaterialTheme.typography.bodyMedium)
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = stringResource(R.string.map_select_date),
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    // Неактивна, когда выбрана сегодняшняя дата
                    IconButton(
                        onClick = { loadNextDay(member, pickedDate, info, photoCacheKey, me, canView, scope, titlePause, titleContinue, contextMenuOpen, historyLoading, tailSlider, dayAnimating, memberMapDragActive, historyPending, mapDetailsOpen, snackbarHostState, statusText) },
                        enabled = !isToday,
                    ) {
                        // dateIconContent receives isToday so that its icon can match the button's
                        // disabled state.
                        nextDayIcon(isToday)()
                    }
                }
                // This Spacer pushes the filter chip to the right end of the row, opposite the
                // date controls.
                Spacer(Modifier.weight(1f))
                val filterOn = exportFilterOn.value
                // The chip shows a check icon only while exportFilterOn is true. Its label, from
                // filterChipLabel, is built from filterPointCount.
                FilterChip(
                    selected = filterOn,
                    onClick = { onFilterChipClick(exportFilterOn) },
                    label = { errorFilterText(filterPointCount) },
                    leadingIcon = if (exportFilterOn.value) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
                )
            }
            // The loading notice appears only while historyLoading is set, and only in the
            // details-open mode.
            if (historyLoading.value) {
                Text(
                    stringResource(R.string.map_loading_history),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // ─── trip strip + summary (только когда открыта история) ───
        if (mapDetailsOpen.value && tailVisible.value && trail.isNotEmpty()) {
            // showTail selects which trip is active. When it is null, the summary covers the whole
            // trail instead of a single trip.
            val activeTrip = showTail?.let { trackDay.trips[it] }
            // With an active trip, the start and end times come from that trip's first and last
            // points, and its distance comes from distanceMeters. Without one, they fall back to
            // the first and last trail points and to the day total. For example, showTail = 1
            // shows the bounds and distance of trips[1].
            val first = activeTrip?.points?.first()?.timestampMillis ?: trail.first().timestampMillis
            val last = activeTrip?.points?.last()?.timestampMillis ?: trail.last().timestampMillis
            val distM = activeTrip?.distanceMeters ?: trackDay.distanceMeters

            // The trip strip is skipped on a day with no trips, but the time and distance summary
            // below still shows.
            if (trackDay.trips.isNotEmpty()) {
                // Choosing a strip entry writes to selectedTripIndex through onTripSelect. The
                // card itself reads showTail, so the caller is what links the two values.
                HistoryTripStrip(
                    trips = trackDay.trips,
                    selectedIndex = showTail,
                    onSelect = { idx -> onTripSelect(selectedTripIndex, idx) },
                )
            }
            // Start time, distance and end time get equal weights, so the distance stays centred
            // between the two clocks.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    formatTrackClock(first),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    formatTrackKm(distM),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    formatTrackClock(last),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
            }
        }
        // The FlowRow wraps the chips onto new lines when they do not fit and packs them toward
        // the end edge.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // tripChipsRow receives the FlowRow's own scope as its last argument, along with the
            // shared state holders, so the chips it emits are laid out by this FlowRow.
            tripChipsRow(trackDay, info, photoCacheKey, me, canView, titlePause, titleContinue, scope, statusText, member, mapDetailsOpen, tailVisible, selectedTripIndex, dayAnimating, memberMapDragActive, historyPending, tailSlider, contextMenuOpen, historyLoading, pickedDate, snackbarHostState, dateDialogOpen, this)
        }
    }
}


/*
 * Holds the map screen's history-panel controls and the state changes behind them. Day stepping
 * and the today reload all pass through loadHistoryFor, and differ only in the target date and the
 * isToday flag. dayActions reads the panel-open and trip-selection flags during composition to
 * choose which pair of buttons to show. Each button's lambda calls resetForTrips, onTripsAction,
 * refreshToday or clearAll, and those write the same MutableState holders the screen reads. Every
 * state change goes through the shared setter helpers rather than writing .value directly.
 */
// Date-navigation, history-loading, error-filter and day-action helpers used by the map screen.
// The state accessors below are declared elsewhere in this file:
//   fun isPanelOpen(state: MutableState<Boolean>): Boolean
//   fun setPanelOpen(state: MutableState<Boolean>, value: Boolean)
//   fun selectedDate(state: MutableState<LocalDate>): LocalDate
//   fun isDatePickerShown(state: MutableState<Boolean>): Boolean
//   fun setDatePickerShown(state: MutableState<Boolean>, value: Boolean)
//   fun isConfirmShown(state: MutableState<Boolean>): Boolean
//   fun setConfirmShown(state: MutableState<Boolean>, value: Boolean)
//   fun setTripsVisible(state: MutableState<Boolean>, value: Boolean)
//   fun setErrorShown(state: MutableState<Boolean>, value: Boolean)
//   fun showDatePicker(state: MutableState<Boolean>, millis: MutableState<Long?>, panel: MutableState<Boolean>)
//   fun setPickerMillis(state: MutableState<Long?>, value: Long?)
//   fun setTrackPoints(state: MutableState<List<MemberTrackPoint>>, list: List<MemberTrackPoint>)
//   fun setErrorCount(state: MutableState<Int?>, value: Int?)
//   fun setRangeStartMillis(state: MutableState<Long?>, value: Long?)
// loadHistoryFor is also called here and declared elsewhere.
internal fun loadPreviousDay(
    member: GroupMember,
    selectedDate: MutableState<LocalDate>,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Pair<String, Boolean>?>,
    historyError: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = selectedDate.value.minusDays(1), isToday = false,
)

/** Opens the calendar picker. */
internal fun openDatePicker(
    datePickerShown: MutableState<Boolean>,
    pickerMillis: MutableState<Long?>,
    panelOpen: MutableState<Boolean>,
) = showDatePicker(datePickerShown, pickerMillis, panelOpen)

/** Icon for the step forward to the next day; greyed out when [isToday] is set. */
@Composable
internal fun nextDayIcon(isToday: Boolean): @Composable () -> Unit = {
    Icon(
        Icons.Default.KeyboardArrowRight,
        stringResource(R.string.map_next_day),
        tint = if (isToday) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
               else MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * The target is the selected date plus one day: from day N it asks for day N+1. isToday is always
 * false here, even when N+1 equals today, and this function does not compare the result against
 * today itself. selectedDate is read once, when the call is made.
 */
internal fun loadNextDay(
    member: GroupMember,
    selectedDate: MutableState<LocalDate>,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Pair<String, Boolean>?>,
    historyError: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = selectedDate.value.plusDays(1), isToday = false,
)

/**
 * Reads the current picker flag and writes its negation, so each call flips it: shown becomes
 * hidden and hidden becomes shown.
 */
internal fun toggleDatePicker(datePickerShown: MutableState<Boolean>) =
    setDatePickerShown(datePickerShown, !isDatePickerShown(datePickerShown))

/** Error-filter label; shows the count when it is above zero. */
@Composable
internal fun errorFilterText(errorFilterCount: Int) {
    // Any count of zero or less gets the plain label, while a count of 3 gets the formatted label
    // with 3 in it. maxLines = 1 keeps either label to a single line inside the row.
    Text(
        if (errorFilterCount > 0) stringResource(R.string.map_errfilter_count, errorFilterCount)
        else stringResource(R.string.map_errfilter),
        maxLines = 1,
    )
}

/**
 * Passing null clears the shown count; both resetForTrips and the selection-leaving path of
 * onTripsAction use it that way.
 */
internal fun updateErrorCount(errorCountShown: MutableState<Int?>, count: Int?) =
    setErrorCount(errorCountShown, count)

/**
 * Day actions in the history FlowRow. With the panel open: a button that starts trip selection
 * (only when not already selecting and the day has trips) and a button that leaves selection or
 * closes the panel. Otherwise: a button that loads today's track and one that resets everything.
 */
@Composable
internal fun FlowRowScope.dayActions(
    day: TrackDay,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    historyErrorText: String,
    historyEmptyText: String,
    scope: CoroutineScope,
    errFilterWord: String,
    member: GroupMember,
    panelOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    loadingHistory: MutableState<Pair<String, Boolean>?>,
    historyError: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    snackbarHostState: SnackbarHostState,
    pickerMillis: MutableState<Long?>,
) {
    // This is read during composition, so when an action flips panelOpen the FlowRow recomposes
    // and swaps in the other pair of buttons.
    if (isPanelOpen(panelOpen)) {
        // A day with no trips gets only the second button. The first button also vanishes once
        // selection is active, because resetForTrips sets the confirm flag this condition checks.
        if (!isConfirmShown(confirmDelete) && day.trips.isNotEmpty()) {
            // remember has no keys, so the lambda is built on first composition and keeps the
            // state holders it captured then; it sees current values because it reads them through
            // those holders at click time.
            val onReset = remember { { resetForTrips(confirmDelete, errorCountShown, tripsVisible, rangeStartMillis, errorFilterEnabledState) } }
            Button(onClick = onReset) { Text(stringResource(R.string.map_suspicious_delete)) }
        }
        // The same button serves both purposes, and the confirm flag at click time decides which
        // path onTripsAction takes.
        val onTripsAction = remember { { onTripsAction(confirmDelete, errorCountShown, tripsVisible, rangeStartMillis, errorFilterEnabledState, panelOpen, trackPoints) } }
        Button(onClick = onTripsAction) {
            Text(stringResource(R.string.map_track_hide))
        }
    } else {
        // The keys are the plain values the reload needs, so a change of member, date, texts or
        // scope rebuilds the lambda. The MutableState holders are not keys because they are read
        // through at click time.
        val onRefresh = remember(groupInfo, myDeviceId, today, switchesEnabled, historyErrorText, historyEmptyText, scope, errFilterWord, member) { { refreshToday(member, groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText, loadingHistory, historyError, selectedDate, trackPoints, tripsVisible, rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord) } }
        Button(onClick = onRefresh, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.map_today))
        }
        // Also keyless: the captured holders stay fixed after first composition, as with the
        // trip-selection lambda.
        val onClear = remember { { clearAll(pickerMillis, panelOpen, confirmDelete, trackPoints, tripsVisible, rangeStartMillis, errorFilterEnabledState) } }
        // softWrap = false together with maxLines = 1 keeps the clear label on one line rather
        // than wrapping it inside the FlowRow.
        Button(onClick = onClear, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            Text(stringResource(R.string.map_clear), maxLines = 1, softWrap = false)
        }
    }
}

/** Enters trip selection and resets the error count, trip view, range start and error filter. */
internal fun resetForTrips(
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
) {
    // Turning the confirm flag on is what makes dayActions drop the selection button and route the
    // remaining button through onTripsAction's first branch.
    setConfirmShown(confirmDelete, true)
    // The count is cleared at the start of selection so that a value left from an earlier
    // selection is not shown.
    updateErrorCount(errorCountShown, null)
    setTripsVisible(tripsVisible, false)
    setRangeStartMillis(rangeStartMillis, null)
    setErrorShown(errorFilterEnabledState, false)
}

/**
 * Leaves trip selection if it is active; otherwise closes the panel and clears the track points.
 * Both paths also reset the trip view, range start and error filter.
 */
internal fun onTripsAction(
    confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
) {
    // Confirm on means trip selection is active. The first click only leaves selection, and a
    // second click, with confirm now off, closes the panel.
    if (isConfirmShown(confirmDelete)) {
        // This path leaves panelOpen and the loaded track points untouched, so the same day stays
        // on screen after leaving selection.
        setConfirmShown(confirmDelete, false)
        updateErrorCount(errorCountShown, null)
        setTripsVisible(tripsVisible, false)
        setRangeStartMillis(rangeStartMillis, null)
        setErrorShown(errorFilterEnabledState, false)
    } else {
        // Closing the panel makes dayActions show the today and clear buttons on its next
        // composition.
        setPanelOpen(panelOpen, false)
        // An empty list removes the drawn track. On this path the error count is left as it was.
        setTrackPoints(trackPoints, emptyList())
        setTripsVisible(tripsVisible, false)
        setRangeStartMillis(rangeStartMillis, null)
        setErrorShown(errorFilterEnabledState, false)
    }
}

/** Loads today's track for this member. */
internal fun refreshToday(
    member: GroupMember,
    groupInfo: GroupInfo?,
    myDeviceId: String,
    today: LocalDate,
    switchesEnabled: Boolean,
    scope: CoroutineScope,
    historyErrorText: String,
    historyEmptyText: String,
    loadingHistory: MutableState<Pair<String, Boolean>?>,
    historyError: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    errFilterWord: String,
) = loadHistoryFor(
    groupInfo, myDeviceId, today, switchesEnabled, scope, historyErrorText, historyEmptyText,
    loadingHistory, historyError, selectedDate, trackPoints, tripsVisible,
    rangeStartMillis, errorFilterEnabledState, panelOpen, snackbarHostState, errFilterWord, member.id,
    targetDate = LocalDate.now(), isToday = true,
)

/** Full reset of the picker, panel, track and filter state. */
internal fun clearAll(
    pickerMillis: MutableState<Long?>,
    panelOpen: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
    trackPoints: MutableState<List<MemberTrackPoint>>,
    tripsVisible: MutableState<Boolean>,
    rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>,
) {
    // Clearing the picker millis drops any previously chosen calendar day, in addition to the
    // panel, track and filter resets that the other actions also do.
    setPickerMillis(pickerMillis, null)
    setPanelOpen(panelOpen, false)
    // The confirm flag is reset here too, so the next opening of the panel does not start in trip
    // selection.
    setConfirmShown(confirmDelete, false)
    setTrackPoints(trackPoints, emptyList())
    setTripsVisible(tripsVisible, false)
    setRangeStartMillis(rangeStartMillis, null)
    setErrorShown(errorFilterEnabledState, false)
}

/**
 * Calls action only when info is non-null; with null nothing runs and nothing is reported.
 */
internal fun runIfInfo(info: GroupInfo?, action: () -> Unit) { if (info != null) action() }
/**
 * Calls the given lambda at once and returns its Unit result; invokeClose and invokeDismiss below
 * do exactly the same.
 */
internal fun invokeAction(action: () -> Unit) = action()
internal fun invokeClose(action: () -> Unit) = action()
internal fun invokeDismiss(action: () -> Unit) = action()


/*
 * Draws the main map screen: a Yandex map, or a loading or not-configured panel in its place, with
 * overlay buttons for the menu, keeping the screen on, SOS, zoom, following a selected member and
 * recentering. A single composable takes dozens of values and MutableState holders from its caller
 * and both reads and writes them, so camera, zoom, selection and track-mode state are shared with
 * the rest of the screen. Three LaunchedEffect blocks keep places, the route and trips in step
 * with their keys, and a fourth moves the camera to a newly selected member. The map reports
 * camera moves and marker taps back through lambdas that update those shared states. The recenter
 * button tracks the bottom sheet's offset so it stays visible above it.
 */
// Content of the main map screen inside BoxWithConstraints: the map or its loading /
// not-configured placeholder, the side controls and the recenter button kept above the bottom sheet.
@Composable
private fun BoxWithConstraintsScope.mapContent(
    scaffoldState: BottomSheetScaffoldState,
    mapBottomSheetPeekHeight: Dp,
    paddingValues: PaddingValues,
    hasMapKitKey: Boolean,
    mapReady: Boolean,
    currentGroup: GroupInfo?,
    authToken: String?,
    members: List<GroupMember>,
    selectedGroupId: Long?,
    membersLoadingId: Long?,
    myLocation: Point?,
    initialCameraAppliedState: MutableState<Boolean>,
    cameraPosition: MutableState<Point>,
    zoom: MutableState<Float>,
    screenHeightDp: Int,
    followPoint: Point?,
    followEnabled: Boolean,
    safeTripIndex: Int?,
    displayedHistoryPoints: List<MemberTrackPoint>,
    myLocationForFeed: Point?,
    places: MutableState<List<Place>>,
    isHistoryModeState: MutableState<Boolean>,
    cameraFitBottomCoverState: MutableState<Float>,
    cameraFitEdgePaddingState: MutableState<Float>,
    cameraFitPointsState: MutableState<List<Point>>,
    cameraFitKeyState: MutableState<Int>,
    followedMemberIdState: MutableState<Long?>,
    historyCameraCenteredState: MutableState<Boolean>,
    historyFollowArmedState: MutableState<Boolean>,
    lastHistoryFollowPointIdState: MutableState<Long?>,
    myUserProfile: UserProfile?,
    trackDay: TrackDay,
    followedMember: GroupMember?,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    lockedTitle: String,
    context: Context,
    trackingDisabled: Boolean,
    recenterRequest: MutableState<Int>,
    isTripsModeState: MutableState<Boolean>,
    selectedTripIndexState: MutableState<Int?>,
    historyDateState: MutableState<LocalDate>,
    followEnabledByMember: MutableMap<Long, Boolean>,
    snackbarHostState: SnackbarHostState,
    historyPointsState: MutableState<List<MemberTrackPoint>>,
    onSos: () -> Unit,
    onMenuClick: () -> Unit,
    keepScreenOnState: MutableState<Boolean>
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
                this@mapContent.bottomSheetOffsetOrDefault(
                    scaffoldState = scaffoldState,
                    defaultOffsetPx = screenHeightPx,
                    density = density,
                    peekHeight = mapBottomSheetPeekHeight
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
        // auth token changes. A running load is cancelled when either key changes.
        LaunchedEffect(currentGroup?.id, authToken) {
            loadPlacesPeriodically(currentGroup, authToken.orEmpty(), places)
        }

        // Restarts the route refresh on any change to members, the selected group, the group whose
        // members load, track mode, own location, map readiness or peek height. screenHeightDp is
        // passed in but is not a key, so a change to it alone does not rerun the refresh.
        LaunchedEffect(
            members,
            selectedGroupId,
            membersLoadingId,
            isHistoryModeState.value,
            myLocation,
            mapReady,
            mapBottomSheetPeekHeight
        ) {
            updateGroupMapCamera(
                mapReady,
                selectedGroupId,
                membersLoadingId,
                myLocation,
                screenHeightDp,
                mapBottomSheetPeekHeight.value,
                isHistoryModeState,
                initialCameraAppliedState,
                members,
                cameraPosition,
                zoom,
                cameraFitBottomCoverState,
                cameraFitEdgePaddingState,
                cameraFitPointsState,
                cameraFitKeyState
            )
        }

        // Keyed only on the selected member id: the camera is sent to that member once per
        // selection change. Later changes to followPoint do not restart this effect
        // while the same member stays selected.
        LaunchedEffect(followedMemberIdState.value) {
            followCameraCenter(
                followPoint,
                followedMemberIdState,
                cameraPosition
            )
        }

        // Keys on the id of the newest route point rather than the whole list, so updateTrips
        // reruns when a new point arrives, not whenever a new list instance with the same tail is
        // passed.
        LaunchedEffect(
            followEnabled,
            members,
            followedMemberIdState.value,
            isHistoryModeState.value,
            historyCameraCenteredState.value,
            safeTripIndex,
            displayedHistoryPoints.lastOrNull()?.id
        ) {
            // Receives the trip and track centering flags together with cameraPosition, so it can
            // move the camera and mark the track or trips as centered in one pass.
            historyFollowCamera(
                followEnabled,
                safeTripIndex,
                displayedHistoryPoints,
                members,
                followedMemberIdState,
                historyFollowArmedState,
                isHistoryModeState,
                historyCameraCenteredState,
                lastHistoryFollowPointIdState,
                cameraPosition
            )
        }

        // In track mode, the live own location and the member markers are withheld from the map,
        // leaving only the track and trip data.
        val feedLocation = if (isHistoryModeState.value) null else myLocationForFeed
        val mapMembers = if (isHistoryModeState.value) emptyList() else members

        // The map is composed only when the config is present and the map is ready. The two
        // branches below cover "configured but not ready" and "not configured".
        if (hasMapKitKey && mapReady) {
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
                    authToken,
                    mapMembers,
                    myUserProfile?.id,
                    zoom.value,
                    followedMemberIdState.value,
                    recenterRequest.value,
                    followEnabled,
                    isHistoryModeState.value,
                    displayedHistoryPoints,
                    trackDay.trips,
                    isTripsModeState.value,
                    safeTripIndex,
                    { index: Int? -> selectedTripIndexState.value = index },
                    historyDateState.value == LocalDate.now(),
                    followedMember?.id,
                    followedMember?.name,
                    followedMember?.avatarUrl,
                    followedMember?.isOnline ?: true,
                    places.value,
                    cameraFitKeyState.value,
                    cameraFitPointsState.value,
                    cameraFitBottomCoverState.value,
                    cameraFitEdgePaddingState.value,
                    { point: Point, newZoom: Float ->
                        cameraPosition.value = point
                        // The camera callback writes the map's own position and zoom back into the
                        // shared state. Later recompositions then pass the map the values it
                        // already shows rather than stale ones.
                        zoom.value = newZoom
                    },
                    { memberId: Long? ->
                        selectMemberToFollow(
                            members,
                            isOwner,
                            lockedOwnerHint,
                            lockedMemberHint,
                            scope,
                            followEnabledByMember,
                            context,
                            snackbarHostState,
                            lockedTitle,
                            followedMemberIdState,
                            isHistoryModeState,
                            isTripsModeState,
                            selectedTripIndexState,
                            historyPointsState,
                            historyCameraCenteredState,
                            lastHistoryFollowPointIdState,
                            historyFollowArmedState,
                            memberId
                        )
                    },
                    { newZoom: Float -> zoom.value = newZoom }
                )

                // When location permission is denied, a non-clickable LocateOff badge is drawn in
                // the bottom-start corner of the map as a visual indicator only.
                if (trackingDisabled) {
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
        } else if (hasMapKitKey && !mapReady) {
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
                // The pin button is left entirely to the caller's onMenuClick.
                IconButton(onClick = onMenuClick) {
                    Icon(
                        imageVector = Lucide.Pin,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Amber while the screen is kept on, grey otherwise. The star button below flips the shared
            // keepScreenOnState flag, so the tint follows it on the next recomposition.
            val keepScreenOnTint = if (keepScreenOnState.value) {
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
                IconButton(onClick = { keepScreenOnState.value = !keepScreenOnState.value }) {
                    Icon(
                        imageVector = Lucide.Star,
                        contentDescription = null,
                        tint = keepScreenOnTint
                    )
                }
            }

            // This red button takes its clicks through Surface.clickable rather than an
            // IconButton, and tapping it calls onSos.
            Surface(
                modifier = Modifier
                    .size(42.dp)
                    .clickable(onClick = onSos),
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
        if (hasMapKitKey && mapReady) {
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
                if (followedMemberIdState.value != null) {
                    val followTint = if (followEnabled) {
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
                        memberFollowButton(context, followEnabledByMember, followedMemberIdState, followEnabled, followTint)
                    }
                }
            }
        }

    }

    // The recenter button is hidden in track mode and whenever the map is not shown. It sits
    // outside the padded Box, so its bottom padding comes only from mapBottomPadding.
    if (hasMapKitKey && mapReady && !isHistoryModeState.value) {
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
            MapCrosshairButton(myLocationForFeed, zoom, recenterRequest)
        }
    }
}


/*
 * Supplies small stateless helpers for the map screen: state changes pass through shared read and
 * write helpers (writeZoom, setCenter, setSelectedId, writeKeepScreenOn) rather than touching
 * MutableState directly, and the toolbar buttons read the same state to pick their icon, label and
 * enabled flag. Zoom buttons clamp each step against caller-supplied bounds, while the follow
 * button keeps an in-memory map and AuthPreferences in step for the selected member.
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
    members: List<GroupMember>,
    isOwner: Boolean,
    lockedOwnerHint: String,
    lockedMemberHint: String,
    scope: CoroutineScope,
    followEnabledByMember: MutableMap<Long, Boolean>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    followedMemberIdState: MutableState<Long?>,
    isHistoryModeState: MutableState<Boolean>,
    isTripsModeState: MutableState<Boolean>,
    selectedTripIndexState: MutableState<Int?>,
    historyPointsState: MutableState<List<MemberTrackPoint>>,
    historyCameraCenteredState: MutableState<Boolean>,
    lastHistoryFollowPointIdState: MutableState<Long?>,
    historyFollowArmedState: MutableState<Boolean>,
    targetMemberId: Long?,
) {
    // Forwards every argument unchanged and in the same order, so a caller holding these states
    // only needs this one entry point.
    selectMemberToFollow(
        members,
        isOwner,
        lockedOwnerHint,
        lockedMemberHint,
        scope,
        followEnabledByMember,
        context,
        snackbarHostState,
        lockedTitle,
        followedMemberIdState,
        isHistoryModeState,
        isTripsModeState,
        selectedTripIndexState,
        historyPointsState,
        historyCameraCenteredState,
        lastHistoryFollowPointIdState,
        historyFollowArmedState,
        targetMemberId,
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
                        contentDescription = stringResource(R.string.map_unfollow),
                        tint = activeColor
                    )
                }

                else -> {
                    Icon(
                        Icons.Default.VisibilityOff,
                        contentDescription = stringResource(R.string.map_follow),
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


/*
 * Buttons and the dialog here never hold state of their own; each writes to MutableState handed in
 * by the caller, and the caller's observers react to the change. The crosshair sets the zoom and
 * bumps a counter, the selection buttons clear the selected item, and the date picker is hidden by
 * setting its flag to false.
 */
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
    TextButton(onClick = { selectedItem.value = null }) { MapLabel(stringResource(R.string.action_close)) }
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
    TextButton(onClick = { showDatePicker.dismissDatePicker() }) { MapLabel(stringResource(R.string.action_close)) }
}

/**
 * The picker reads and writes the caller's state, so the chosen date stays available after the
 * body leaves the composition.
 */
@Composable
private fun ColumnScope.DatePickerBody(datePickerState: DatePickerState) {
    DatePicker(state = datePickerState)
}


/*
 * Hosts an Android map view inside Compose and keeps its map objects in step with the composable's
 * parameters: the user's avatar pin, group member pins, one member's location history drawn as
 * lines, point markers, flags and popups, and circles for saved places. Each kind of map object is
 * created once and kept in a remembered map keyed by member id, track point id, trip index or
 * place id. A LaunchedEffect keyed on the inputs that drive each kind then shows, hides, moves or
 * removes those objects. Avatar bitmaps load on the IO dispatcher, while icons and geometry change
 * back on the effect's own context. Three paths move the camera: the AndroidView update block, a
 * recenter key and a fit key. All three share lastCenter and lastRequestedZoom, so one move does
 * not undo another.
 */
/**
 * Draws the map and reports taps and camera results back through callbacks: onMemberSelected for
 * pin taps, onHistoryTripSelected for trip taps, onZoomChanged when a camera move finishes, and
 * onCameraFitted after a fit. recenterKey and cameraFitKey act as triggers. Their value 0 means
 * "do nothing", and any change to another value runs the matching camera move once. Z-index bands
 * keep the layers apart: member and user pins use 0 to 30, place circles 100, and history objects
 * 1000 to 1007, so history always draws above everything else.
 */
@Composable
fun YandexMapView(
    modifier: Modifier = Modifier,
    center: Point,
    userPoint: Point?,
    userName: String,
    userAvatarUrl: String?,
    authToken: String?,
    groupMembers: List<GroupMember>,
    currentUserId: Long?,
    zoom: Float = 17f,
    highlightedMemberId: Long? = null,
    recenterKey: Int = 0,
    followEnabled: Boolean = true,
    historyMode: Boolean = false,
    historyPoints: List<MemberTrackPoint> = emptyList(),
    historyTrips: List<TrackTrip> = emptyList(),
    historyTripsMode: Boolean = false,
    selectedTripIndex: Int? = null,
    onHistoryTripSelected: (Int?) -> Unit = {},
    historyDateIsToday: Boolean = false,
    historyMemberId: Long? = null,
    historyMemberName: String? = null,
    historyMemberAvatarUrl: String? = null,
    historyMemberOnline: Boolean = true,
    places: List<Place> = emptyList(),
    cameraFitKey: Int = 0,
    cameraFitPoints: List<Point> = emptyList(),
    cameraFitBottomCover: Float = 0.25f,
    cameraFitEdgePadding: Float = 0.06f,
    onCameraFitted: (Point, Float) -> Unit = { _, _ -> },
    onMemberSelected: (Long?) -> Unit = {},
    onZoomChanged: (Float) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The MapView is built once per composition and keyed into every remember(mapView) below, so
    // all placemarks, polylines and bookkeeping maps live exactly as long as this view.
    val mapView = remember { MapView(context) }
    val mapObjects = remember(mapView) { mapView.mapWindow.map.mapObjects }
    // The user's own pin is one placemark reused for the whole lifetime of the view; its position
    // and icon are refreshed by the user effect rather than recreated.
    val userPlacemark = remember(mapView) { mapObjects.addPlacemark() }
    // Member pins, their icon signatures and their tap listeners are all keyed by member id and
    // must be added and removed together; the stale-id loop in the member effect does this.
    val memberPlacemarks = remember(mapView) { mutableMapOf<Long, PlacemarkMapObject>() }
    // Holds the signature string each member pin was last drawn with, so a pin bitmap is rebuilt
    // only when that signature changes.
    val memberPinMeta = remember(mapView) { mutableMapOf<Long, String>() }
    val memberTapListeners = remember(mapView) { mutableMapOf<Long, MapObjectTapListener>() }
    // selectedPinVersion is bumped on every selection so the z-order effect reruns even when the
    // same id is tapped twice.
    var selectedPinId by remember { mutableStateOf<Long?>(null) }
    var selectedPinVersion by remember { mutableStateOf(0) }
    // Spread-out positions for members who share a spot, keyed by member id; members missing from
    // this map are drawn at their real coordinates.
    var offsetPoints by remember { mutableStateOf<Map<Long, Point>>(emptyMap()) }

    val userTapListener = remember(mapView) {
        // Selecting the user's pin lowers every member pin to z 0 and lifts the user pin to 30,
        // above a selected member pin at 10.
        MapObjectTapListener { _, _ ->
            selectedPinId = currentUserId
            selectedPinVersion += 1
            onMemberSelected(currentUserId)
            memberPlacemarks.values.forEach { it.zIndex = 0f }
            userPlacemark.zIndex = 30f
            true
        }
    }

    // Ensures the user tap listener is attached only once, even though the user effect reruns on
    // every position or avatar change.
    var userTapAttached by remember { mutableStateOf(false) }
    var cameraInitialized by remember { mutableStateOf(false) }
    // lastRequestedZoom and lastCenter record the camera most recently applied or finished. The
    // update block compares the incoming center and zoom against them to decide whether a move is
    // needed.
    var lastRequestedZoom by remember { mutableStateOf(zoom) }
    var lastCenter by remember { mutableStateOf(center) }
    // rememberUpdatedState lets listeners created once still call the newest callbacks passed in
    // by the caller.
    val currentOnZoomChanged by rememberUpdatedState(onZoomChanged)
    val currentOnCameraFitted by rememberUpdatedState(onCameraFitted)

    val cameraListener = remember(mapView) {
        // Only finished moves are reported, so a pinch or fling sends one zoom value rather than a
        // stream. Storing it in lastRequestedZoom means that a zoom parameter passed back equal to
        // it does not make the update block move the camera again.
        CameraListener { _, position, _, finished ->
            if (finished) {
                lastRequestedZoom = position.zoom
                currentOnZoomChanged(position.zoom)
            }
        }
    }

    // The camera listener is added when the view is created and removed when it leaves
    // composition, so it is never registered twice.
    DisposableEffect(mapView) {
        mapView.mapWindow.map.addCameraListener(cameraListener)
        onDispose {
            mapView.mapWindow.map.removeCameraListener(cameraListener)
        }
    }

    // Unselected pins take their border from the theme outline color; highlighted pins and the
    // history end pin use the fixed selected color.
    val pinOuterBorderColor = MaterialTheme.colorScheme.outline.toArgb()
    val selectedOuterBorderColor = Color(0xFFE53935).toArgb()
    val historyStrokeColor = Color(0xFF1E88E5).toArgb()

    val historyPolyline = remember(mapView) { mapObjects.addPolyline(Polyline(ArrayList())) }
    val historyTripPolylines = remember(mapView) { mutableListOf<PolylineMapObject>() }
    val historyTripIndex = remember(mapView) { mutableMapOf<MapObject, Int>() }
    val historyStopPlacemarks = remember(mapView) { mutableMapOf<Int, PlacemarkMapObject>() }
    var historyStartFlag by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    var historyFinishFlag by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    var historyStartDot by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    var historyFinishDot by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    // History icon bitmaps are drawn once per map view and shared by every marker that uses them.
    val historyStopBitmap = remember(mapView) { createHistoryStopBitmap(context) }
    val historyFlagBitmap = remember(mapView) { createHistoryFlagBitmap(context) }
    val historyEndpointBitmap = remember(mapView) { createHistoryEndpointBitmap(context) }
    // Tap listeners below are created once, so they read the selected trip, the trips mode and the
    // selection callback through these holders to see current values at tap time.
    val selectedTripIndexState = rememberUpdatedState(selectedTripIndex)
    val historyTripsModeState = rememberUpdatedState(historyTripsMode)
    val onHistoryTripSelectedState = rememberUpdatedState(onHistoryTripSelected)

    // Tapping a trip line selects that trip; tapping the selected one clears the selection.
    val historyTripTapListener = remember(mapView) {
        // The tapped object is looked up in historyTripIndex. Objects not in it, such as spare
        // pool polylines, return false, so the tap is not consumed here.
        MapObjectTapListener { mapObject, _ ->
            val index = historyTripIndex[mapObject] ?: return@MapObjectTapListener false
            onHistoryTripSelectedState.value(if (selectedTripIndexState.value == index) null else index)
            true
        }
    }

    // History point placemarks, their tap listeners and their trip indices are keyed by track
    // point id and cleaned up together by the stale loop near the end of the history effect.
    val historyPointPlacemarks = remember(mapView) { mutableMapOf<Long, PlacemarkMapObject>() }
    val historyPointTapListeners = remember(mapView) { mutableMapOf<Long, MapObjectTapListener>() }
    val historyPointTripIndex = remember(mapView) { mutableMapOf<Long, Int>() }
    val historyPointBitmap = remember(mapView) { createHistoryPointBitmap(context) }
    val historyArrowBitmap = remember(mapView) { createHistoryArrowBitmap(context) }
    // At most one time popup exists at a time; it is removed before a new one is added and
    // whenever points are hidden.
    var historyPopupPlacemark by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    var historyEndPlacemark by remember(mapView) { mutableStateOf<PlacemarkMapObject?>(null) }
    // Signature of the current end-pin icon, used to skip reloading the avatar when nothing it
    // depends on has changed.
    var historyEndPinMeta by remember(mapView) { mutableStateOf<String?>(null) }
    // Formats popup times as 24-hour hours and minutes in the device's default zone.
    val historyTimeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm") }

    // MapView must receive start and stop calls to render; forwarding ON_START and ON_STOP from
    // the host lifecycle ties map rendering to screen visibility.
    DisposableEffect(mapView, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }

    // factory returns the remembered MapView, so recomposition reuses the same view and its
    // objects instead of building a new map.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { view ->
            val centerChanged =
                lastCenter.latitude != center.latitude || lastCenter.longitude != center.longitude
            if (!cameraInitialized || centerChanged || lastRequestedZoom != zoom) {
                // The move keeps the current azimuth and tilt and changes only the target and
                // zoom. The first update always moves, because cameraInitialized starts false.
                val cp = view.map.cameraPosition
                view.map.move(CameraPosition(center, zoom, cp.azimuth, cp.tilt))
                lastCenter = center
                lastRequestedZoom = zoom
                cameraInitialized = true
            }
        }
    )

    // Keyed only on recenterKey, so a new userPoint alone does not move the camera. Key 0, the
    // initial value, is skipped. The move takes a zero-duration animation, so it is an immediate
    // jump to the user at the requested zoom.
    LaunchedEffect(recenterKey) {
        if (recenterKey != 0 && userPoint != null) {
            val cp = mapView.map.cameraPosition
            mapView.map.move(
                CameraPosition(userPoint, zoom, cp.azimuth, cp.tilt),
                Animation(Animation.Type.LINEAR, 0f),
                null
            )
        }
    }

    // Fits the camera to cameraFitPoints inside a screen rectangle that leaves edge padding and a
    // bottom band for whatever covers the map's lower part.
    LaunchedEffect(cameraFitKey, cameraFitPoints, cameraFitBottomCover, cameraFitEdgePadding) {
        if (cameraFitKey == 0 || cameraFitPoints.isEmpty()) return@LaunchedEffect
        // boundingBoxForPoints may return null, and then no fit happens.
        val box = boundingBoxForPoints(cameraFitPoints) ?: return@LaunchedEffect
        // The map window may not be laid out yet; wait up to 2 s for a size.
        var tries = 0
        while (mapView.mapWindow.width() <= 0 && tries < 40) {
            delay(50L)
            tries++
        }
        val mapWindow = mapView.mapWindow
        val width = mapWindow.width().toFloat()
        val height = mapWindow.height().toFloat()
        // If the window still has no size after waiting, the fit is dropped rather than computed
        // against a zero-sized rectangle.
        if (width <= 0f || height <= 0f) return@LaunchedEffect

        // Worked example for a 1080×2000 window with defaults: padding = 1080 × 0.06 = 64.8 px
        // (clamped to 2–15 % and at least 8 px), bottomInset = 0.25 × 2000 = 500 px. That gives
        // right = 1015.2 and bottom = 2000 − 500 − 64.8 = 1435.2.
        val safePad =
            (kotlin.math.min(width, height) * cameraFitEdgePadding.coerceIn(0.02f, 0.15f)).coerceAtLeast(8f)
        val bottomInset = (cameraFitBottomCover.coerceIn(0f, 0.55f) * height).coerceAtLeast(0f)
        val right = width - safePad
        // The fit rectangle must extend past 32 px beyond the padding in both directions.
        // Otherwise the window is too small and the fit is skipped.
        val minExtent = 32f + safePad
        val bottom = (height - bottomInset - safePad).coerceAtLeast(minExtent)
        if (right <= minExtent || bottom <= minExtent) return@LaunchedEffect

        val fitRect = ScreenRect(
            ScreenPoint(safePad, safePad),
            ScreenPoint(right, bottom)
        )
        // Asks the map for the camera that frames the box inside fitRect with azimuth and tilt 0.
        var cameraPosition = mapView.map.cameraPosition(
            Geometry.fromBoundingBox(box),
            0f,
            0f,
            fitRect
        )
        // Zoom is capped at 16 so one point or a tight cluster is not shown too close. A fitted
        // 18.3 becomes 16. The 0.01 tolerance leaves near-equal values such as 16.005 unchanged
        // rather than rebuilding the position.
        val zoomCapped = cameraPosition.zoom.coerceAtMost(16f)
        if (zoomCapped < cameraPosition.zoom - 0.01f) {
            cameraPosition = CameraPosition(
                cameraPosition.target,
                zoomCapped,
                cameraPosition.azimuth,
                cameraPosition.tilt
            )
        }

        mapView.map.move(
            cameraPosition,
            Animation(Animation.Type.SMOOTH, 0.35f),
            null
        )

        // Recording the fitted target and zoom as the last applied camera means the update block
        // moves again only if center or zoom then differ from them. The caller learns the result
        // through onCameraFitted.
        lastCenter = cameraPosition.target
        lastRequestedZoom = cameraPosition.zoom
        currentOnCameraFitted(cameraPosition.target, cameraPosition.zoom)
    }

    // Keeps the user's pin in place and redraws its icon. It reruns when the position, avatar,
    // token, name, highlight or history mode changes.
    LaunchedEffect(userPoint, userAvatarUrl, authToken, userName, highlightedMemberId, historyMode) {
        val point = userPoint
        if (point == null) {
            userPlacemark.isVisible = false
            return@LaunchedEffect
        }
        userPlacemark.geometry = point
        userPlacemark.isVisible = true
        // The avatar is fetched off the main thread. Then the pin bitmap and icon are set back on
        // this effect's context.
        val url = resolveAvatarRequestUrl(userAvatarUrl)
        val avatarBitmap = withContext(Dispatchers.IO) {
            loadAvatarBitmap(context, url, authToken, currentUserId)
        }
        val isHighlighted = highlightedMemberId != null && highlightedMemberId == currentUserId
        val outerBorderColor =
            if (isHighlighted) {
                selectedOuterBorderColor
            } else {
                pinOuterBorderColor
            }
        // A highlighted pin is drawn at double scale with the selected border color.
        val pinScale = if (isHighlighted) 2f else 1f
        val bitmap = createAvatarPinBitmap(
            context,
            avatarBitmap,
            userName,
            48.dp.value,
            outerBorderColor,
            pinScale,
            false
        )
        userPlacemark.setIcon(ImageProvider.fromBitmap(bitmap))
        // Anchor (0.5, 1) puts the bottom-center of the icon, the pin tip, on the coordinate.
        userPlacemark.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 1f)))
        // The listener is attached only once a user id exists, because the tap handler reports
        // that id as the selection.
        if (!userTapAttached && currentUserId != null) {
            userPlacemark.addTapListener(userTapListener)
            userTapAttached = true
        }
    }

    // Syncs member pins with groupMembers. It spreads co-located pins, creates or moves
    // placemarks, attaches tap listeners once per id, follows the highlighted member, redraws
    // icons whose signature changed, and removes pins for members no longer shown.
    LaunchedEffect(groupMembers, authToken, currentUserId, highlightedMemberId, historyMode) {
        if (historyMode) {
            // In history mode member pins are only hidden, not removed, so leaving history mode
            // shows them again without reloading avatars unless their signature changed.
            memberPlacemarks.values.forEach { it.isVisible = false }
            offsetPoints = emptyMap()
            return@LaunchedEffect
        }
        val seenIds = mutableSetOf<Long>()
        val visible = groupMembers.filter { it.viewAllowed }
        val withPos = visible.filter { it.lastLatitude != null && it.lastLongitude != null }
        // Members are grouped by the key latLonKey builds from their last coordinates; only groups
        // with more than one member get offsets.
        val byPos = withPos.groupBy { latLonKey(it.lastLatitude!!, it.lastLongitude!!) }
        // Members sharing the same spot get their pins spread around it.
        val offsets = mutableMapOf<Long, Point>()
        for (group in byPos.values) {
            if (group.size > 1) {
                // Sorting by id gives each member a stable index in its group whatever order
                // groupMembers arrives in, so pins keep their places between updates.
                val sorted = group.sortedBy { it.id }
                sorted.forEachIndexed { index, member ->
                    val base = Point(member.lastLatitude!!, member.lastLongitude!!)
                    offsets[member.id] = offsetPoint(base, index, sorted.size)
                }
            }
        }
        offsetPoints = offsets

        for (member in visible) {
            // The current user is drawn by userPlacemark, so no member pin is made for them.
            if (currentUserId != null && member.id == currentUserId) continue
            val lat = member.lastLatitude
            val lon = member.lastLongitude
            if (lat == null || lon == null) continue
            val id = member.id
            seenIds.add(id)
            val point = offsetPoints[id] ?: Point(lat, lon)
            // getOrPut creates a placemark only the first time an id is seen; later runs move the
            // existing one.
            val placemark = memberPlacemarks.getOrPut(id) { mapObjects.addPlacemark() }
            placemark.geometry = point
            placemark.isVisible = true
            placemark.zIndex = 0f
            // A listener is made and attached only the first time the id is seen. It is kept in
            // memberTapListeners so the same id never gets a second listener.
            if (!memberTapListeners.containsKey(id)) {
                val listener =
                    MapObjectTapListener { _, _ ->
                        selectedPinId = id
                        selectedPinVersion += 1
                        onMemberSelected(id)
                        for ((otherId, other) in memberPlacemarks) {
                            other.zIndex = if (otherId == id) 10f else 0f
                        }
                        userPlacemark.zIndex = if (currentUserId != null && id == currentUserId) 10f else 0f
                        true
                    }
                memberTapListeners[id] = listener
                placemark.addTapListener(listener)
            }
            // When following, the camera jumps to the highlighted member's drawn point, including
            // any spread offset, at the current zoom, and it does so each time this effect reruns.
            if (followEnabled) {
                if (highlightedMemberId != null && highlightedMemberId == id) {
                    val cp = mapView.map.cameraPosition
                    mapView.map.move(
                        CameraPosition(point, cp.zoom, cp.azimuth, cp.tilt),
                        Animation(Animation.Type.LINEAR, 0f),
                        null
                    )
                }
            }
            val isHighlighted = highlightedMemberId != null && id == highlightedMemberId
            // The signature holds everything the pin bitmap depends on: avatar, name, highlight,
            // online state and view permission. A change to any of them forces a reload; equal
            // signatures skip the network and the drawing work.
            val signature =
                "${member.avatarUrl}|${member.name}|$isHighlighted|${member.isOnline}|${member.viewAllowed}"
            if (memberPinMeta[id] != signature) {
                val resolvedUrl = resolveAvatarRequestUrl(member.avatarUrl)
                val avatarBitmap = withContext(Dispatchers.IO) {
                    loadAvatarBitmap(context, resolvedUrl, authToken, member.id)
                }
                val pinHighlighted = highlightedMemberId != null && id == highlightedMemberId
                val outerBorderColor = if (pinHighlighted) {
                    selectedOuterBorderColor
                } else {
                    pinOuterBorderColor
                }
                val scale = if (pinHighlighted) 2f else 1f
                // Offline members and members whose view is not allowed get a dimmed pin.
                val dimmed = !member.viewAllowed || !member.isOnline
                val bitmap = createAvatarPinBitmap(
                    context,
                    avatarBitmap,
                    member.name,
                    48.dp.value,
                    outerBorderColor,
                    scale,
                    dimmed
                )
                placemark.setIcon(ImageProvider.fromBitmap(bitmap))
                placemark.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 1f)))
                memberPinMeta[id] = signature
            }
        }
        // Ids not reached this pass had no position, lost view permission, left the list or are
        // the current user. Their placemark is removed from the map and from all three maps.
        for (staleId in memberPlacemarks.keys - seenIds) {
            memberPlacemarks[staleId]?.let { mapObjects.remove(it) }
            memberPlacemarks.remove(staleId)
            memberPinMeta.remove(staleId)
            memberTapListeners.remove(staleId)
        }
    }

    // Keeps the local selection in step with a highlight set from outside; the version bump makes
    // the z-order effect below rerun.
    LaunchedEffect(highlightedMemberId) {
        if (highlightedMemberId != selectedPinId) {
            selectedPinId = highlightedMemberId
            selectedPinVersion += 1
        }
    }

    // Recomputes z-order after any selection change. The selected member is at 10 and others at 0.
    // The user pin is at 30 when selected, 20 when nothing is highlighted (above every member),
    // and 0 when a member is highlighted or history mode is on.
    LaunchedEffect(selectedPinId, selectedPinVersion, currentUserId, highlightedMemberId, historyMode) {
        memberPlacemarks.forEach { (id, placemark) ->
            val selectedId = selectedPinId
            placemark.zIndex = if (selectedId != null && id == selectedId) 10f else 0f
        }
        userPlacemark.zIndex = when {
            historyMode -> 0f
            currentUserId != null && selectedPinId == currentUserId -> 30f
            highlightedMemberId == null -> 20f
            else -> 0f
        }
    }

    // Draws the history of one member. In normal mode that is a single thin line; in trips mode
    // there are per-trip colored lines with stop markers and start and finish flags or dots. It
    // also draws track point markers with tap popups at zoom 14 and above, and an avatar end pin
    // at the latest fresh point of today.
    LaunchedEffect(
        historyMode,
        historyPoints,
        historyTrips,
        historyTripsMode,
        selectedTripIndex,
        historyDateIsToday,
        historyMemberId,
        historyMemberName,
        historyMemberAvatarUrl,
        historyMemberOnline,
        authToken,
        zoom
    ) {
        // Removes the end pin entirely and clears its signature, so the next time it is shown its
        // icon is rebuilt.
        fun clearHistoryEndPin() {
            historyEndPlacemark?.let {
                it.isVisible = false
                mapObjects.remove(it)
            }
            historyEndPlacemark = null
            historyEndPinMeta = null
        }

        // Hides every line, stop, flag and dot without removing them, so they can be reused when
        // history is shown again.
        fun hideTripChrome() {
            historyPolyline.isVisible = false
            historyTripPolylines.forEach { it.isVisible = false }
            historyStopPlacemarks.values.forEach { it.isVisible = false }
            historyStartFlag?.isVisible = false
            historyFinishFlag?.isVisible = false
            historyStartDot?.isVisible = false
            historyFinishDot?.isVisible = false
        }

        // Leaving history mode or having no points tears down point markers, the popup and the end
        // pin. Line and flag objects are only hidden.
        if (!historyMode || historyPoints.isEmpty()) {
            hideTripChrome()
            for (placemark in historyPointPlacemarks.values) {
                placemark.isVisible = false
                mapObjects.remove(placemark)
            }
            historyPointPlacemarks.clear()
            historyPointTapListeners.clear()
            historyPointTripIndex.clear()
            historyPopupPlacemark?.let { popup ->
                popup.isVisible = false
                mapObjects.remove(popup)
            }
            historyPopupPlacemark = null
            clearHistoryEndPin()
            return@LaunchedEffect
        }

        // Points are thinned with filterNearbyPoints before drawing; trip lines and trip points
        // below are thinned the same way.
        val displayPoints = filterNearbyPoints(historyPoints, 35.0)
        val lastPoint = displayPoints.lastOrNull()
        // The last point counts as live when it is at most 30 minutes old.
        val lastPointFresh =
            lastPoint != null && System.currentTimeMillis() - lastPoint.timestampMillis <= 1_800_000L
        // Point markers depend on the zoom parameter, not the live camera zoom, so they update
        // when the caller passes a new zoom.
        val showPoints = zoom >= 14f
        val tripsActive = historyTripsMode && historyTrips.isNotEmpty()
        val selectedTrip =
            if (tripsActive && selectedTripIndex != null) historyTrips.getOrNull(selectedTripIndex) else null
        // The end pin is allowed only if the latest point belongs to the selected trip. Without a
        // selection, or outside trips mode, this is always true.
        val lastPointInSelection =
            if (tripsActive && selectedTrip != null) {
                selectedTrip.points.any { lastPoint != null && it.id == lastPoint.id }
            } else {
                true
            }
        val showEndPin =
            historyDateIsToday && lastPointFresh && !historyMemberName.isNullOrBlank() && lastPointInSelection

        // Pairs keep each trip's original index, so colors, tap lookups and stop keys match
        // between the all-trips and single-trip views.
        val shownTrips: List<Pair<Int, TrackTrip>> = when {
            !tripsActive -> emptyList()
            selectedTripIndex != null && selectedTrip != null -> listOf(selectedTripIndex to selectedTrip)
            else -> historyTrips.mapIndexed { index, trip -> index to trip }
        }
        // Each shown point carries its trip index, or null outside trips mode, so a tap can select
        // the trip it belongs to.
        val shownPoints: List<Pair<MemberTrackPoint, Int?>> = when {
            !tripsActive -> displayPoints.map { it to null }
            shownTrips.isEmpty() -> listOf(historyPoints.last() to null)
            else -> shownTrips.flatMap { (tripIndex, trip) ->
                filterNearbyPoints(trip.points, 35.0).map { it to tripIndex }
            }
        }

        if (!tripsActive) {
            historyTripPolylines.forEach { it.isVisible = false }
            historyStopPlacemarks.values.forEach { it.isVisible = false }
            historyStartFlag?.isVisible = false
            historyFinishFlag?.isVisible = false
            historyStartDot?.isVisible = false
            historyFinishDot?.isVisible = false
            // Outside trips mode, a single line joins all thinned points; with fewer than two
            // points it is hidden.
            historyPolyline.geometry = Polyline(displayPoints.map { Point(it.latitude, it.longitude) })
            historyPolyline.strokeColor = historyStrokeColor
            historyPolyline.strokeWidth = 1.5f
            historyPolyline.turnRadius = 0f
            historyPolyline.zIndex = 1000f
            historyPolyline.isVisible = displayPoints.size >= 2
        } else {
            historyPolyline.isVisible = false
            // The trip polyline pool only grows. New lines get the shared tap listener and fixed
            // style once, and later runs only change geometry, color and visibility.
            while (historyTripPolylines.size < historyTrips.size) {
                val polyline = mapObjects.addPolyline(Polyline(ArrayList()))
                polyline.addTapListener(historyTripTapListener)
                polyline.turnRadius = 0f
                polyline.strokeWidth = 5f
                polyline.zIndex = 1000f
                historyTripPolylines.add(polyline)
            }
            historyTrips.forEachIndexed { index, trip ->
                val polyline = historyTripPolylines[index]
                historyTripIndex[polyline] = index
                val linePoints = filterNearbyPoints(trip.linePoints, 35.0)
                // A trip line is hidden when another trip is selected or when fewer than two
                // points remain after thinning.
                if (selectedTripIndex != null && selectedTripIndex != index || linePoints.size < 2) {
                    polyline.isVisible = false
                } else {
                    polyline.geometry = Polyline(linePoints.map { Point(it.latitude, it.longitude) })
                    // Each trip gets its color from its index through trackTripArgb, so a trip
                    // keeps its color when it is shown alone.
                    polyline.strokeColor = trackTripArgb(index)
                    polyline.isVisible = true
                }
            }
            // Pool lines beyond the current trip count are hidden and dropped from
            // historyTripIndex, so taps on them fall through.
            for (index in historyTrips.size until historyTripPolylines.size) {
                val polyline = historyTripPolylines[index]
                polyline.isVisible = false
                historyTripIndex.remove(polyline)
            }

            // Parking stops between trips are shown only when no single trip is selected.
            val shownStops = mutableSetOf<Int>()
            if (selectedTripIndex == null) {
                historyTrips.forEachIndexed { index, trip ->
                    val stop = trip.breakBefore?.takeIf { it.parked }
                    if (stop != null) {
                        shownStops.add(index)
                        val stopPoint = Point(stop.latitude, stop.longitude)
                        val placemark = historyStopPlacemarks.getOrPut(index) {
                            mapObjects.addPlacemark(stopPoint).also {
                                it.setIcon(ImageProvider.fromBitmap(historyStopBitmap))
                                it.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 0.5f)))
                                it.zIndex = 1004f
                            }
                        }
                        placemark.geometry = stopPoint
                        placemark.isVisible = true
                    }
                }
            }
            // Unlike trip lines, stop markers not shown this run are removed from the map, not
            // just hidden.
            for (index in historyStopPlacemarks.keys - shownStops) {
                historyStopPlacemarks.remove(index)?.let { mapObjects.remove(it) }
            }

            val lastIndex = historyTrips.lastIndex
            // With three trips: no selection shows both flags; selecting trip 0 shows the start
            // flag and a finish dot; selecting trip 1 shows a start dot and a finish dot;
            // selecting trip 2 shows a start dot and the finish flag.
            val showStartFlag =
                historyTrips.isNotEmpty() && (selectedTripIndex == null || selectedTripIndex == 0)
            val showFinishFlag =
                historyTrips.isNotEmpty() &&
                    (selectedTripIndex == null || selectedTripIndex == lastIndex) &&
                    !showEndPin
            val showStartDot = selectedTripIndex != null && selectedTripIndex != 0
            val showFinishDot = selectedTripIndex != null && selectedTripIndex != lastIndex
            val firstTrip = selectedTrip ?: historyTrips.firstOrNull()
            val lastTrip = selectedTrip ?: historyTrips.lastOrNull()
            // placeHistoryMarker receives the current marker and whether to show it; its result is
            // stored back so the next run reuses the same object.
            historyStartFlag = placeHistoryMarker(
                mapObjects,
                historyStartFlag,
                showStartFlag,
                firstTrip?.points?.firstOrNull(),
                historyFlagBitmap,
                PointF(0.15f, 1f),
                1005f
            )
            historyFinishFlag = placeHistoryMarker(
                mapObjects,
                historyFinishFlag,
                showFinishFlag,
                lastTrip?.points?.lastOrNull(),
                historyFlagBitmap,
                PointF(0.15f, 1f),
                1005f
            )
            historyStartDot = placeHistoryMarker(
                mapObjects,
                historyStartDot,
                showStartDot,
                firstTrip?.points?.firstOrNull(),
                historyEndpointBitmap,
                PointF(0.5f, 0.5f),
                1005f
            )
            historyFinishDot = placeHistoryMarker(
                mapObjects,
                historyFinishDot,
                showFinishDot,
                lastTrip?.points?.lastOrNull(),
                historyEndpointBitmap,
                PointF(0.5f, 0.5f),
                1005f
            )
        }

        // Below zoom 14, point markers are hidden but kept, and any popup is removed.
        if (!showPoints) {
            historyPointPlacemarks.values.forEach { it.isVisible = false }
            historyPopupPlacemark?.let { popup ->
                popup.isVisible = false
                mapObjects.remove(popup)
            }
            historyPopupPlacemark = null
        } else {
            val shownIds = mutableSetOf<Long>()
            for ((trackPoint, tripIndex) in shownPoints) {
                val id = trackPoint.id
                val point = Point(trackPoint.latitude, trackPoint.longitude)
                shownIds.add(id)
                if (tripIndex == null) {
                    historyPointTripIndex.remove(id)
                } else {
                    historyPointTripIndex[id] = tripIndex
                }
                // Placemarks are reused per track point id; the geometry is set on every run in
                // case the point moved after thinning.
                val placemark = historyPointPlacemarks.getOrPut(id) { mapObjects.addPlacemark(point) }
                placemark.geometry = point
                // The latest point is hidden when the end pin is shown, because the avatar pin
                // marks that spot instead.
                if (showEndPin && lastPoint != null && trackPoint.id == lastPoint.id) {
                    placemark.isVisible = false
                    continue
                }
                placemark.isVisible = true
                placemark.zIndex = 1001f
                val bearing = trackPoint.bearingDegrees
                // Points with a bearing get an arrow turned by the bearing through
                // RotationType.ROTATE; others get a plain dot.
                if (bearing != null) {
                    placemark.setIcon(ImageProvider.fromBitmap(historyArrowBitmap))
                    placemark.setIconStyle(
                        IconStyle().setAnchor(PointF(0.5f, 0.5f)).setRotationType(RotationType.ROTATE)
                    )
                    placemark.direction = bearing
                } else {
                    placemark.setIcon(ImageProvider.fromBitmap(historyPointBitmap))
                    placemark.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 0.5f)))
                }
                if (!historyPointTapListeners.containsKey(id)) {
                    val listener = MapObjectTapListener { _, _ ->
                        val pointTripIndex = historyPointTripIndex[id]
                        if (historyTripsModeState.value && pointTripIndex != null) {
                            onHistoryTripSelectedState.value(pointTripIndex)
                        }
                        historyPopupPlacemark?.let { popup ->
                            popup.isVisible = false
                            mapObjects.remove(popup)
                        }
                        val time = Instant.ofEpochMilli(trackPoint.timestampMillis)
                            .atZone(ZoneId.systemDefault())
                            .toLocalTime()
                        // Speeds of 5 km/h and below are left out of the popup.
                        val speedKmh = trackPoint.speedMps?.let { it * 3.6f }?.takeIf { it > 5f }
                        val speedLabel = speedKmh?.let { context.getString(R.string.speed_kmh, it.toInt()) }
                        val sleepLabel = context.getString(R.string.motion_sleep)
                        // Missing parts (activity label, speed, sleep flag) are dropped, and the
                        // rest are joined with a middle dot.
                        val parts = listOfNotNull(
                            historyTimeFormatter.format(time),
                            motionActivityLabel(context, trackPoint.activityType),
                            speedLabel,
                            if (trackPoint.sleepSampling == true) sleepLabel else null
                        )
                        val popupBitmap = createHistoryPopupBitmap(context, parts.joinToString(" \u00b7 "))
                        val popup = mapObjects.addPlacemark(point)
                        popup.geometry = point
                        popup.setIcon(ImageProvider.fromBitmap(popupBitmap))
                        // A vertical anchor of 1.2 puts the popup's bottom edge above the point,
                        // so the bubble does not cover the point marker; z 1006 keeps it above
                        // points, stops and flags.
                        popup.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 1.2f)))
                        popup.zIndex = 1006f
                        popup.isVisible = true
                        historyPopupPlacemark = popup
                        true
                    }
                    historyPointTapListeners[id] = listener
                    placemark.addTapListener(listener)
                }
            }
            // Points no longer shown, because of a new trip selection, a new day or new thinning,
            // are removed along with their listener and trip index.
            for (staleId in historyPointPlacemarks.keys - shownIds) {
                historyPointPlacemarks[staleId]?.let { mapObjects.remove(it) }
                historyPointPlacemarks.remove(staleId)
                historyPointTapListeners.remove(staleId)
                historyPointTripIndex.remove(staleId)
            }
        }

        // Without a fresh, eligible latest point, the end pin is removed and the effect ends.
        if (!showEndPin || lastPoint == null) {
            clearHistoryEndPin()
            return@LaunchedEffect
        }
        val endPoint = Point(lastPoint.latitude, lastPoint.longitude)
        // The end pin placemark is created once and reused; z 1007 puts it above every other
        // history object.
        val endPlacemark = historyEndPlacemark ?: mapObjects.addPlacemark(endPoint).also {
            historyEndPlacemark = it
        }
        endPlacemark.geometry = endPoint
        endPlacemark.isVisible = true
        endPlacemark.zIndex = 1007f
        // Including the last point's id rebuilds the icon whenever a newer point becomes the
        // latest, as well as on avatar, name or online changes.
        val signature = "$historyMemberAvatarUrl|$historyMemberName|$historyMemberOnline|${lastPoint.id}"
        if (historyEndPinMeta == signature) return@LaunchedEffect
        val resolvedUrl = resolveAvatarRequestUrl(historyMemberAvatarUrl)
        val avatarBitmap = withContext(Dispatchers.IO) {
            loadAvatarBitmap(context, resolvedUrl, authToken, historyMemberId)
        }
        // The end pin is always drawn highlighted, at double scale with the selected border, and
        // is dimmed when the member is offline.
        endPlacemark.setIcon(
            ImageProvider.fromBitmap(
                createAvatarPinBitmap(
                    context,
                    avatarBitmap,
                    historyMemberName ?: "",
                    48.dp.value,
                    selectedOuterBorderColor,
                    2f,
                    !historyMemberOnline
                )
            )
        )
        endPlacemark.setIconStyle(IconStyle().setAnchor(PointF(0.5f, 1f)))
        historyEndPinMeta = signature
    }

    val placeCircles = remember(mapView) { mutableMapOf<Long, CircleMapObject>() }

    // Syncs one circle per place: circles for removed places are deleted first, and then each
    // remaining place is created or moved to its current center and radius.
    LaunchedEffect(places) {
        val ids = places.map { it.id }.toSet()
        for (staleId in placeCircles.keys - ids) {
            placeCircles[staleId]?.let { mapObjects.remove(it) }
            placeCircles.remove(staleId)
        }
        for (place in places) {
            val point = Point(place.latitude, place.longitude)
            val circle = placeCircles.getOrPut(place.id) {
                mapObjects.addCircle(Circle(point, place.radiusMeters.toFloat()))
            }
            circle.geometry = Circle(point, place.radiusMeters.toFloat())
            // Fill and stroke share one RGB; alpha 30 of 255 keeps the fill faint, and alpha 150
            // makes the border stand out. Z 100 keeps circles above member pins but below history.
            circle.fillColor = android.graphics.Color.argb(30, 33, 150, 243)
            circle.strokeColor = android.graphics.Color.argb(150, 33, 150, 243)
            circle.strokeWidth = 2f
            circle.zIndex = 100f
            circle.isVisible = true
        }
    }
}


/*
 * Private helpers for a MapKit map screen in Compose. Thin accessors read and write MutableState
 * values, and tap handlers turn placemark taps into selection state. Disposable effects tie a
 * MapView's camera listener and start/stop calls to composition and the host lifecycle, and
 * moveCameraIfNeeded keeps the camera on a followed point. The rest is a set of track-cleaning
 * steps, each taking and returning a list of MemberTrackPoint, that drop inaccurate fixes,
 * outliers, short spikes and points that sit too close together.
 */
@Suppress("unused")
private fun ignorePointZoom(point: Point, zoom: Float) = Unit

@Suppress("unused")
private fun ignoreFloatChange(value: Float) = Unit

@Suppress("unused")
private fun ignoreIntegerChange(value: Int?) = Unit

@Suppress("unused")
private fun ignoreLongChange(value: Long?) = Unit

/**
 * These accessors only read or write the state's value; a write to a Compose MutableState makes
 * readers of that state recompose.
 */
private fun getPointState(state: MutableState<Point?>): Point? {
    return state.value
}

private fun setZoomState(state: MutableState<Float>, zoom: Float) {
    state.value = zoom
}

private fun getLongState(state: MutableState<Long?>): Long? {
    return state.value
}

private fun getIntState(state: MutableState<Int>): Int {
    return state.value
}

private fun setIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getGroupPointsState(state: MutableState<Map<Long, Point>>): Map<Long, Point> {
    return state.value
}

/**
 * Stores the tapped id and bumps markerClickSignal, so observers of the counter see a change even
 * when the same id is tapped twice and selectedPeykaId keeps an equal value. Returns true to
 * report the tap as handled.
 */
private fun onPlacemarkTapped(
    id: Long,
    onSelectPeyká: (Long?) -> Unit,
    groupMarkers: Map<Long, PlacemarkMapObject>,
    marker: PlacemarkMapObject,
    selectedPeykaId: MutableState<Long?>,
    markerClickSignal: MutableState<Int>,
    mapObject: MapObject,
    point: Point
): Boolean {
    selectedPeykaId.value = id
    setIntState(markerClickSignal, getIntState(markerClickSignal) + 1)
    onSelectPeyká(id)
    // Every group marker is reset to zIndex 0 first, so only the most recently tapped marker stays
    // raised.
    groupMarkers.forEach { (markerId, markerObject) ->
        markerId.toLong()
        markerObject.zIndex = 0f
    }
    // The tapped marker is drawn above the other group markers
    marker.zIndex = 30f
    return true
}

private fun getFlagState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFollowState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFollowState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getZoomState(state: MutableState<Float>): Float {
    return state.value
}

/**
 * Only finished gesture moves count as a user zoom; camera moves made from code carry a different
 * reason and are ignored, so programmatic follow moves do not overwrite lastUserZoom.
 */
private fun onCameraPositionChanged(
    lastUserZoom: MutableState<Float>,
    currentUserZoom: State<(Float) -> Unit>,
    map: com.yandex.mapkit.map.Map,
    cp: CameraPosition,
    reason: CameraUpdateReason,
    finished: Boolean
) {
    if (reason == CameraUpdateReason.GESTURES && finished) {
        setZoomState(lastUserZoom, cp.zoom)
        // The callback is read from State at call time, so a listener created once still calls the
        // latest lambda.
        currentUserZoom.value.invoke(cp.zoom)
    }
}

/**
 * The same listener object must be passed for removal to match. On dispose the listener is
 * removed, so it lives only as long as the effect.
 */
private fun DisposableEffectScope.addCameraListenerEffect(
    mapView: MapView,
    userZoomListener: CameraListener
): DisposableEffectResult {
    mapView.map.addCameraListener(userZoomListener)
    return onDispose { mapView.map.removeCameraListener(userZoomListener) }
}

private fun getSelectedMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getMyMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getCurrentMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getHeadMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun onMarkerTapped(
    markerToUser: Map<MapObject, Int>,
    selectedUserId: State<Int?>,
    onSelectUser: State<(Int?) -> Unit>,
    mapObject: MapObject,
    point: Point
): Boolean {
    // A map object with no user entry returns false, so the tap is not reported as handled here.
    val uid = markerToUser[mapObject] ?: return false
    // Tapping the already selected user clears the selection
    onSelectUser.value(if (selectedUserId.value == uid) null else uid)
    return true
}

private fun getTrailMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getAvatarMarker(state: MutableState<PlacemarkMapObject?>): PlacemarkMapObject? {
    return state.value
}

private fun getStringState(state: MutableState<String?>): String? {
    return state.value
}

private fun DisposableEffectScope.lifecycleMapEffect(
    lifecycle: Lifecycle,
    mapView: MapView
): DisposableEffectResult {
    // The map's onStart/onStop follow the lifecycle's ON_START and ON_STOP events. On dispose the
    // observer is removed and the map is stopped, so a MapView leaving composition is not left
    // running.
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(mapView, owner, event)
    }
    lifecycle.addObserver(observer)
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        mapView.onStart()
    }
    return onDispose {
        lifecycle.removeObserver(observer)
        mapView.onStop()
    }
}

private fun onLifecycleEvent(mapView: MapView, owner: LifecycleOwner, event: Lifecycle.Event) {
    // All other lifecycle events are ignored.
    when (event) {
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> Unit
    }
}

/**
 * On the first call while not following, it jumps to the target with azimuth and tilt set to 0 and
 * turns following on. After that it moves only if the target differs from lastUserPoint or the
 * zoom differs from followZoom by more than 0.01, keeping the current azimuth and tilt. For
 * example, with followZoom 15 and effectiveZoom 15.005, only a new target causes a move. The
 * zero-length animation makes each move instant.
 */
private fun moveCameraIfNeeded(
    target: Point,
    effectiveZoom: Float,
    isFollowingUser: MutableState<Boolean>,
    followZoom: MutableState<Float>,
    lastUserPoint: MutableState<Point?>,
    mapView: MapView
) {
    val cp = mapView.map.cameraPosition
    if (!getFollowState(isFollowingUser)) {
        val pos = CameraPosition(target, effectiveZoom, 0f, 0f)
        mapView.map.move(pos, Animation(Animation.Type.LINEAR, 0.0f), null)
        setFollowState(isFollowingUser, true)
        setZoomState(followZoom, effectiveZoom)
        lastUserPoint.value = target
        return
    }
    var lat = cp.target
    // If the zoom did not change, the camera's current zoom is kept, including any zoom the user
    // set by pinching.
    var z = cp.zoom
    var shouldMove = false
    if (target != lastUserPoint.value) {
        lastUserPoint.value = target
        shouldMove = true
        lat = target
    }
    if (abs(effectiveZoom - getZoomState(followZoom)) > 0.01f) {
        shouldMove = true
        z = effectiveZoom
    }
    if (shouldMove) {
        val pos = CameraPosition(lat, z, cp.azimuth, cp.tilt)
        mapView.map.move(pos, Animation(Animation.Type.LINEAR, 0.0f), null)
        setZoomState(followZoom, effectiveZoom)
    }
}

internal fun latLonKey(lat: Double, lon: Double): String {
    // Each coordinate is rounded to five decimal places, so fixes that round to the same values
    // share a key.
    return "%.5f,%.5f".format(lat, lon)
}

/**
 * Thins a track. The first and last points are always kept. Each point in between is kept only if
 * it lies at least minStepMeters from the last kept point, or at least an hour after it. Example:
 * points at 0 m, 4 m and 12 m along a line, followed by an end point, keep 0 m and 12 m, because 4
 * m is under 10 m. One point returns that point alone, and two points return both.
 */
internal fun filterNearbyPoints(points: List<MemberTrackPoint>, minStepMeters: Double = 10.0): List<MemberTrackPoint> {
    // Пустой список возвращаем как есть
    if (points.isEmpty()) return points

    val out = mutableListOf<MemberTrackPoint>()

    // Сохраняем первую точку всегда
    out.add(points.first())

    var lastKept = Point(points.first().latitude, points.first().longitude)

    val maxGapMs = 60L * 60L * 1000L // 60 минут: после долгой паузы точку сохраняем

    for (i in 1 until points.size - 1) {
        val p = Point(points[i].latitude, points[i].longitude)
        val d = distanceMeters(lastKept, p)

        val tsCurMs = points[i].timestampMillis
        val tsLastMs = out.last().timestampMillis
        val gapMs = tsCurMs - tsLastMs

        if (d >= minStepMeters || gapMs >= maxGapMs) {
            out.add(points[i])
            lastKept = p
        }
    }

    // Последнюю точку всегда сохраняем
    if (points.size > 1) out.add(points.last())
    return out
}

/**
 * A missing confidence counts as 0, so it never reaches the threshold of 75.
 */
private fun isConfidently(p: MemberTrackPoint, vararg kinds: String): Boolean =
    p.activityType in kinds && (p.activityConfidence ?: 0) >= 75

/**
 * A null step count counts as zero steps.
 */
private fun isStill(p: MemberTrackPoint): Boolean = isConfidently(p, "still") && (p.steps ?: 0) == 0

/**
 * Any positive step count marks the point as on foot, even without a confident activity.
 */
private fun isOnFoot(p: MemberTrackPoint): Boolean =
    isConfidently(p, "walking", "running", "on_foot") || (p.steps ?: 0) > 0

/**
 * The time gap is absolute and floored at 1 s, so equal timestamps do not divide by zero.
 * Examples: 400 m in 60 s between two confident "still" points is a jump; 400 m in 30 s ending on
 * foot is 13.3 m/s, over 10, so a jump; 600 m in 10 s is 60 m/s, over 40, so a jump whatever the
 * activity.
 */
private fun isImplausibleJump(a: MemberTrackPoint, b: MemberTrackPoint): Boolean {
    val d = distanceMeters(Point(a.latitude, a.longitude), Point(b.latitude, b.longitude))
    val dtSec = max(abs(b.timestampMillis - a.timestampMillis) / 1000.0, 1.0)
    val speed = d / dtSec

    return when {
        d > 300.0 && dtSec <= 300.0 && isStill(a) && isStill(b) -> true
        d > 300.0 && dtSec <= 300.0 && isOnFoot(b) && speed > 10.0 -> true
        d >= 500.0 && speed > 40.0 -> true
        else -> false
    }
}

private fun isReturnFromOutlier(
    beforeJump: MemberTrackPoint,
    jumpDistance: Double,
    jumpStart: MemberTrackPoint,
    current: MemberTrackPoint
): Boolean {
    val returnDistance = distanceMeters(
        Point(beforeJump.latitude, beforeJump.longitude),
        Point(current.latitude, current.longitude)
    )
    // The return must land within half the jump distance, or within 500 m once the jump is at
    // least 500 m. A 400 m jump needs a return within 200 m; a 2 km jump needs one within 500 m.
    val isNearReturn = returnDistance < (if (jumpDistance >= 500.0) 500.0 else jumpDistance / 2)
    return isNearReturn && isImplausibleJump(jumpStart, current)
}

internal fun removeInaccurateFixes(points: List<MemberTrackPoint>): List<MemberTrackPoint> =
    points.filter { (it.accuracyMeters ?: 0f) <= 500f }

internal fun removeGpsOutliers(points: List<MemberTrackPoint>): List<MemberTrackPoint> {
    // Points are sorted by time first, and the rest of the function relies on that order.
    val sortedPoints = points.sortedBy { it.timestampMillis }

    if (sortedPoints.size < 3) {
        return sortedPoints
    }

    // Skip up to three outliers at the start of the track
    var start = 0
    // The first point is skipped when the step to the next point is implausible but the step after
    // it is not, so the first point is the odd one out. At most three points are skipped, and only
    // while two later points exist.
    while (start < 3) {
        if (start + 2 >= sortedPoints.size) break
        if (!isImplausibleJump(sortedPoints[start], sortedPoints[start + 1]) ||
            isImplausibleJump(sortedPoints[start + 1], sortedPoints[start + 2])
        ) {
            break
        }
        start++
    }

    val filtered = mutableListOf(sortedPoints[start])
    var index = start + 1
    while (index < sortedPoints.size) {
        val last = filtered.last()
        val jumpCandidate = sortedPoints[index]
        // Each candidate is judged against the last kept point, not against its raw predecessor.
        if (!isImplausibleJump(last, jumpCandidate)) {
            filtered.add(jumpCandidate)
            index++
            continue
        }
        val jumpDistance = distanceMeters(
            Point(last.latitude, last.longitude),
            Point(jumpCandidate.latitude, jumpCandidate.longitude)
        )
        // The jump point is dropped; continue from the return point if one is found
        index++
        val returnIndex = (index..sortedPoints.lastIndex)
            .asSequence()
            .takeWhile { current ->
                sortedPoints[current].timestampMillis - last.timestampMillis <= 3 * 60 * 60 * 1000L
            }
            .firstOrNull { current ->
                isReturnFromOutlier(
                    beforeJump = last,
                    jumpDistance = jumpDistance,
                    jumpStart = sortedPoints[current - 1],
                    current = sortedPoints[current]
                )
            }
        // If a return is found within three hours of the last kept point, the scan resumes there,
        // so every point from the jump up to the return is dropped. If not, the scan goes on from
        // the next point, still compared with the same kept point.
        if (returnIndex != null) {
            index = returnIndex
        }
    }
    return filtered
}

/**
 * last is the kept point before the candidate, center is a non-empty run of candidate points, and
 * first is the point after that run. The run is a spike only if all of these hold: every center
 * point is at least 500 m from both ends; the ends are within a quarter of the farthest center
 * distance; and the path through the center is faster than 8 m/s. Example: ends 100 m apart with
 * one center point 2 km away over 120 s gives about 4 km / 120 s, roughly 33 m/s, so it is a
 * spike.
 */
private fun isGpsSpike(
    last: MemberTrackPoint,
    center: List<MemberTrackPoint>,
    first: MemberTrackPoint
): Boolean {
    fun meters(a: MemberTrackPoint, b: MemberTrackPoint): Double {
        return distanceMeters(
            Point(a.latitude, a.longitude),
            Point(b.latitude, b.longitude)
        )
    }

    val centerPoints = center
    if (centerPoints.any { meters(last, it) < 500.0 || meters(it, first) < 500.0 }) {
        return false
    }

    val centerSpanMeters = centerPoints.maxOf { meters(last, it) }
    if (meters(last, first) > 0.25 * centerSpanMeters) return false

    val centerMeters = meters(last, centerPoints.first()) +
        centerPoints.zipWithNext { a, b -> meters(a, b) }.sum() +
        meters(centerPoints.last(), first)

    val durationSec = max((first.timestampMillis - last.timestampMillis) / 1000.0, 1.0)
    return centerMeters / durationSec > 8.0
}

/**
 * Expects points in time order. For each position it tries center runs of 1, 2, … points while a
 * following point exists and the run's newest point is within three minutes of the last kept
 * point. The first run that forms a spike is skipped whole; otherwise the point is kept.
 */
internal fun removeGpsSpikes(points: List<MemberTrackPoint>): List<MemberTrackPoint> {
    if (points.size < 3) return points

    val filtered = mutableListOf(points.first())
    var index = 1
    while (index < points.size) {
        val last = filtered.last()
        val spikeCenterSize = generateSequence(1) { it + 1 }
            .takeWhile { centerSize ->
                index + centerSize < points.size && run {
                    val firstSpikePoint = points[index + centerSize - 1]
                    firstSpikePoint.timestampMillis - last.timestampMillis <= 3 * 60 * 1000L
                }
            }
            .firstOrNull { centerSize ->
                isGpsSpike(
                    last = last,
                    center = points.subList(index, index + centerSize),
                    first = points[index + centerSize]
                )
            }
        if (spikeCenterSize != null) {
            index += spikeCenterSize
        } else {
            filtered.add(points[index])
            index++
        }
    }
    return filtered
}

// Вспомогательная геометрия: смещение точки по окружности вокруг basePoint
internal fun offsetPoint(basePoint: Point, index: Int, total: Int): Point {
    // The radius grows by 4 m per index from 10 m, and the angles are spread evenly over 360°, so
    // markers fan out in a spiral. A degree of latitude is taken as 111,320 m; a degree of
    // longitude shrinks by cos(latitude). Example: index 0 is 10 m north; index 1 of 4 is 14 m
    // east.
    val baseR = 10.0 + 4.0 * index
    val angle = Math.toRadians(360.0 / total * index)
    val dLat = (baseR / 111_320.0) * cos(angle)
    val dLon = (baseR / (111_320.0 * cos(Math.toRadians(basePoint.latitude)))) * sin(angle)
    return Point(basePoint.latitude + dLat, basePoint.longitude + dLon)
}


/*
 * Draws the bitmaps and text used for member pins and track-history overlays on a Yandex MapKit
 * map. Each create function sizes a fresh ARGB_8888 bitmap in dp times the display density, paints
 * shapes onto it with anti-aliased Paints, and returns it for ImageProvider.fromBitmap.
 * placeHistoryMarker keeps one placemark per role: the caller passes back the placemark it
 * returned last time, so the placemark is built once and afterwards only moved, shown or hidden.
 * The composable helpers turn timestamps and distances into localized strings through string
 * resources.
 */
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
    val canvas = android.graphics.Canvas(output)
    val cx = diameter / 2f
    val cy = sizePx / 2f
    val radius = sizePx / 2f
    // Floors of 1 px and 2 px keep the ring and the white border visible on very small pins.
    val baseOuterRingWidth = (sizePx * 0.03f * outerBorderScale).coerceAtLeast(1f)
    val borderWidth = (sizePx * 0.05f).coerceAtLeast(2f)
    val pointerDrop = sizePx * 0.28f

    val outerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = outerBorderColor }
    val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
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
            val gray = android.graphics.Canvas(bitmap)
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
        val fallback = if (grayscale) android.graphics.Color.GRAY else android.graphics.Color.DKGRAY
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fallback }
    }
    // Despite its name, contentBitmap is a Paint, either a bitmap shader or a flat colour.
    canvas.drawCircle(cx, cy, innerContentRadius, contentBitmap)

    if (avatar == null) {
        // A blank or whitespace-only name shows "?".
        val letter = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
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
    val canvas = android.graphics.Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val fillRadius = (size / 2f) - (0.75f * density)
    val black = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = android.graphics.Color.BLACK
    }
    canvas.drawCircle(cx, cy, fillRadius, black)
    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.75f * density
        color = android.graphics.Color.WHITE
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
    val canvas = android.graphics.Canvas(output)

    val poleX = 2f * density
    val poleTop = density
    val poleBottom = height - density
    val paintPole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#3A556A")
        strokeWidth = 1f * density
    }
    canvas.drawLine(poleX, poleTop, poleX, poleBottom, paintPole)

    val flag = Path().apply {
        moveTo(poleX, poleTop)
        lineTo(width - density, 4f * density)
        lineTo(poleX, 7f * density)
        close()
    }
    val paintFlag = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#3A556A") }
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
    val canvas = android.graphics.Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val radius = size / 2f - density

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.parseColor("#3A556A") }
    canvas.drawCircle(cx, cy, radius, fill)

    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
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
    val canvas = android.graphics.Canvas(output)
    val cx = size / 2f
    val cy = size / 2f
    val radius = size / 2f - (0.4f * density)

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    canvas.drawCircle(cx, cy, radius, fill)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#3A556A")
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
    val canvas = android.graphics.Canvas(output)
    val arrow = Path().apply {
        moveTo(size / 2f, 1f * density)
        lineTo(size - 1f * density, size - 1f * density)
        lineTo(size / 2f, size * 0.7f)
        lineTo(1f * density, size - 1f * density)
        close()
    }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; style = Paint.Style.FILL }
    canvas.drawPath(arrow, fill)
    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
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
        color = android.graphics.Color.BLACK
        textSize = 10f * density
    }
    val textWidth = paintText.measureText(text)
    val textHeight = paintText.descent() - paintText.ascent()
    val width = (textWidth + horizontalPadding * 2f).toInt().coerceAtLeast(1)
    val height = (textHeight + verticalPadding * 2f).toInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(output)
    val paintBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 6f * density, 6f * density, paintBg)
    // ascent is negative, so this baseline puts the top of the text exactly verticalPadding below
    // the top edge.
    val textY = verticalPadding - paintText.ascent()
    canvas.drawText(text, horizontalPadding, textY, paintText)
    return output
}


/*
 * Maps a degree extent onto discrete zoom steps using an ascending ladder of thresholds.
 */
// Picks a camera zoom level that fits the given geographic span in degrees.
private fun zoomForGeographicSpan(maxExtentDeg: Double): Float = when {
    // The first bound above the extent wins, so an extent of 0.01 passes 0.005 and yields 15.
    maxExtentDeg < 0.0008 -> 18f
    maxExtentDeg < 0.002 -> 17f
    maxExtentDeg < 0.005 -> 16f
    maxExtentDeg < 0.012 -> 15f
    maxExtentDeg < 0.03 -> 14f
    maxExtentDeg < 0.06 -> 13f
    maxExtentDeg < 0.12 -> 12f
    maxExtentDeg < 0.22 -> 11f
    maxExtentDeg < 0.4 -> 10f
    maxExtentDeg < 0.75 -> 9f
    // Extents of 1.4 or more, and NaN, fall through to 6.
    maxExtentDeg < 1.4 -> 8f
    else -> 6f
}


/*
 * Three private suspend helpers fetch an avatar bitmap by delegating to loadAvatarBitmap with the
 * same context, request URL and optional auth token. They differ only in where the user id comes
 * from: the current user, a group member, or a history entry.
 */
private suspend fun loadCurrentUserAvatar(context: Context, requestUrl: String, authToken: String?, currentUserId: Long?): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, currentUserId)
}

/**
 * The id is read from the GroupMember here, so callers pass the whole member rather than its id.
 */
private suspend fun loadMemberAvatar(context: Context, requestUrl: String, authToken: String?, member: GroupMember): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, member.id)
}

/**
 * A null history member id is forwarded unchanged; the shared loader decides what that yields.
 */
private suspend fun loadHistoryMemberAvatar(context: Context, requestUrl: String, authToken: String?, historyMemberId: Long?): Bitmap? {
    return loadAvatarBitmap(context, requestUrl, authToken, historyMemberId)
}

/*
 * The MutableState accessors and small handlers the functions above call.
 */

fun setFollowMemberId(state: MutableState<Long?>, value: Long?) { state.value = value }
fun setHistoryDate(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }
fun setHistoryPoints(state: MutableState<List<MemberTrackPoint>>, value: List<MemberTrackPoint>) { state.value = value }
fun setHistoryLimitDialog(state: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) { state.value = value }
fun setLastHistoryFollowPointId(state: MutableState<Long?>, value: Long?) { state.value = value }
fun setSelectedMemberIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value
fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isDatePickerShown(state: MutableState<Boolean>): Boolean = state.value
fun setDatePickerShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun isConfirmShown(state: MutableState<Boolean>): Boolean = state.value
fun setConfirmShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setTripsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setErrorShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setPickerMillis(state: MutableState<Long?>, value: Long?) { state.value = value }
fun setTrackPoints(state: MutableState<List<MemberTrackPoint>>, list: List<MemberTrackPoint>) { state.value = list }
fun setErrorCount(state: MutableState<Int?>, value: Int?) { state.value = value }
fun setRangeStartMillis(state: MutableState<Long?>, value: Long?) { state.value = value }
fun readZoom(state: MutableState<Float>): Float = state.value
fun writeZoom(state: MutableState<Float>, value: Float) { state.value = value }
fun setCenter(state: MutableState<Point?>, value: Point) { state.value = value }
fun setSelectedId(state: MutableState<Int?>, value: Int?) { state.value = value }
fun readSelectedMember(state: MutableState<Long?>): Long? = state.value
fun writeKeepScreenOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun onFilterChipClick(filterOn: MutableState<Boolean>) { filterOn.value = !filterOn.value }
fun onTripSelect(selectedTripIndex: MutableState<Int?>, index: Int?) { selectedTripIndex.value = index }

// The date row of the member card opens the day picker while the history details are open.
fun onDateRowClick(mapDetailsOpen: MutableState<Boolean>, datePickerShown: MutableState<Long?>, draftDate: MutableState<LocalDate>) {
    if (mapDetailsOpen.value) datePickerShown.value = draftDate.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}

// The day actions of the member card's chip row (dayActions, laid out by the card's FlowRow).
@Composable
fun tripChipsRow(
    day: TrackDay, groupInfo: GroupInfo?, myDeviceId: String, today: LocalDate, switchesEnabled: Boolean,
    historyErrorText: String, historyEmptyText: String, scope: CoroutineScope, errFilterWord: String,
    member: GroupMember, panelOpen: MutableState<Boolean>, confirmDelete: MutableState<Boolean>,
    errorCountShown: MutableState<Int?>, tripsVisible: MutableState<Boolean>, rangeStartMillis: MutableState<Long?>,
    errorFilterEnabledState: MutableState<Boolean>, trackPoints: MutableState<List<MemberTrackPoint>>,
    loadingHistory: MutableState<Pair<String, Boolean>?>, historyError: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>, snackbarHostState: SnackbarHostState, pickerMillis: MutableState<Long?>,
    flowRowScope: FlowRowScope,
) = with(flowRowScope) {
    dayActions(
        day, groupInfo, myDeviceId, today, switchesEnabled, historyErrorText, historyEmptyText, scope, errFilterWord,
        member, panelOpen, confirmDelete, errorCountShown, tripsVisible, rangeStartMillis, errorFilterEnabledState,
        trackPoints, loadingHistory, historyError, selectedDate, snackbarHostState, pickerMillis
    )
}


/*
 * Builds the body of the map screen's bottom sheet as a ColumnScope composable, driven entirely by
 * the parameters it receives. When a member is selected, it draws a card and hands it to
 * memberSurfaceContent (the member card). Otherwise it shows a group header with a picker and an
 * invite action, then either empty-state text or buttons, a fixed-height member list that
 * crossfades when the sheet expands, and a status line. The sheet's target value is read once per
 * composition and controls both the crossfade and whether the status line appears. The
 * member rows are the caller's MainMapMemberItem / MainMapScreenMemberItem, and clicks go to the
 * caller's callbacks.
 */
// Content of the map bottom sheet: the selected member surface, the group header,
// the empty-state buttons and the crossfaded member list.
@Composable
private fun ColumnScope.sheetContent(
    showContent: Boolean,
    scaffoldState: BottomSheetScaffoldState,
    peekHeight: Dp,
    selectedMember: GroupMember?,
    surfaceColor: Color,
    groups: List<GroupInfo>,
    groupInfo: GroupInfo?,
    members: List<GroupMember>,
    showEmptyState: Boolean,
    statusText: String?,
    canInvite: Boolean,
    currentUserId: Long?,
    memberListItem: MainMapMemberItem,
    memberRowItem: MainMapScreenMemberItem,
    onSelectGroup: () -> Unit,
    onInfoClick: () -> Unit,
    onJoinClick: () -> Unit,
    memberSurfaceContent: @Composable (GroupMember) -> Unit,
) {
    // When showContent is false the function emits nothing, not even the peek-height box, so the
    // sheet gets no height from this content.
    if (!showContent) {
        return
    }
    // Material3's targetValue is the state the sheet is moving toward, so the crossfade and status
    // line switch as soon as an expand gesture or animation begins, not once it settles.
    val sheetExpanded = scaffoldState.bottomSheetState.targetValue == SheetValue.Expanded
    // The minimum height of peekHeight keeps the collapsed sheet at least as tall as its peek area
    // even when the column below draws little or nothing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = peekHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // The 6dp spacing applies between every visible child, so branches that emit nothing add
        // no gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A selected member takes priority: only the card is drawn, and the whole
            // selectedMember == null block further down is skipped too.
            if (selectedMember != null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = surfaceColor,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    memberSurfaceContent(selectedMember)
                }
            } else {
                // The header appears only when at least one group exists; with an empty list, the
                // two empty-state buttons below may appear instead.
                if (groups.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the picker all width left after the fixed 48dp invite
                        // box, and the whole row (icon, name, arrow) is one click target for
                        // onSelectGroup.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(onClick = { onSelectGroup() })
                                .padding(end = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Groups,
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .size(22.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Shows the prompt string when no group is selected. weight(1f, fill =
                            // false) lets a long name shrink and end in an ellipsis while the
                            // arrow icon stays right after the text instead of being pushed to the
                            // far edge.
                            Text(
                                text = groupInfo?.name ?: stringResource(R.string.map_select_group),
                                modifier = Modifier.weight(1f, fill = false),
                                style = MaterialTheme.typography.titleMedium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Icon(
                                imageVector = Icons.Filled.KeyboardArrowDown,
                                contentDescription = stringResource(R.string.map_select_group),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(22.dp)
                            )
                        }
                        // The invite box exists only when canInvite is true, but it is still drawn
                        // while groupInfo is null, with its click disabled through the enabled
                        // flag.
                        if (canInvite) {
                            // Inviting is only possible once a group is selected.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable(
                                        enabled = groupInfo != null,
                                        onClick = { runIfInfo(groupInfo, onInfoClick) }
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // The 0.38 alpha tint gives a disabled look and follows the same
                                // groupInfo != null condition as the clickable's enabled flag, so
                                // the look and the behaviour always agree.
                                val inviteTint = if (groupInfo != null) {
                                    MaterialTheme.colorScheme.onSurface
                                } else {
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                }
                                Icon(
                                    painter = painterResource(R.drawable.ic_invite_member),
                                    contentDescription = stringResource(R.string.map_add_member),
                                    modifier = Modifier.size(20.dp),
                                    tint = inviteTint
                                )
                            }
                        }
                    }
                }
            }
            // This check is separate from the header branch above, so the empty-state text,
            // buttons, list and status line all appear below the header in the same column.
            if (selectedMember == null) {
                // A selected group with no members shows only this text. Because of the else-if,
                // the empty-state buttons never appear at the same time, and the list below is
                // skipped because members is empty.
                if (groupInfo != null && members.isEmpty()) {
                    Text(
                        text = stringResource(R.string.map_no_members),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (groups.isEmpty() && !showEmptyState) {
                    // Reached only when no group is selected and no groups exist, and only if
                    // showEmptyState is false. For example, groups empty and showEmptyState true
                    // draws neither the text nor the buttons here.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Routes the click through firstButtonClick with onSelectGroup; both
                        // buttons use weight(1f), so each takes half of the row after the 8dp gap.
                        Button(
                            onClick = { invokeAction(onSelectGroup) },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.map_add_group))
                        }
                        // Routes the click through secondButtonClick with onJoinClick, next to the
                        // first button in the same row.
                        Button(
                            onClick = { invokeClose(onJoinClick) },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.map_join_by_code))
                        }
                    }
                }
                // The list is drawn only when members is non-empty, whether or not a group header
                // is shown above it.
                if (members.isNotEmpty()) {
                    // The box has a fixed 215dp height, so the sheet's content height does not
                    // change between the collapsed and expanded list layouts.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(215.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Must match the box height above so mainMapScreenBoxContent gets the same 215dp
                        // the box actually provides.
                        val listHeight = 215.dp
                        // Crossfade keeps both old and new content on screen while fading.
                        // mainMapScreenBoxContent must therefore use the lambda's expanded value, not
                        // sheetExpanded, or the outgoing layout would flip early. The enclosing
                        // BoxScope is passed as this@Box because the Crossfade lambda does not
                        // provide it.
                        Crossfade(
                            targetState = sheetExpanded,
                            modifier = Modifier.fillMaxWidth()
                        ) { expanded ->
                            this@Box.mainMapScreenBoxContent(
                                surfaceBg = surfaceColor,
                                people = members,
                                myUserId = currentUserId,
                                listMaxHeight = listHeight,
                                memberListItem = memberListItem,
                                memberRowItem = memberRowItem,
                                expanded = expanded
                            )
                        }
                    }
                }
                // The status line appears only while the sheet targets Expanded, so a collapsed
                // sheet never shows it.
                if (sheetExpanded) {
                    // Status texts starting with "Offline:" are not shown here.
                    val resolvedStatus = statusText
                    // A null status draws nothing. For example, "Offline: no network" is skipped,
                    // while any other string such as "Synced" is passed through localized before
                    // display.
                    if (resolvedStatus != null && !resolvedStatus.startsWith("Offline:")) {
                        Text(
                            text = localized(resolvedStatus),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}


/*
 * Renders the map screen's panel inside an enclosing box and picks one of two panel bodies from
 * the expanded flag. The expanded path creates a lazy list state and passes the member list
 * (MapScreenListContent) the list height limit and that list state. The collapsed path passes the
 * avatar row (memberRowContent) the rest. Both bodies use the same member row holders, so a tap
 * made through either one lands in the same screen state after the flag flips.
 */
// Wraps the map's panel in a surface and picks between the scrollable list layout
// and the compact layout aligned to the top of the outer box.
@Composable
private fun BoxScope.mainMapScreenBoxContent(
  surfaceBg: Color,
  people: List<GroupMember>,
  myUserId: Long?,
  listMaxHeight: Dp,
  memberListItem: MainMapMemberItem,
  memberRowItem: MainMapScreenMemberItem,
  expanded: Boolean
) {
  // The flag is read on every recomposition, so flipping it replaces the whole subtree instead of
  // restyling it.
  if (expanded) {
    // With no align modifier, this box is placed by the enclosing box's own content alignment.
    Box(
      modifier = Modifier
        .fillMaxWidth(),
      contentAlignment = Alignment.TopStart
    ) {
      // This state is remembered only inside this branch, so collapsing drops the scroll position
      // and re-expanding starts the list at its first item.
      val listState = rememberLazyListState()
      // Zero tonal elevation keeps the panel at surfaceBg, and both branches use the same surface
      // settings.
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = surfaceBg,
        tonalElevation = 0.dp
      ) {
        MapScreenListContent(
          memberListState = listState,
          sortedMembers = people,
          myUserId = myUserId,
          memberListHeight = listMaxHeight,
          memberListItem = memberListItem
        )
      }
    }
  } else {
    // Because this function extends BoxScope, this box can use align to pin itself to the top
    // centre of the enclosing box.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.TopCenter),
      contentAlignment = Alignment.TopStart
    ) {
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = surfaceBg,
        tonalElevation = 0.dp
      ) {
        // This body gets no list state or list height limit, so those values do not change it.
        memberRowContent(
          sortedMembers = people,
          memberRowItem = memberRowItem
        )
      }
    }
  }
}


/*
 * Builds the map screen's member list: a vertical lazy list of member rows with a hand-drawn
 * scrollbar laid over its right edge, plus a horizontal lazy-row variant. MapScreenListContent
 * hosts the LazyColumn and fills it through buildMemberItems. buildMemberItems emits one keyed
 * Surface per member whose row and tap are the caller's MainMapMemberItem (the tap follows the
 * member through MainMapMemberRowClick.followMember). memberRowContent feeds a LazyRow through a
 * remembered lambda that delegates to mainMapScreenLazyRow.
 */
// Scrollable member list with a scrollbar drawn beside it.
@Composable
private fun MapScreenListContent(
    memberListState: LazyListState,
    sortedMembers: List<GroupMember>,
    myUserId: Long?,
    memberListHeight: Dp,
    memberListItem: MainMapMemberItem
) {
    // The Box stacks its children, so the scrollbar, emitted after the list, is drawn on top of
    // it. Because the scrollbar is a sibling and not a list item, it does not scroll away with the
    // rows.
    Box {
        LazyColumn(
            state = memberListState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            // Item emission is delegated, so this composable owns only layout and the scrollbar.
            buildMemberItems(sortedMembers, myUserId, memberListItem)
        }

        // All scrollbar math uses the list's current layout info. LazyListState exposes it as
        // snapshot state, so this block recomposes as the list scrolls or its items change.
        val density = LocalDensity.current
        val totalItems = memberListState.layoutInfo.totalItemsCount
        val visibleItems = memberListState.layoutInfo.visibleItemsInfo
        val visibleCount = visibleItems.size

        // Don't show scrollbar if all items fit on screen
        val allItemsFit = totalItems <= visibleCount && 
                         !memberListState.canScrollForward && 
                         !memberListState.canScrollBackward

        // The visibleCount check also keeps the average item height below from dividing by zero,
        // as before the first layout pass when no item is visible yet.
        if (!allItemsFit && visibleCount > 0 && totalItems > 0) {
            val firstItem = visibleItems.firstOrNull()
            val lastItem = visibleItems.lastOrNull()

            if (firstItem != null && lastItem != null) {
                // Track height comes from the memberListHeight parameter, not from measurement.
                // The scrollbar lines up with the list only when the caller passes the height it
                // actually gives the list.
                val listHeightDp = memberListHeight
                val listHeightPx = with(density) { listHeightDp.toPx() }
                // The average is taken over the visible span, so it includes the 8 dp gaps between
                // items. Example: 10 items, 4 visible, first offset 0, last offset 300 px and size
                // 80 px give a span of 380 and an average of 95. The estimated total is then 950,
                // and with a 400 px list maxScrollPx is 550.
                val avgItemHeight = (lastItem.offset + lastItem.size - firstItem.offset).toFloat() / visibleCount
                val estimatedTotalHeight = totalItems * avgItemHeight
                // The coerceAtLeast(1f) keeps the next division finite when the estimated content
                // is no taller than the list.
                val maxScrollPx = (estimatedTotalHeight - listHeightPx).coerceAtLeast(1f)
                // Scroll position is estimated the same way: the whole items above the viewport
                // times the average height, plus the pixels the first visible item is scrolled
                // past. Continuing the example, index 2 with offset 10 gives 200, so
                // thumbOffsetFraction is about 0.36.
                val currentScroll = (memberListState.firstVisibleItemIndex * avgItemHeight + memberListState.firstVisibleItemScrollOffset)

                val thumbOffsetFraction = (currentScroll / maxScrollPx).coerceIn(0f, 1f)
                // Thumb length is the visible share of the estimated content, 400 / 950 ≈ 0.42 in
                // the example. It is clamped to at least 15% so it stays visible on long lists.
                val thumbHeightFraction = (listHeightPx / estimatedTotalHeight).coerceIn(0.15f, 1f)

                // Draw the scrollbar on top
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)  // Position at end of parent Box
                        .padding(end = 4.dp)
                        .width(4.dp)
                        .height(listHeightDp)
                ) {
                    // Track
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                                RoundedCornerShape(2.dp)
                            )
                    )
                    // Thumb
                    val thumbHeightDp = (listHeightDp.value * thumbHeightFraction).dp
                    // The thumb travels only over the track length left after its own height, so
                    // at fraction 1 its bottom meets the track's bottom. With a 200 dp track and
                    // an 84 dp thumb, a fraction of 0.36 puts it about 42 dp down.
                    val thumbOffsetDp = ((listHeightDp.value - thumbHeightDp.value) * thumbOffsetFraction).dp
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(thumbHeightDp)
                            .offset(y = thumbOffsetDp)
                            .background(
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                RoundedCornerShape(2.dp)
                            )
                    )
                }
            }
        }
    }
}

/**
 * Adds one item per member to the enclosing lazy list, in the order of sortedMembers. The row and
 * its tap are memberListItem's.
 */
private fun LazyListScope.buildMemberItems(
    sortedMembers: List<GroupMember>,
    myUserId: Long?,
    memberListItem: MainMapMemberItem
) {
    // Keys are member ids, so ids must be unique within sortedMembers, because lazy lists reject
    // duplicate keys. Keying keeps each item's state with its member when the sort order changes.
    items(
        count = sortedMembers.size,
        key = { sortedMembers[it].id },
        contentType = { null }
    ) { index ->
        val itemScope = this
        val member = sortedMembers[index]
        // The current user's row is found by matching its id against myUserId. It gets a distinct
        // background and tonal and shadow elevation; other rows stay flat.
        val me = member.id == myUserId
        val bgColor = if (me) {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f)
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = bgColor,
            tonalElevation = if (me) 3.dp else 0.dp,
            shadowElevation = if (me) 2.dp else 0.dp,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The row (avatar, name, status) and its tap, which follows the member; the row itself
            // holds no state.
            memberListItem.invoke(itemScope, index)
        }
    }
}

/**
 * Horizontal counterpart of the list above. It shows the same members in a LazyRow whose items
 * come from memberRowItems.
 */
@Composable
private fun memberRowContent(
    sortedMembers: List<GroupMember>,
    memberRowItem: MainMapScreenMemberItem
) {
    // Only the listed values are keys; the lambda is replaced only when one of them changes.
    val rowScope = remember(sortedMembers, memberRowItem) {
        { lazyRowScope: LazyListScope ->
            lazyRowScope.mainMapScreenLazyRow(sortedMembers, memberRowItem)
        }
    }

    // The remembered lambda is passed as the LazyRow content, so mainMapScreenLazyRow receives
    // this row's LazyListScope.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        content = rowScope
    )
}


/*
 * mainMapScreenLazyRow hands each member's row index to MainMapScreenMemberItem, which holds the
 * members and the shared holders, so a tap in one member item is seen by every other composable
 * that holds the same object.
 */
// Content of the lazy row that lists group members, one item per member keyed by member id.
private fun LazyListScope.mainMapScreenLazyRow(
    members: List<GroupMember>,
    memberRowItem: MainMapScreenMemberItem,
) {
    // Stable keys let Compose keep each item's remembered state with its member when the list is
    // reordered or filtered. Keys must be unique: two members with the same id make the lazy
    // layout throw at runtime.
    items(members.size, key = { members[it].id }) { index ->
        memberRowItem(this, index)
    }
}
