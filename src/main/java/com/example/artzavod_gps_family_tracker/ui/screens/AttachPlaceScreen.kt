/*
 * The attach-place screen of the group editor: lists the places of the user's other groups that
 * this group does not have yet, and attaches the tapped one. The list is loaded by loadPlaces when
 * the screen opens; a tap runs attachPlaceAndReport, which closes the screen and bumps the
 * editor's refresh counter on success. Rows are AttachablePlaceRow, laid out through the
 * AttachExistingPlaceItem* pieces.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbar
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.launch

/**
 * [showAttachPlaceScreen] is the flag that shows this screen (back clears it);
 * [placesRefreshTrigger] is the group editor's counter that reloads its places.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachPlaceScreen(
    group: GroupInfo,
    authToken: String,
    showAttachPlaceScreen: MutableState<Boolean>,
    placesRefreshTrigger: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from this scope are cancelled when this screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The host is handed to attachPlaceAndReport, which gets no other way to show a message on
    // this screen.
    val snackbarHostState = remember { SnackbarHostState() }
    // The places, loading flag and attaching flag live only as long as the screen. Each opening
    // therefore starts empty and loads again.
    val places = remember { mutableStateOf<List<Place>>(emptyList()) }
    val isLoadingPlaces = remember { mutableStateOf(false) }
    val isAttachingPlace = remember { mutableStateOf(false) }
    // stringResource can only be called during composition, so the text is resolved here and
    // passed into the coroutine as a plain string.
    val lockedTitle = stringResource(R.string.menu_premium)
    // The background is computed once and shared by the app bar and the scaffold, so both match.
    val background = MaterialTheme.colorScheme.lowContrastSurface
    val cardColor = menuCardSurface()

    // The effect is keyed on group.id and authToken. It reruns (cancelling a load still running)
    // only when one of them changes, not on ordinary recompositions. loadPlaces fills the two
    // states it is given.
    LaunchedEffect(group.id, authToken) {
        loadPlaces(group, authToken, isLoadingPlaces, places)
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_attach_place_title)) },
                navigationIcon = {
                    IconButton(onClick = { showAttachPlaceScreen.value = false }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = background),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) { data -> AppSnackbar(data) } },
        containerColor = background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // The list is read once, so the empty check and the rows both see the same snapshot.
            val items = places.value
            when {
                // Progress comes first. While an attach runs, the list is replaced by the spinner,
                // which also keeps further taps away from the rows.
                isLoadingPlaces.value || isAttachingPlace.value -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                items.isEmpty() -> {
                    Text(
                        text = stringResource(R.string.group_attach_place_empty),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                else -> {
                    // A tap attaches the place; the flag keeps a second tap out while it runs.
                    val onPlaceClick: (Place) -> Unit = { place ->
                        if (!isAttachingPlace.value) {
                            // The flag is set synchronously, before launching, so a second tap in
                            // the same frame already sees true. The spinner and the tap guard stay
                            // on until the flag goes back to false, and here only
                            // attachPlaceAndReport, which receives it, can do that.
                            isAttachingPlace.value = true
                            scope.launch {
                                // Arguments go by position, so their order must match
                                // attachPlaceAndReport's parameter list.
                                attachPlaceAndReport(
                                    authToken, group, place, isAttachingPlace, showAttachPlaceScreen,
                                    placesRefreshTrigger, snackbarHostState, lockedTitle,
                                )
                            }
                        }
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keys come from each place's id, so two places sharing an id would break
                        // LazyColumn's unique-key rule. The content helper returns a function that
                        // is invoked with this item scope and the row index.
                        items(
                            count = items.size,
                            key = AttachExistingPlaceItemKey<Place>({ it.id }, items),
                            contentType = AttachExistingPlaceItemContentType<Place>(AttachExistingPlaceItemKeyDefault, items),
                        ) { index ->
                            AttachExistingPlaceItemContent(items, cardColor, onPlaceClick)(this, index)
                        }
                    }
                }
            }
        }
    }
}

/** One attachable place: icon, name and radius on a card; the whole card is the tap target. */
@Composable
internal fun AttachablePlaceRow(place: Place, cardColor: Color, onClick: () -> Unit) {
    // fillMaxWidth comes before clickable, so the ripple and the tap area cover the card's full
    // width. In Material 3, tonalElevation tints the card only when cardColor is the theme's
    // surface color.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = cardColor,
        tonalElevation = lowContrastSurfaceElevation,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is decorative and has no content description, so screen readers skip it.
            // The trailing Add icon carries the spoken action instead.
            Icon(Icons.Default.Place, contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(modifier = Modifier.size(12.dp))
            // weight(1f) gives the text column all the remaining width. This pushes the Add icon
            // to the end and keeps it visible even for long names.
            Column(modifier = Modifier.weight(1f)) {
                Text(place.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                // radiusMeters is formatted into the place_radius string resource.
                Text(
                    stringResource(R.string.place_radius, place.radiusMeters),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.group_attach_place))
        }
    }
}
