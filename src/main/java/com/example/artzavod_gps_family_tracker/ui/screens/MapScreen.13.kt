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
package com.example.artzavod_gps_family_tracker.ui.screens

import android.graphics.PointF
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.MemberTrackPoint
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.components.motionActivityLabel
import com.example.artzavod_gps_family_tracker.ui.components.resolveAvatarRequestUrl
import com.yandex.mapkit.Animation
import com.yandex.mapkit.ScreenPoint
import com.yandex.mapkit.ScreenRect
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Geometry
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
            48.dp,
            outerBorderColor,
            pinScale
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
                    loadAvatarBitmap(context, resolvedUrl, authToken, member)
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
                    48.dp,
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
                    48.dp,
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
                mapObjects.addCircle(Circle(point, place.radiusMeters))
            }
            circle.geometry = Circle(point, place.radiusMeters)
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
