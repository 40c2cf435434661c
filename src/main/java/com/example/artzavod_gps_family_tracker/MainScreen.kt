/*
 * The signed-in hub that MainActivity composes. It owns the MainViewModel (and hands it the
 * token), the screen flags that the helpers in MainActivity.kt flip, the
 * snackbar host, the drawer and the offline banner. The map is the base; every other screen is
 * drawn over it while its flag is set, and Back clears the flag of the screen on top. The ticks
 * from MainActivity open their screens.
 */
package com.example.artzavod_gps_family_tracker

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.tracking.TrackingSnapshot
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.ui.components.DrawerContent
import com.example.artzavod_gps_family_tracker.ui.screens.CreateGroupScreen
import com.example.artzavod_gps_family_tracker.ui.screens.DebugScreen
import com.example.artzavod_gps_family_tracker.ui.screens.FindPhoneScreen
import com.example.artzavod_gps_family_tracker.ui.screens.ProfileEditorScreen
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsScreen
import com.example.artzavod_gps_family_tracker.ui.screens.SosAlertScreen
import com.example.artzavod_gps_family_tracker.ui.screens.SosCountdownScreen
import com.example.artzavod_gps_family_tracker.push.SosAlerts
import com.example.artzavod_gps_family_tracker.ui.screens.FeedbackScreen
import com.example.artzavod_gps_family_tracker.ui.screens.GroupCodeScreen
import com.example.artzavod_gps_family_tracker.ui.screens.GroupEditScreen
import com.example.artzavod_gps_family_tracker.ui.screens.GroupPickerDialog
import com.example.artzavod_gps_family_tracker.ui.screens.GroupsListScreen
import com.example.artzavod_gps_family_tracker.ui.screens.HelpScreen
import com.example.artzavod_gps_family_tracker.ui.screens.JoinGroupScreen
import com.example.artzavod_gps_family_tracker.ui.screens.MainMapScreen
import com.example.artzavod_gps_family_tracker.ui.screens.PlaceMapPicker
import com.example.artzavod_gps_family_tracker.ui.screens.PlacesScreen
import com.example.artzavod_gps_family_tracker.ui.screens.PremiumScreen
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsSection
import com.example.artzavod_gps_family_tracker.ui.screens.UpdatePromptDialog
import com.example.artzavod_gps_family_tracker.ui.screens.UpdatesScreen
import com.example.artzavod_gps_family_tracker.update.AppRelease
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each Int tick is compared with its last value: a change re-runs its LaunchedEffect and opens a
 * screen. In the inner Box, children composed later are drawn over earlier ones. The order is the
 * map, then the group and place overlays, settings, profile, premium, updates and the prompt,
 * feedback, find phone, the SOS screens, debug and the group code screen. The snackbar host sits
 * in the outer Box, so it is drawn above all of them.
 */
@Composable
fun MainScreen(
    state: TrackingSnapshot,
    authToken: String,
    onStartTracking: () -> Unit,
    onStopTracking: () -> Unit,
    onLogout: () -> Unit,
    openPermissionSettingsTick: Int,
    openUpdatesTick: Int,
    openFeedbackTick: Int,
    openPremiumTick: Int,
    reloadSubscriptionTick: Int,
    subscriptionMessage: String?,
    onDismissSubscriptionMessage: () -> Unit,
    openSosTick: Int,
    modifier: Modifier = Modifier,
) {
    // The context is captured here and handed to most helpers. They need it for the repositories,
    // the model's cache and permission checks.
    val context = LocalContext.current
    // Coroutines launched in this scope (logout, SOS, snackbars) are cancelled when MainScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // viewModel() returns the model kept by the nearest ViewModelStoreOwner, so it outlives
    // recompositions. The flags below are plain remember state and start over when the composition
    // is rebuilt.
    val model: MainViewModel = viewModel()
    // A single host serves every screen, so all snackbars queue in one place at the bottom.
    val snackbarHostState = remember { SnackbarHostState() }

    // Screen flags.
    val showMenu = remember { mutableStateOf(false) }
    // Set when a screen is opened from the drawer. closeToMenu reads it to decide whether closing
    // reopens the drawer, and closeAll resets it.
    val cameFromMenu = remember { mutableStateOf(false) }
    // A flag with value true means its screen is drawn over the map. Back or the screen's close
    // action clears it.
    val showProfileEditor = remember { mutableStateOf(false) }
    // The groups list also works as the return target of the group editor and, through
    // createFromGroupsList, of the create screen.
    val showGroupsList = remember { mutableStateOf(false) }
    val showPremium = remember { mutableStateOf(false) }
    val showPlaces = remember { mutableStateOf(false) }
    // Read together with selectedPlace and placeEditSource, which must be set before this flag so
    // the editor opens on the right place.
    val showPlaceEditor = remember { mutableStateOf(false) }
    // Passed to GroupEditScreen as a MutableState, so the editor can open and close its attach
    // view itself.
    val showAttachPlace = remember { mutableStateOf(false) }
    val showDebug = remember { mutableStateOf(false) }
    // The group picker dialog is drawn outside the overlay when-block, so it can show on top of
    // any overlay.
    val showGroupPicker = remember { mutableStateOf(false) }
    val showGroupCode = remember { mutableStateOf(false) }
    val showCreateGroup = remember { mutableStateOf(false) }
    val showGroupEdit = remember { mutableStateOf(false) }
    val showJoinGroup = remember { mutableStateOf(false) }
    // The place handed to PlaceMapPicker. Its groupId is a fallback for the source group when the
    // editor was not opened from the group editor.
    val selectedPlace = remember { mutableStateOf<Place?>(null) }
    // Records which screen opened the place editor. finishPlaceEditing uses it to choose the way
    // back, and FROM_GROUP_EDIT picks editingGroupId as the source group.
    val placeEditSource = remember { mutableStateOf<PlaceEditSource?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    // Hub is the starting page. The permission tick switches it to Permissions before settings
    // opens.
    val settingsSection = remember { mutableStateOf(SettingsSection.Hub) }
    val showUpdates = remember { mutableStateOf(false) }
    // Passed to UpdatesScreen as isChecking. The updates tick clears it, and the drawer path sets
    // it through openUpdatesFromMenu.
    val updatesAutoStart = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showFindPhone = remember { mutableStateOf(false) }
    // Read only by closeProfileEditor, together with showSettings, when the profile editor closes.
    val returnToSettings = remember { mutableStateOf(false) }
    // Set by the groups list's create action so the create screen knows where it came from.
    // createGroup and closeCreateGroup get it with both showGroupsList and showGroupPicker.
    val createFromGroupsList = remember { mutableStateOf(false) }
    // The id GroupEditScreen looks up in model.groups. If no group carries this id, the edit
    // branch draws nothing but still holds Back.
    val editingGroupId = remember { mutableStateOf<Long?>(null) }
    // Handed to openGroupEditor and to the settings and updates close helpers, together with
    // showDiscardConfirm.
    val groupEditOpened = remember { mutableStateOf(false) }
    val showDiscardConfirm = remember { mutableStateOf(false) }
    // Works as a one-shot request. openSosAlert can set it, the map receives it as focusMemberId,
    // and clearFocusedMember empties it once the map reports it consumed.
    val focusedMemberId = remember { mutableStateOf<Long?>(null) }
    // While non-null, the update prompt dialog is shown over everything in the inner Box. Both
    // buttons get this state so they can clear it.
    val pendingRelease = remember { mutableStateOf<AppRelease?>(null) }
    // The release shown on the updates screen. Update checks and the screen's onUpdateChange both
    // write it.
    val latestRelease = remember { mutableStateOf<AppRelease?>(null) }
    val profileSaving = remember { mutableStateOf(false) }
    // Holds the running SOS countdown coroutine, so cancelSos and sendSosNow can stop it.
    val sosJob = remember { mutableStateOf<Job?>(null) }
    // Together with sosCountdown, this decides whether the countdown screen is shown. Either flag
    // being true is enough.
    val sosSent = remember { mutableStateOf(false) }
    val sosCountdown = remember { mutableStateOf(false) }
    // An int state for the seconds left. The countdown screen reads it, so each write recomposes
    // only what reads it.
    val sosSeconds = remember { mutableIntStateOf(0) }

    // Every screen flag plus cameFromMenu goes to closeAllScreens. State not listed survives it,
    // such as the SOS flags, pendingRelease, editingGroupId, createFromGroupsList and
    // updatesAutoStart. A new screen flag has to be added here and to closeAllAndOpenPremium.
    val closeAll: () -> Unit = {
        closeAllScreens(
            showMenu, showProfileEditor, showGroupsList, showPremium, showPlaces, showPlaceEditor,
            showAttachPlace, showDebug, showGroupPicker, showGroupCode, showCreateGroup,
            showGroupEdit, showJoinGroup, selectedPlace, placeEditSource, showSettings,
            settingsSection, showUpdates, showHelp, showFeedback, showFindPhone, cameFromMenu
        )
    }
    // A screen opened from the drawer goes back to the drawer when it closes.
    val closeToMenu: (MutableState<Boolean>) -> Unit = { flag -> closeScreenToMenu(flag, cameFromMenu, showMenu) }
    // Either a fine or a coarse location grant counts. This is a plain value worked out again on
    // each recomposition, not observed state, so a grant changing alone does not recompose.
    val hasLocationPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // The model gets the token, the backend and token are checked, and the data is loaded (the
    // model reads its cache first and falls back to it when the backend fails).
    LaunchedEffect(authToken) {
        // The token goes to the model before the check, so the check and the data loading use it.
        model.updateAuthToken(authToken)
        // runBackendCheck gets the model's current flags and status. The empty string stands in
        // when backendStatus is null.
        runBackendCheck(
            authToken, model, model.backendAvailable, model.tokenValid,
            model.backendStatus.orEmpty(), context
        )
        // The data is loaded only if the check left tokenValid true. A new authToken cancels this
        // effect and runs it again from the top.
        if (model.tokenValid) {
            model.refreshAllData(context)
        }
    }
    // A token the backend rejects ends the session.
    LaunchedEffect(model.tokenValid) {
        // This effect also runs on the first composition, so whatever tokenValid holds then is
        // acted on at once.
        if (!model.tokenValid) {
            // This follows the same path as the drawer's logout, so the drawer flags are reset as
            // well.
            logoutAndReset(model, context, onLogout, showMenu, cameFromMenu)
        }
    }
    // Runs once while MainScreen stays composed. Handing over the effect's own scope ties the
    // update checks to it, so they stop when MainScreen leaves.
    LaunchedEffect(Unit) {
        runUpdateChecks(this, context, showUpdates, pendingRelease, latestRelease)
    }

    // Ticks from MainActivity; 0 is the value before any event.
    LaunchedEffect(openPermissionSettingsTick) {
        // Skips the first run at 0. For example, a tick that goes from 0 to 1 opens settings, and
        // a recomposition that still sees 1 does not restart the effect.
        if (openPermissionSettingsTick == 0) return@LaunchedEffect
        // closeAll runs first because it is also handed settingsSection. Its writes come before
        // the Permissions page and the settings flag are set.
        closeAll()
        writeSection(settingsSection, SettingsSection.Permissions)
        writeFlag(showSettings, true)
    }
    LaunchedEffect(openUpdatesTick) {
        if (openUpdatesTick == 0) return@LaunchedEffect
        closeAll()
        // Opened by a tick, the updates screen starts without the checking state.
        writeFlag(updatesAutoStart, false)
        writeFlag(showUpdates, true)
    }
    LaunchedEffect(openFeedbackTick) {
        if (openFeedbackTick == 0) return@LaunchedEffect
        closeAll()
        writeFlag(showFeedback, true)
    }
    LaunchedEffect(openPremiumTick) {
        if (openPremiumTick == 0) return@LaunchedEffect
        // Premium has its own helper with the same argument list as closeAll, in place of closeAll
        // followed by a flag write.
        closeAllAndOpenPremium(
            showMenu, showProfileEditor, showGroupsList, showPremium, showPlaces, showPlaceEditor,
            showAttachPlace, showDebug, showGroupPicker, showGroupCode, showCreateGroup,
            showGroupEdit, showJoinGroup, selectedPlace, placeEditSource, showSettings,
            settingsSection, showUpdates, showHelp, showFeedback, showFindPhone, cameFromMenu
        )
    }
    // The launch intent's SOS extras are remembered on the first composition and on each tick.
    LaunchedEffect(openSosTick) {
        // Unlike the other ticks there is no early return at 0, so the first composition also
        // picks up the launch intent's SOS extras.
        rememberSos(context)
    }

    // The drawer follows showMenu and is not the source of truth. The two effects below keep them
    // in step both ways.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    LaunchedEffect(showMenu.value) {
        // open() and close() suspend while the drawer animates. A change of showMenu cancels the
        // running animation and starts the other one.
        if (showMenu.value) drawerState.open() else drawerState.close()
    }
    // A drawer closed by a swipe or a tap outside clears the flag too.
    LaunchedEffect(drawerState) {
        // Runs for as long as drawerState stays the same object. The check on showMenu avoids a
        // write when the flag is already false.
        snapshotFlow { drawerState.currentValue }.collect { value ->
            if (value == DrawerValue.Closed && showMenu.value) writeFlag(showMenu, false)
        }
    }
    // Enabled only while the drawer is shown. Back handlers composed later take precedence when
    // enabled, so an open screen's handler is used before this one.
    BackHandler(enabled = showMenu.value) { closeScreen(showMenu) }

    // With gestures off while the flag is false, the drawer cannot be swiped open from the edge.
    // It opens only through the map's menu button.
    ModalNavigationDrawer(
        drawerState = drawerState,
        modifier = modifier,
        gesturesEnabled = showMenu.value,
        drawerContent = {
            ModalDrawerSheet {
                // Each drawer entry closes the drawer and marks cameFromMenu, through openFromMenu
                // or its variants, so closing that screen returns to the drawer.
                DrawerContent(
                    profile = model.profile,
                    authToken = authToken,
                    onProfileClick = { openFromMenu(showMenu, cameFromMenu, showProfileEditor) },
                    onSettingsClick = {
                        openSettingsFromMenu(showMenu, cameFromMenu, settingsSection, showSettings)
                    },
                    onGroupsClick = {
                        openGroupsListFromMenu(
                            model.selectedGroupId, model.groups, model, context, showMenu,
                            cameFromMenu, showGroupsList
                        )
                    },
                    onLogoutClick = {
                        scope.launch {
                            // Logout suspends, so it runs in this composition's scope and not in
                            // the click callback itself.
                            logoutAndReset(model, context, onLogout, showMenu, cameFromMenu)
                        }
                    },
                    onDebugClick = { openFromMenu(showMenu, cameFromMenu, showDebug) },
                    onPlacesClick = { openFromMenu(showMenu, cameFromMenu, showPlaces) },
                    onPremiumClick = { openFromMenu(showMenu, cameFromMenu, showPremium) },
                    onHelpClick = { openFromMenu(showMenu, cameFromMenu, showHelp) },
                    onContactClick = { openFromMenu(showMenu, cameFromMenu, showFeedback) },
                    onFindPhoneClick = { openFromMenu(showMenu, cameFromMenu, showFindPhone) },
                    onUpdatesClick = {
                        openUpdatesFromMenu(showMenu, cameFromMenu, updatesAutoStart, showUpdates)
                    },
                )
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The banner sits in the Column above the map, so the map shrinks instead of being
                // covered.
                if (!model.backendAvailable) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        // The banner gets the scope, the tracking and permission state, the API
                        // base string and whether a check is running, so it can start a new check.
                        OfflineBanner(
                            scope, authToken, model, state.isTracking, hasLocationPermission,
                            "https://api.backend.example", context, model.backendChecking
                        )
                    }
                }
                // Every screen in this Box draws over the map, and the snackbar is not part of it.
                Box(Modifier.fillMaxSize()) {
                    // The same model.selectedGroupId is passed both as the tracking group and as
                    // the selected group. The map's settings button writes Hub before setting the
                    // flag, so settings always opens on its first page from here.
                    MainMapScreen(
                        currentLocation = state,
                        profile = model.profile,
                        groups = model.groups,
                        groupMembers = model.groupMembers,
                        trackingGroupId = model.selectedGroupId,
                        selectedGroupId = model.selectedGroupId,
                        isGroupsLoading = model.isGroupsLoading,
                        userName = model.profile?.name,
                        authToken = authToken,
                        isTrackingEnabled = state.isTracking,
                        onMenuClick = { openScreen(showMenu) },
                        onShowGroupPicker = { openScreen(showGroupPicker) },
                        onShowGroupCode = { openScreen(showGroupCode) },
                        onJoinGroup = { openScreen(showJoinGroup) },
                        focusMemberId = focusedMemberId.value,
                        onFocusMemberConsumed = { clearFocusedMember(focusedMemberId) },
                        onOpenSettings = {
                            writeSection(settingsSection, SettingsSection.Hub)
                            writeFlag(showSettings, true)
                        },
                        onShowPremium = { writeFlag(showPremium, true) },
                        onSos = {
                            startSos(model.selectedGroupId, context, scope, snackbarHostState, sosJob, sosSent, sosCountdown, sosSeconds, authToken)
                        },
                    )
                    // Drawn above the map and below settings and every later screen. Its own
                    // when-block shows at most one of its screens.
                    MainScreenOverlays(
                        authToken = authToken,
                        model = model,
                        state = state,
                        hasLocationPermission = hasLocationPermission,
                        showGroupsList = showGroupsList,
                        showCreateGroup = showCreateGroup,
                        createFromGroupsList = createFromGroupsList,
                        showJoinGroup = showJoinGroup,
                        showGroupPicker = showGroupPicker,
                        showGroupEdit = showGroupEdit,
                        editingGroupId = editingGroupId,
                        groupEditOpened = groupEditOpened,
                        showPlaces = showPlaces,
                        showPlaceEditor = showPlaceEditor,
                        selectedPlace = selectedPlace,
                        placeEditSource = placeEditSource,
                        showHelp = showHelp,
                        cameFromMenu = cameFromMenu,
                        showMenu = showMenu,
                        closeToMenu = closeToMenu,
                        showAttachPlace = showAttachPlace,
                        snackbarHostState = snackbarHostState,
                    )
                    // Settings, on the page settingsSection names.
                    if (showSettings.value) {
                        // The local settings state is reset first, then closeToMenu clears the
                        // flag and reopens the drawer if settings came from it.
                        val closeSettingsScreen = {
                            closeSettings(showSettings, settingsSection, groupEditOpened, showDiscardConfirm)
                            closeToMenu(showSettings)
                        }
                        // Back and the screen's back button share one lambda, so both close
                        // settings the same way.
                        BackHandler { closeSettingsScreen() }
                        SettingsScreen(
                            section = settingsSection,
                            isTracking = state.isTracking,
                            authToken = authToken,
                            onStartTracking = onStartTracking,
                            onStopTracking = onStopTracking,
                            onBackClick = closeSettingsScreen,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The profile editor.
                    if (showProfileEditor.value) {
                        // closeProfileEditor gets returnToSettings and showSettings, so closing
                        // may return to settings.
                        val closeEditor = { closeProfileEditor(showProfileEditor, returnToSettings, showSettings) }
                        BackHandler { closeEditor() }
                        // On account deletion the editor is closed first. Logout then runs in this
                        // composition's scope, like the drawer logout.
                        ProfileEditorScreen(
                            profile = model.profile,
                            authToken = authToken,
                            isSaving = profileSaving.value,
                            statusMessage = model.profileStatus,
                            onBackClick = closeEditor,
                            onSave = { name, email, phone, phoneCountry, password ->
                                saveProfile(authToken, scope, profileSaving, model, model.profile, context, model.groupMembers,
                                    model.selectedGroupId, name, email, phone, phoneCountry, password)
                            },
                            onProfileUpdated = { updated ->
                                onProfileSaved(model.profile, model, model.groupMembers, scope, model.selectedGroupId, context, authToken, updated)
                            },
                            onStatusUpdate = { showProfileStatus(model, it) },
                            onAccountDeleted = {
                                closeEditor()
                                scope.launch { logoutAndReset(model, context, onLogout, showMenu, cameFromMenu) }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The premium screen, reloaded by reloadSubscriptionTick after a billing return.
                    if (showPremium.value) {
                        // Back and the back button both close the premium screen through
                        // closeToMenu.
                        BackHandler { closeToMenu(showPremium) }
                        // reloadTick is passed through unchanged, so PremiumScreen can react to
                        // each billing return by watching it.
                        PremiumScreen(
                            authToken = authToken,
                            reloadTick = reloadSubscriptionTick,
                            subscriptionMessage = subscriptionMessage,
                            onDismissSubscriptionMessage = onDismissSubscriptionMessage,
                            onBackClick = { closeToMenu(showPremium) },
                        )
                    }
                    // The updates screen, and the update prompt for pendingRelease.
                    if (showUpdates.value) {
                        // Back and onBack call closeUpdates with the same arguments, so both leave
                        // the same state behind.
                        BackHandler { closeUpdates(showUpdates, updatesAutoStart, groupEditOpened, showDiscardConfirm) }
                        UpdatesScreen(
                            update = latestRelease.value,
                            isChecking = updatesAutoStart.value,
                            onUpdateChange = { cacheLatestRelease(latestRelease, it) },
                            onBack = { closeUpdates(showUpdates, updatesAutoStart, groupEditOpened, showDiscardConfirm) },
                            onMessage = { type, message -> showTypedSnackbar(scope, snackbarHostState, type, message) },
                            guestMode = false,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // This is not tied to any screen flag, so the prompt can appear over any
                    // screen as soon as an update check sets pendingRelease.
                    pendingRelease.value?.let { release ->
                        UpdatePromptDialog(
                            release = release,
                            onUpdate = {
                                startUpdate(release, pendingRelease, showDiscardConfirm, groupEditOpened, updatesAutoStart, showUpdates)
                            },
                            onLater = { postponeUpdate(context, release, pendingRelease) },
                        )
                    }
                    // The feedback inbox.
                    if (showFeedback.value) {
                        // This calls closeScreenToMenu directly with the same arguments that
                        // closeToMenu would pass.
                        BackHandler { closeScreenToMenu(showFeedback, cameFromMenu, showMenu) }
                        FeedbackScreen(
                            authToken = authToken,
                            onBackClick = { closeScreenToMenu(showFeedback, cameFromMenu, showMenu) },
                            onMessage = { feedbackSnackbar(context, scope, snackbarHostState, it) },
                            onAwaitingCountChanged = {},
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // Find phone.
                    if (showFindPhone.value) {
                        // Back and the back button both close find phone through closeToMenu.
                        BackHandler { closeToMenu(showFindPhone) }
                        // initialGroupId is read at composition. The screen starts on the
                        // currently selected group.
                        FindPhoneScreen(
                            authToken = authToken,
                            currentUserId = model.profile?.id,
                            onBackClick = { closeToMenu(showFindPhone) },
                            onMessage = { type, message -> showTypedSnackbar(scope, snackbarHostState, type, message) },
                            modifier = Modifier.fillMaxSize(),
                            initialGroupId = model.selectedGroupId,
                        )
                    }
                    // The SOS countdown started from the map, and an SOS received from the group.
                    if (sosCountdown.value || sosSent.value) {
                        // sending is sosSent, so the same screen shows both the countdown and the
                        // sending state. Cancel gets the job so the countdown can be stopped.
                        SosCountdownScreen(
                            seconds = sosSeconds.intValue,
                            sending = sosSent.value,
                            onSendNow = {
                                sendSosNow(model.selectedGroupId, scope, sosSent, sosCountdown, sosJob, authToken, context, snackbarHostState)
                            },
                            onCancel = { cancelSos(sosJob, sosCountdown, sosSent) },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The alert comes from the SosAlerts object, not from this screen's state.
                    // Opening it gets closeAll, pendingRelease and focusedMemberId, so it can
                    // clear the screens and the prompt and point the map at a member.
                    SosAlerts.current?.let { incoming ->
                        SosAlertScreen(
                            incoming = incoming,
                            playing = SosAlerts.playing,
                            onOpen = { openSosAlert(model, context, incoming, closeAll, pendingRelease, focusedMemberId) },
                            onStop = { silenceSosAlert() },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The debug screen.
                    if (showDebug.value) {
                        BackHandler { closeToMenu(showDebug) }
                        // The debug screen shows the tracking snapshot and the API base string.
                        DebugScreen(
                            state = state,
                            authToken = authToken,
                            apiBase = "https://api.backend.example",
                            onBackClick = { closeToMenu(showDebug) },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // The group code (invite) screen of the selected group; "have a code" leads to join.
                    if (showGroupCode.value) {
                        // Closing the code screen only clears its flag. It never returns to the
                        // drawer.
                        BackHandler { showGroupCode.value = false }
                        // group is null when no group carries the selected id. The join action
                        // clears this flag and sets showJoinGroup.
                        GroupCodeScreen(
                            group = model.groups.firstOrNull { it.id == model.selectedGroupId },
                            onBackClick = { showGroupCode.value = false },
                            onJoinClick = { clearFlagAndOpen(showGroupCode, showJoinGroup) },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            // Composed after the Column in the outer Box, so snackbars appear above every screen,
            // aligned to the bottom.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter),
                snackbar = MainScreenSnackbar.appSnackbar,
            )
        }
    }
}

/**
 * The written group, place and help screens, drawn over the map while their flags are set.
 */
@Composable
private fun MainScreenOverlays(
    authToken: String,
    model: MainViewModel,
    state: TrackingSnapshot,
    hasLocationPermission: Boolean,
    showGroupsList: MutableState<Boolean>,
    showCreateGroup: MutableState<Boolean>,
    createFromGroupsList: MutableState<Boolean>,
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    showGroupEdit: MutableState<Boolean>,
    editingGroupId: MutableState<Long?>,
    groupEditOpened: MutableState<Boolean>,
    showPlaces: MutableState<Boolean>,
    showPlaceEditor: MutableState<Boolean>,
    selectedPlace: MutableState<Place?>,
    placeEditSource: MutableState<PlaceEditSource?>,
    showHelp: MutableState<Boolean>,
    cameFromMenu: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    closeToMenu: (MutableState<Boolean>) -> Unit,
    showAttachPlace: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // The overlays have their own coroutine scope. It is always composed alongside MainScreen, so
    // its jobs end when MainScreen leaves.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saving state for a rename in the group editor. It lives here so it stays across
    // recompositions of the edit branch.
    val groupNameSaving = remember { mutableStateOf(false) }
    // Closing the create screen hands all four flags to closeCreateGroup, and createFromGroupsList
    // tells it where the screen came from.
    val closeCreate = {
        closeCreateGroup(showCreateGroup, createFromGroupsList, showGroupsList, showGroupPicker)
    }
    when {
        // Only the first true branch is drawn, in the order create, join, edit, list, place
        // editor, places and help. For example, with both showGroupEdit and showGroupsList set,
        // only the editor shows.
        showCreateGroup.value -> {
            // Back closes the create screen through the same closeCreate that the back button
            // uses.
            BackHandler { closeCreate() }
            CreateGroupScreen(
                groups = model.groups,
                isCreating = model.isGroupsLoading,
                statusMessage = model.groupsStatus,
                onBackClick = closeCreate,
                onCreate = { name ->
                    createGroup(
                        model, scope, authToken, context, state.isTracking, hasLocationPermission,
                        showCreateGroup, createFromGroupsList, showGroupsList, showGroupPicker,
                        name.trim()
                    )
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Closing join also receives showGroupPicker, because join can be reached from the picker.
        showJoinGroup.value -> {
            // Back and the back button both close join through closeJoinGroup.
            BackHandler { closeJoinGroup(showJoinGroup, showGroupPicker) }
            JoinGroupScreen(
                authToken = authToken,
                isLoading = model.isGroupsLoading,
                statusMessage = model.groupsStatus,
                onBackClick = { closeJoinGroup(showJoinGroup, showGroupPicker) },
                onJoin = { code ->
                    joinGroup(
                        model, scope, authToken, context, state.isTracking, hasLocationPermission,
                        showJoinGroup, showGroupPicker, code
                    )
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The group editor for editingGroupId; leaving or deleting the selected group closes it.
        showGroupEdit.value -> {
            // Closing the editor always returns to the groups list, whatever opened it.
            val closeEdit = {
                showGroupEdit.value = false
                showGroupsList.value = true
            }
            // Back closes the editor through closeEdit, the same as the back button.
            BackHandler { closeEdit() }
            // A request of the editor that fails leaves its text in the groups status; the snackbar
            // shows it once per update. Progress ("...") and success texts are not shown.
            val openedAtVersion = remember { model.groupsStatusVersion }
            // Keyed on the version, so the same text repeated is still shown once per update.
            // Example: opened at version 7, a failed removal moves it to 8 and is shown, while
            // "Saving..." at version 9 is skipped.
            LaunchedEffect(model.groupsStatusVersion) {
                // A null status means there is nothing to show.
                val status = model.groupsStatus ?: return@LaunchedEffect
                // The effect also runs on entry. The version is still the one remembered then, so
                // a status left by an earlier screen is not shown.
                if (model.groupsStatusVersion != openedAtVersion && !status.endsWith("...") &&
                    status != "Group updated" && status != "Member removed"
                ) {
                    showTypedSnackbar(scope, snackbarHostState, AppSnackbarType.ERROR, status)
                }
            }
            // The group is looked up again on each recomposition, so a rename or member change in
            // model.groups shows up here.
            val editGroup = model.groups.firstOrNull { it.id == editingGroupId.value }
            // If the group has been deleted or left, nothing is drawn, but the BackHandler above
            // still returns to the list.
            if (editGroup != null) {
                GroupEditScreen(
                    group = editGroup,
                    members = model.groupMembers[editGroup.id].orEmpty(),
                    authToken = authToken,
                    isSavingName = groupNameSaving.value,
                    onBackClick = closeEdit,
                    onRename = { name ->
                        renameGroupAction(editGroup, authToken, model, scope, groupNameSaving, context, name)
                    },
                    onRemoveMember = { memberId ->
                        removeMemberAction(editGroup, authToken, model, scope, context, memberId)
                    },
                    onLeave = {
                        leaveGroupAction(
                            editGroup, authToken, scope, model, model.selectedGroupId, context,
                            showGroupEdit, editingGroupId, editingGroupId
                        )
                    },
                    onDelete = {
                        deleteGroupAction(
                            editGroup, authToken, scope, model, model.selectedGroupId, context,
                            showGroupEdit, editingGroupId, editingGroupId
                        )
                    },
                    onDeleteBlocked = { showDeleteMembersHint(context, scope, snackbarHostState) },
                    onAddPlace = {
                        openPlaceEditorForGroup(selectedPlace, placeEditSource, showGroupEdit, showPlaceEditor)
                    },
                    onEditPlace = { place ->
                        openPlaceEditorForPlace(place, selectedPlace, placeEditSource, showGroupEdit, showPlaceEditor)
                    },
                    onDetachPlace = { place, done ->
                        scope.launch { deletePlaceCoroutine(authToken, editGroup, place, model, context, done) }
                    },
                    modifier = Modifier.fillMaxSize(),
                    showAttachPlace = showAttachPlace,
                )
            }
        }
        // The list is drawn only while no create, join or edit screen is open.
        showGroupsList.value -> {
            // Back and the back button both close the list through closeToMenu.
            BackHandler { closeToMenu(showGroupsList) }
            // Tapping a group goes through openGroupEditor, which gets the edit flags and
            // editingGroupId together.
            GroupsListScreen(
                groups = model.groups,
                onGroupClick = { group ->
                    openGroupEditor(
                        model, context, scope, editingGroupId, showGroupsList, groupEditOpened,
                        showGroupEdit, group
                    )
                },
                onCreateClick = {
                    showGroupsList.value = false
                    createFromGroupsList.value = true
                    showCreateGroup.value = true
                },
                onBackClick = { closeToMenu(showGroupsList) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The place editor for selectedPlace; it returns to the screen that opened it.
        showPlaceEditor.value -> {
            // Back and a successful save both run this, so the editor returns to its opener the
            // same way in both cases.
            val finish = {
                finishPlaceEditing(
                    showPlaceEditor, selectedPlace, placeEditSource, showGroupEdit, showPlaces
                )
            }
            // Back finishes the place editor through the same finish lambda.
            BackHandler { finish() }
            PlaceMapPicker(
                place = selectedPlace.value,
                groups = model.groups,
                sourceGroupId = if (placeEditSource.value == PlaceEditSource.FROM_GROUP_EDIT) {
                    // Opened from the group editor, the source is the group being edited.
                    editingGroupId.value
                } else {
                    // Otherwise the place's own groupId is used, falling back to the selected
                    // group. For example, a new place added from the places list has a null
                    // selectedPlace, so model.selectedGroupId is used.
                    selectedPlace.value?.groupId ?: model.selectedGroupId
                },
                authToken = authToken,
                onBackClick = finish,
                onSaved = finish,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The places list is drawn only while no earlier branch is true, which includes the place
        // editor opened from it.
        showPlaces.value -> {
            // Back and the back button both close the places list through closeToMenu.
            BackHandler { closeToMenu(showPlaces) }
            PlacesScreen(
                groups = model.groups,
                authToken = authToken,
                onBackClick = { closeToMenu(showPlaces) },
                onAddPlaceClick = {
                    openPlaceEditorFromPlaces(selectedPlace, placeEditSource, showPlaceEditor)
                },
                onEditPlaceClick = { place ->
                    openPlaceFromList(place, selectedPlace, placeEditSource, showPlaceEditor)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Help is the last branch, so any other overlay flag hides it.
        showHelp.value -> {
            // Back and the back button both close help and return to the drawer if help was opened
            // from it.
            BackHandler { closeScreenToMenu(showHelp, cameFromMenu, showMenu) }
            HelpScreen(
                onBackClick = { closeScreenToMenu(showHelp, cameFromMenu, showMenu) },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    // The picker is outside the when-block, so it is drawn over whichever overlay is showing.
    // selectedGroup is the group's name, and null when no group matches.
    if (showGroupPicker.value) {
        GroupPickerDialog(
            groups = model.groups,
            selectedGroup = model.groups.firstOrNull { it.id == model.selectedGroupId }?.name,
            onSelectGroup = { id -> selectGroup(model, context, showGroupPicker, id) },
            onCreateClick = {
                openCreateGroupFromPicker(showGroupPicker, createFromGroupsList, showCreateGroup)
            },
            onJoinClick = { openJoinGroupFromPicker(showGroupPicker, showJoinGroup) },
            onDismiss = { closeGroupPicker(showGroupPicker) },
        )
    }
}
