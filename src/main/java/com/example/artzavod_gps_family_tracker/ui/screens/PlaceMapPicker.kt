/*
 * The place editor: a map on top (a tap picks the place's position, otherwise the camera centre
 * is taken on save), the address of the picked point from the MapKit search, then the name, the
 * radius and the groups the place belongs to. Save creates the place when none is given and
 * updates it otherwise (savePlaceAndNotify), then onSaved returns to where the editor was opened.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed
import com.example.artzavod_gps_family_tracker.ui.theme.formTextFieldColors
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.search.SearchFactory
import com.yandex.mapkit.search.SearchManagerType
import com.yandex.mapkit.search.SearchOptions
import com.yandex.mapkit.search.SearchType
import com.yandex.mapkit.search.Session

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/** Radius of a new place, in meters. */
private const val DefaultPlaceRadius = 100

/**
 * [place] is the place to edit, or null for a new one. [groups] are the user's groups; the ones
 * the user owns (and any the place is already in) can be ticked. [sourceGroupId] is the group the
 * editor was opened from: a new place starts ticked in it, and an update is sent through it.
 * [startPoint] centres the map for a new place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaceMapPicker(
    place: Place?,
    groups: List<GroupInfo>,
    sourceGroupId: Long?,
    authToken: String,
    onBackClick: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier,
    startPoint: Point? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val nameState = remember(place?.id) { mutableStateOf(place?.name.orEmpty()) }
    val pointState = remember(place?.id) { mutableStateOf(place?.let { Point(it.latitude, it.longitude) }) }
    var radius by remember(place?.id) { mutableIntStateOf(place?.radiusMeters?.takeIf { it > 0 } ?: DefaultPlaceRadius) }
    val isLoadingState = remember { mutableStateOf(false) }
    val placeGroupIds = place?.let { p -> p.groupIds.ifEmpty { listOf(p.groupId) } }.orEmpty()
    val selectableGroups = groups.filter { (it.role == "owner" && it.viewAllowed) || it.id in placeGroupIds }
    var selectedIds by remember(place?.id) {
        mutableStateOf(
            placeGroupIds.ifEmpty {
                listOfNotNull(
                    sourceGroupId?.takeIf { id -> selectableGroups.any { it.id == id } }
                        ?: selectableGroups.firstOrNull()?.id
                )
            }
        )
    }
    var submitAttempted by remember { mutableStateOf(false) }
    var nameFocusTick by remember { mutableIntStateOf(0) }
    val nameBringIntoViewRequester = remember { BringIntoViewRequester() }
    // The camera centre, kept for a save without a tapped point.
    val cameraCenter = remember { mutableStateOf<Point?>(null) }
    val addressRequestIdState = remember { mutableStateOf(0) }
    val followAddressState = remember { mutableStateOf<String?>(null) }
    var searchSession by remember { mutableStateOf<Session?>(null) }
    val searchManager = remember { SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED) }
    val mapView = remember { runCatching { MapView(context) }.getOrNull() }
    val premiumTitle = stringResource(R.string.menu_premium)
    val noGroupMessage = stringResource(R.string.place_no_group)
    val pickLocationMessage = stringResource(R.string.place_pick_location)
    val background = MaterialTheme.colorScheme.lowContrastSurface

    if (mapView != null) {
        val tapListener = remember(mapView) { MapTapInputListener { point -> pointState.value = point } }
        DisposableEffect(mapView) {
            mapView.mapWindow.map.addInputListener(tapListener)
            MapInputListenerDisposable(mapView, tapListener)
        }
        val cameraListener = remember(mapView) {
            CameraListener { _, position, _, _ -> cameraCenter.value = position.target }
        }
        DisposableEffect(mapView) {
            mapView.map.addCameraListener(cameraListener)
            CameraListenerDisposable(mapView, cameraListener)
        }
        DisposableEffect(mapView) {
            mapView.onStart()
            onDispose { mapView.onStop() }
        }
        LaunchedEffect(mapView) {
            (pointState.value ?: startPoint)?.let { target ->
                cameraCenter.value = target
                mapView.map.move(CameraPosition(target, 15f, 0f, 0f))
            }
        }
        // The radius circle follows the picked point and the slider.
        val circle = remember(mapView) { mutableStateOf<CircleMapObject?>(null) }
        LaunchedEffect(mapView, pointState.value, radius) {
            circle.value?.let { mapView.map.mapObjects.remove(it) }
            circle.value = pointState.value?.let { point ->
                mapView.map.mapObjects.addCircle(Circle(point, radius.toFloat())).apply {
                    fillColor = 0x332196F3
                    strokeColor = 0xFF2196F3.toInt()
                    strokeWidth = 2f
                }
            }
        }
    }
    // Each new point asks the search for its address; a late answer for an older point is
    // dropped by the listener's request id.
    LaunchedEffect(pointState.value) {
        val point = pointState.value ?: return@LaunchedEffect
        addressRequestIdState.value += 1
        followAddressState.value = null
        searchSession?.cancel()
        searchSession = searchManager.submit(
            point,
            mapView?.map?.cameraPosition?.zoom?.roundToInt() ?: 16,
            SearchOptions().setSearchTypes(SearchType.GEO.value).setResultPageSize(1),
            AddressSearchListener(addressRequestIdState.value, addressRequestIdState, followAddressState),
        )
    }
    LaunchedEffect(nameFocusTick) {
        if (nameFocusTick > 0) bringNameFieldIntoView(nameBringIntoViewRequester)
    }

    val save: () -> Unit = save@{
        submitAttempted = true
        if (nameState.value.isBlank() || isLoadingState.value) return@save
        if (selectedIds.isEmpty()) {
            scope.launch { showNoGroupSnackbar(snackbarHostState, noGroupMessage) }
            return@save
        }
        if (pointState.value == null) pointState.value = cameraCenter.value
        if (pointState.value == null) {
            scope.launch { snackbarHostState.showSnackbar("INFO|$premiumTitle|$pickLocationMessage") }
            return@save
        }
        nameState.value = nameState.value.trim()
        isLoadingState.value = true
        scope.launch {
            savePlaceAndNotify(
                place, authToken, selectedIds.first(), radius, selectedIds,
                sourceGroupId ?: place?.groupId, nameState, pointState, isLoadingState,
                onSaved, snackbarHostState, premiumTitle,
            )
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (place == null) R.string.place_add else R.string.place_edit)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) { data -> AppSnackbar(data) } },
        containerColor = background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (mapView != null) {
                    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
                } else {
                    Text(stringResource(R.string.place_map_unavailable))
                }
            }
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val point = pointState.value
                if (point == null) {
                    Text(pickLocationMessage, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(
                        stringResource(R.string.place_coords, "%.5f".format(point.latitude), "%.5f".format(point.longitude)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        followAddressState.value?.let { stringResource(R.string.map_address_line, it) }
                            ?: stringResource(R.string.map_resolving_address),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                val nameError = submitAttempted && nameState.value.isBlank()
                TextField(
                    value = nameState.value,
                    onValueChange = { nameState.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(nameBringIntoViewRequester)
                        .onFocusChanged { if (it.isFocused) nameFocusTick++ },
                    enabled = !isLoadingState.value,
                    label = { Text(stringResource(R.string.place_name)) },
                    isError = nameError,
                    singleLine = true,
                    colors = formTextFieldColors(),
                )
                if (nameError) {
                    Text(stringResource(R.string.place_name_required), color = FormErrorRed, style = MaterialTheme.typography.bodySmall)
                }

                Text(stringResource(R.string.place_radius, radius), style = MaterialTheme.typography.bodyMedium)
                Slider(
                    value = radius.toFloat(),
                    onValueChange = { radius = ((it / 10f).roundToInt() * 10).coerceAtLeast(10) },
                    valueRange = 50f..1000f,
                    enabled = !isLoadingState.value,
                )

                Text(stringResource(R.string.place_groups), style = MaterialTheme.typography.titleSmall)
                if (selectableGroups.isEmpty()) {
                    Text(noGroupMessage, style = MaterialTheme.typography.bodyMedium)
                }
                selectableGroups.forEach { group ->
                    val checked = group.id in selectedIds
                    val toggle = {
                        selectedIds = if (checked) selectedIds - group.id else selectedIds + group.id
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isLoadingState.value, onClick = toggle),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = { toggle() }, enabled = !isLoadingState.value)
                        Text(group.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
                if (submitAttempted && selectedIds.isEmpty()) {
                    Text(stringResource(R.string.place_groups_required), color = FormErrorRed, style = MaterialTheme.typography.bodySmall)
                }

                Button(
                    onClick = save,
                    enabled = !isLoadingState.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (isLoadingState.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.action_save))
                    }
                }
            }
        }
    }
}
