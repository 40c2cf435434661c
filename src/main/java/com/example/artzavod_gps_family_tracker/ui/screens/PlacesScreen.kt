/*
 * Shows the places of all the user's groups as a list, with a delete dialog, a snackbar for locked
 * places and an add button for owners. A LaunchedEffect loads places for the groups on the IO
 * dispatcher, merges duplicates that arrive from several groups, and stores the result in Compose
 * state. The screen then picks one of five views: spinner, error, no groups, no places, or a
 * scrolling list. Each row is drawn by PlaceItem. Row clicks either open the place or call
 * showLockedHint. Deletion goes through placeToDelete, which opens the dialog, and the dialog
 * hands its states to deletePlaceAndReport.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.locale.localized
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns all screen state; the caller supplies only the groups, the token and navigation callbacks,
 * and edits and additions happen elsewhere through onAddPlaceClick and onEditPlaceClick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacesScreen(
    groups: List<GroupInfo>,
    authToken: String,
    onBackClick: () -> Unit,
    onAddPlaceClick: () -> Unit,
    onEditPlaceClick: (Place) -> Unit,
    modifier: Modifier = Modifier
) {
    // Merged, sorted places; rebuilt from scratch on every reload, so stale entries from an
    // earlier token or group set never remain.
    val placesState = remember { mutableStateOf<List<Place>>(emptyList()) }
    var places by placesState
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null exactly while the delete confirmation dialog is showing; setting it back to null
    // closes the dialog.
    val placeToDeleteState = remember { mutableStateOf<Place?>(null) }
    var placeToDelete by placeToDeleteState
    
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Strings are resolved here during composition because stringResource cannot be called inside
    // the click lambdas and coroutines that use them.
    val premiumLockedOwnerHint = stringResource(R.string.premium_locked_place_owner_hint)
    val premiumLockedMemberHint = stringResource(R.string.premium_locked_place_member_hint)
    val premiumTitle = stringResource(R.string.menu_premium)
    val failedDeleteMessage = stringResource(R.string.status_failed_delete_place)

    // Recomputed only when the groups list changes; rows look up group names and roles here, and
    // ids missing from the map are skipped.
    val groupById = remember(groups) { groups.associateBy { it.id } }
    // The add button appears only if at least one group has role "owner" and also allows viewing;
    // owning only locked groups hides it.
    val showAddButton = groups.any { it.role == "owner" && it.viewAllowed }
    val lowContrastColor = MaterialTheme.colorScheme.lowContrastSurface
    val cardColor = menuCardSurface()

    // Keyed on group ids and the token, not on the GroupInfo objects, so a change in a group's
    // name or role alone does not start a reload.
    LaunchedEffect(groups.map { it.id }, authToken) {
        // Cleared before the early returns, so a blank token or an empty group list leaves an
        // empty list rather than the previous results.
        places = emptyList()
        error = null
        if (authToken.isBlank()) {
            isLoading = false
            return@LaunchedEffect
        }
        if (groups.isEmpty()) {
            isLoading = false
            return@LaunchedEffect
        }
        isLoading = true
        // The network or disk work runs off the main thread; the effect suspends here, and a key
        // change cancels it before the old result is assigned.
        val loadedPlaces = withContext(Dispatchers.IO) { loadPlaces(groups, authToken) }
        // The same place may come from several groups: merge by id
        val mergedById = loadedPlaces.groupBy { it.id }
            .mapNotNull { (_, ones) ->
                val first = ones.first()
                // A place with empty groupIds counts under its single groupId. For example, copies
                // of id 7 with groupIds [3] and groupId 1 (groupIds empty) merge into [1, 3].
                val mergedGroupIds = ones
                    .flatMap { it.groupIds.ifEmpty { listOf(it.groupId) } }
                    .distinct()
                    .sorted()
                // All other fields come from the first copy. The place is viewable if any of its
                // groups allows viewing.
                first.copy(
                    groupIds = mergedGroupIds,
                    viewAllowed = ones.any { it.viewAllowed }
                )
            }
        // Sorting is case-insensitive by name, and id breaks ties, so places named "Home" and
        // "home" keep a stable order between reloads.
        places = mergedById.sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
        isLoading = false
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { PlacesScreenContent.titleText(currentComposer, 0) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { PlacesScreenContent.backIcon(currentComposer, 0) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = lowContrastColor
                )
            )
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { data -> PlacesScreenContent.snackbar(data) }
        },
        containerColor = lowContrastColor
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The branch order matters: loading hides everything else, and an error hides the
            // group and place checks.
            when {
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                
                // The elvis only gives a non-null type, because a delegated var cannot be
                // smart-cast after the null check.
                error != null -> {
                    Text(
                        text = localized(error ?: ""),
                        color = FormErrorRed,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // An empty group list is checked before the place list, so a user without groups
                // never sees the add button.
                groups.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = cardColor,
                            tonalElevation = lowContrastSurfaceElevation
                        ) {
                            PlacesScreenContent.selectGroupFirstText(currentComposer, 0)
                        }
                    }
                }

                places.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = cardColor,
                            tonalElevation = lowContrastSurfaceElevation
                        ) {
                            PlacesScreenContent.noPlacesText(currentComposer, 0)
                        }
                        // This is the only entry point for adding a place when the list is empty;
                        // it follows the same owner rule as showAddButton.
                        if (showAddButton) {
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Button(onClick = onAddPlaceClick) {
                                    PlacesScreenContent.addPlaceLabel(this)
                                }
                            }
                        }
                    }
                }
                
                else -> {
                    // The whole column scrolls, so the add button sits after the last place
                    // instead of being pinned.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        places.forEach { place ->
                            val gids = place.groupIds.ifEmpty { listOf(place.groupId) }
                            // Unknown group ids drop out here; if none match, the string is blank
                            // and PlaceItem omits the group line.
                            val displayGroups = gids.mapNotNull { groupById[it]?.name }.joinToString(", ")
                            // A place counts as owned if any one of its groups is owned by the
                            // user, even when other groups list the user only as a member.
                            val isPlaceOwner = gids.any { groupById[it]?.role == "owner" }
                            // Used for both the row tap and the edit icon, so locked places always
                            // show the premium hint instead of opening the editor.
                            val openPlaceCallback: () -> Unit = { 
                                if (place.viewAllowed) {
                                    onEditPlaceClick(place)
                                } else {
                                    showLockedHint(
                                        ownerHint = premiumLockedOwnerHint,
                                        memberHint = premiumLockedMemberHint,
                                        scope = scope,
                                        snackbarHostState = snackbarHostState,
                                        lockedTitle = premiumTitle,
                                        owner = isPlaceOwner
                                    )
                                }
                            }
                            
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = MaterialTheme.shapes.medium,
                                color = cardColor,
                                tonalElevation = lowContrastSurfaceElevation
                            ) {
                                // Delete only records the place; the actual deletion waits for
                                // confirmation in the dialog below.
                                PlaceItem(
                                    place = place,
                                    groupNames = displayGroups,
                                    canEdit = isPlaceOwner,
                                    onClick = openPlaceCallback,
                                    onEdit = openPlaceCallback,
                                    onDelete = { placeToDelete = place }
                                )
                            }
                        }
                        if (showAddButton) {
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Button(onClick = onAddPlaceClick) {
                                    PlacesScreenContent.addPlaceLabel(this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Delete confirmation dialog
    placeToDelete?.let { place ->
        val multi = place.groupIds.ifEmpty { listOf(place.groupId) }.size
        // This dialog is composed outside the Scaffold, so it overlays the whole screen whatever
        // branch is showing.
        AlertDialog(
            onDismissRequest = { placeToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The states are passed in, so deletePlaceAndReport can replace the list
                        // and close the dialog from inside the coroutine.
                        deletePlaceAndReport(authToken, place, placesState, placeToDeleteState, snackbarHostState, failedDeleteMessage)
                    }
                }) {
                    PlacesScreenContent.deleteLabel(this)
                }
            },
            dismissButton = {
                TextButton(onClick = { placeToDelete = null }) {
                    PlacesScreenContent.cancelLabel(this)
                }
            },
            title = { PlacesScreenContent.deleteDialogTitle(currentComposer, 0) },
            text = { 
                Text(
                    if (multi > 1) {
                        // Used when the merged place belongs to more than one group; multi is the
                        // count shown in the text, e.g. 2 for groupIds [1, 3].
                        stringResource(R.string.place_delete_everywhere_body, place.name, multi)
                    } else {
                        stringResource(R.string.place_delete_body, place.name)
                    }
                )
            }
        )
    }

}

/**
 * Chooses the owner or member wording and shows it as a snackbar without blocking the click
 * handler.
 */
private fun showLockedHint(
    ownerHint: String,
    memberHint: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    lockedTitle: String,
    owner: Boolean
) {
    val hint = if (owner) ownerHint else memberHint
    // Message is encoded as "INFO|title|body"
    scope.launch {
        // showSnackbar suspends until the snackbar goes away, so it must run in a launched
        // coroutine rather than in the click callback itself.
        snackbarHostState.showSnackbar("INFO|$lockedTitle|$hint")
    }
}

/**
 * Draws one row with its icon, text and actions. Locked places are drawn in muted colours, keep
 * the row tap, and lose the edit icon.
 */
@Composable
private fun PlaceItem(
    place: Place,
    groupNames: String,
    canEdit: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // A place is locked when none of its groups allows viewing, after the merge above.
    val locked = !place.viewAllowed
    val subColor = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and color indicator (locked: grey fill + icon tint)
        Surface(
            modifier = Modifier
                .size(48.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            shape = CircleShape,
            color = if (locked) {
                // Locked places use a grey fill here and matching grey for the icon and name
                // below.
                MaterialTheme.colorScheme.surfaceVariant
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The icon is chosen from place.iconName; unknown names fall back to a generic
                // pin.
                val icon = getIconForPlace(place.iconName)
                Icon(
                    imageVector = icon,
                    contentDescription = place.name,
                    modifier = Modifier.size(24.dp),
                    tint = if (locked) {
                        subColor
                    } else {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    }
                )
            }
        }
        
        // This sets the gap between the icon circle and the text column; the column's weight lets
        // long names take the remaining width.
        Spacer(modifier = Modifier.size(16.dp))
        
        // Place info
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = place.name,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = if (locked) {
                    subColor
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
            // The radius is passed to the string resource as a format argument.
            Text(
                text = stringResource(R.string.place_radius, place.radiusMeters),
                style = MaterialTheme.typography.bodySmall,
                color = subColor
            )
            if (groupNames.isNotBlank()) {
                // Uses the same fallback as the merge step, so a place with only groupId counts as
                // one group and gets the singular label.
                val groupCount = place.groupIds.ifEmpty { listOf(place.groupId) }.size
                Text(
                    text = if (groupCount > 1) {
                        stringResource(R.string.place_groups_label, groupNames)
                    } else {
                        stringResource(R.string.place_group_label, groupNames)
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = subColor
                )
            }
        }

        // The lock icon is informative only; tapping the row still goes through onClick, which
        // shows the hint.
        if (locked) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = stringResource(R.string.premium_locked_cd),
                modifier = Modifier.padding(end = 4.dp),
                tint = subColor
            )
        }
        
        // Action buttons
        if (canEdit) {
            
            // Owners of a locked place can still delete it but cannot edit it, matching the
            // callback's locked behaviour.
            if (place.viewAllowed) {
                IconButton(onClick = onEdit) {
                    PlacesScreenContent.editIcon(currentComposer, 0)
                }
            }
            
            IconButton(onClick = onDelete) {
                PlacesScreenContent.deleteIcon(currentComposer, 0)
            }
        }
    }
}

/**
 * Matching ignores case, so "Home" and "HOME" both map to the house icon, and any other value,
 * including an empty one, gets the place pin.
 */
private fun getIconForPlace(iconName: String): ImageVector {
    return when (iconName.lowercase()) {
        "home" -> Icons.Default.Home
        else -> Icons.Default.Place
    }
}
