/*
 * Hosts the app's single activity: it gates the UI on a stored login token, drives the
 * location-permission chain that ends in starting the tracking service, and turns notification and
 * deep-link intents into in-app navigation. Intents arriving through onNewIntent are reduced to
 * events on conflated channels, and Compose effects turn those events into counters that the main
 * screen watches. Signed-out users see a small guest flow (login, forgot password, updates) whose
 * current screen is saved in GuestAuthDraft. The authToken state property is the switch between
 * the guest flow and the main screen, and login and logout both work by changing it.
 */
package com.example.artzavod_gps_family_tracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.push.PushRegistrar
import com.example.artzavod_gps_family_tracker.tracking.MotionActivity
import com.example.artzavod_gps_family_tracker.tracking.TrackingPreferences
import com.example.artzavod_gps_family_tracker.tracking.TrackingService
import com.example.artzavod_gps_family_tracker.tracking.TrackingState
import com.example.artzavod_gps_family_tracker.ui.screens.ForgotPasswordScreen
import com.example.artzavod_gps_family_tracker.ui.screens.LoginScreen
import com.example.artzavod_gps_family_tracker.ui.screens.UpdatesScreen
import com.example.artzavod_gps_family_tracker.ui.theme.ArtzavodgpsfamilytrackerTheme
import com.example.artzavod_gps_family_tracker.ui.util.scaffoldContentInsets
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.UpdateCheckWorker
import com.yandex.mapkit.MapKitFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.push.SosAlerts
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.update.AppRelease
import kotlinx.coroutines.CoroutineScope
import com.example.artzavod_gps_family_tracker.network.AppUserAgent
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.example.artzavod_gps_family_tracker.groups.Place
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.ui.screens.SettingsSection
import com.example.artzavod_gps_family_tracker.ui.util.findActivity
import com.example.artzavod_gps_family_tracker.update.UpdateNotifier
import kotlinx.coroutines.Job
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import kotlinx.coroutines.delay
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType

/**
 * ComponentActivity whose Compose content, permission launchers and intent channels all live for
 * the life of one activity instance.
 */
class MainActivity : ComponentActivity() {

    /**
     * Every channel is CONFLATED, so trySend in onNewIntent never fails for lack of room, and
     * several intents sent before the UI collects them collapse into one pending event.
     */
    internal val openPermissionSettingsChannel = Channel<Unit>(Channel.CONFLATED)
    internal val openUpdatesChannel = Channel<Unit>(Channel.CONFLATED)
    internal val openFeedbackChannel = Channel<Unit>(Channel.CONFLATED)
    internal val openPremiumChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * Carries the normalised billing status, which is only ever "success" or "fail" as produced by
     * billingReturnStatus.
     */
    internal val billingReturnChannel = Channel<String>(Channel.CONFLATED)
    internal val openSosChannel = Channel<Unit>(Channel.CONFLATED)

    companion object {
        const val EXTRA_OPEN_PERMISSION_SETTINGS = "extra_open_permission_settings"
        const val EXTRA_OPEN_UPDATES = "extra_open_updates"
        const val EXTRA_OPEN_FEEDBACK = "extra_open_feedback"
        const val EXTRA_OPEN_PREMIUM = "extra_open_premium"
        const val EXTRA_SOS_GROUP = "extra_sos_group"
        const val EXTRA_SOS_USER = "extra_sos_user"
        const val EXTRA_SOS_NAME = "extra_sos_name"
        private const val MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY"
        // Lives in the companion, so it outlives activity recreation within the process and MapKit
        // is set up at most once per process.
        private var mapKitInitialized = false

        // True for the explicit extra or for a push payload whose "type" extra is "app_update".
        fun intentWantsUpdates(intent: Intent): Boolean =
            intent.getBooleanExtra(EXTRA_OPEN_UPDATES, false) ||
                intent.getStringExtra("type") == "app_update"

        // Removes only the markers that intentWantsUpdates reads. "type" is dropped only when it
        // equals "app_update", so a "type" meant for another handler stays on the intent.
        fun clearUpdatesExtras(intent: Intent) {
            intent.removeExtra(EXTRA_OPEN_UPDATES)
            if (intent.getStringExtra("type") == "app_update") {
                intent.removeExtra("type")
            }
        }

        fun intentWantsFeedback(intent: Intent): Boolean =
            intent.getBooleanExtra(EXTRA_OPEN_FEEDBACK, false) ||
                intent.getStringExtra("type") == "feedback_reply"

        fun clearFeedbackExtras(intent: Intent) {
            intent.removeExtra(EXTRA_OPEN_FEEDBACK)
            if (intent.getStringExtra("type") == "feedback_reply") {
                intent.removeExtra("type")
            }
        }

        // A billing deep link also counts as a premium request, so onNewIntent has to check
        // billingReturnStatus first to route it to the billing channel instead.
        fun intentWantsPremium(intent: Intent): Boolean =
            intent.getBooleanExtra(EXTRA_OPEN_PREMIUM, false) ||
                billingReturnStatus(intent) != null ||
                intent.getStringExtra("type") == "premium" ||
                intent.getStringExtra("type") == "subscription_expiry"

        // A "type" of "premium" or "subscription_expiry" is removed. Any other "type" value stays,
        // just as in the other clear helpers.
        fun clearPremiumExtras(intent: Intent) {
            intent.removeExtra(EXTRA_OPEN_PREMIUM)
            when (intent.getStringExtra("type")) {
                "premium", "subscription_expiry" -> intent.removeExtra("type")
            }
        }

        fun billingReturnStatus(intent: Intent): String? {
            val uri = intent.data ?: return null
            if (!uri.scheme.equals("gftracker", ignoreCase = true)) return null
            if (!uri.host.equals("billing", ignoreCase = true)) return null
            val path = uri.path.orEmpty()
            if (path != "/return" && !path.startsWith("/return/")) return null
            // A missing parameter becomes "" through orEmpty, and "" falls through to the else
            // branch below.
            val st = uri.getQueryParameter("status")?.trim()?.lowercase().orEmpty()
            return when (st) {
                "success", "fail" -> st
                else -> null
            }
        }

        // Clears intent.data only when it is a billing return, so any other data URI is left in
        // place.
        fun clearBillingReturn(intent: Intent) {
            if (billingReturnStatus(intent) != null) {
                intent.data = null
            }
        }
    }

    /**
     * Wraps the base context before the activity uses it, so resources resolve in the language
     * chosen through AppLanguage.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    /**
     * Before API 33, posting notifications needs no runtime permission, so it counts as granted.
     */
    private fun notificationRuntimeGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /**
     * Before API 29, background location is covered by the foreground grant, so it counts as
     * granted.
     */
    private fun backgroundLocationGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /**
     * Picks the status text, checking notifications first and background location second, then
     * starts tracking whichever status applies. It is also the callback of the background
     * launcher, so a refusal there still starts the service.
     */
    private fun applyNotificationStatusAndStartTracking() {
        when {
            !notificationRuntimeGranted() ->
                TrackingState.setStatus("Notification permission denied")
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !backgroundLocationGranted() ->
                TrackingState.setStatus(
                    "Location: while in use only — choose \"Allow all the time\" for reliable background")
            else -> TrackingState.setStatus("Permission granted")
        }
        startTrackingService()
        maybeRequestActivityPermission()
    }

    /** Один раз запрашивает разрешение «Распознавание активности». */
    private fun maybeRequestActivityPermission() {
        // Activity recognition became a runtime permission in API 29, so older versions have
        // nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (MotionActivity.hasPermission(this)) return
        if (TrackingPreferences.wasActivityPermissionAsked(this)) return
        // The asked flag is stored before launching, so a denied or dismissed dialog is not shown
        // again. The launcher's result callback in onCreate is empty.
        TrackingPreferences.setActivityPermissionAsked(this)
        activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    /**
     * Only called once foreground location is granted, as the second step of the permission chain.
     */
    private fun maybeRequestBackgroundLocationThenStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !backgroundLocationGranted()) {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            applyNotificationStatusAndStartTracking()
        }
    }

    /**
     * Either fine or coarse location is enough to continue. The notification entry in the result
     * is ignored here and re-checked later in applyNotificationStatusAndStartTracking.
     */
    private fun handlePermissionResult(result: Map<String, Boolean>) {
        val granted =
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (granted) {
            maybeRequestBackgroundLocationThenStart()
        } else {
            TrackingState.setStatus("Location permission denied")
        }
    }

    /**
     * These are set in onCreate before super.onCreate, because launchers must be registered before
     * the activity is started. Using one before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var backgroundPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var activityPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Back sends the task to the background instead of finishing, so the activity and its Compose
     * state survive. Compose BackHandlers added later by the guest updates screen take priority
     * over it while they are composed.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            moveTaskToBack(true)
        }
    }

    /**
     * Backed by Compose state, so assigning it on login or logout recomposes setContent and
     * switches between the guest flow and MainScreen.
     */
    private var authToken: String? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            handlePermissionResult(result)
        }
        backgroundPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            applyNotificationStatusAndStartTracking()
        }
        activityPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }
        super.onCreate(savedInstanceState)
        // AppUpdateManager.lastForegroundCheckAt is reset only on a fresh launch. When the
        // activity is recreated with saved state, the value is kept.
        if (savedInstanceState == null) {
            AppUpdateManager.lastForegroundCheckAt = 0L
        }
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Keeps the status bar visible and hides the navigation bar. A swipe brings the navigation
        // bar back for a moment.
        WindowCompat.getInsetsController(window, window.decorView)?.let { controller ->
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.show(WindowInsetsCompat.Type.statusBars())
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        }
        // The window is not resized or panned when the keyboard opens. Screens handle insets
        // through scaffoldContentInsets.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        onBackPressedDispatcher.addCallback(this, backCallback)
        authToken = AuthPreferences.getToken(this)
        // Without a token, any stored user id is cleared, so an id cannot outlive its session.
        if (authToken.isNullOrBlank()) {
            AuthPreferences.clearUserId(this)
        }
        UpdateCheckWorker.schedule(this)

        // The same non-blank key check guards the MapKit onStart and onStop calls, so those calls
        // only happen when this block could have initialised MapKit.
        if (MAPKIT_API_KEY.isNotBlank() && !mapKitInitialized) {
            MapKitFactory.setApiKey(MAPKIT_API_KEY)
            MapKitFactory.initialize(applicationContext)
            mapKitInitialized = true
        }

        setContent {
            ArtzavodgpsfamilytrackerTheme {
                // Tracking service state is collected as Compose state, so MainScreen recomposes
                // on every emission.
                val trackingState by TrackingState.state.collectAsState()
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    val token = authToken
                    // Guest flow. It ends with return@Scaffold, so none of the main-screen setup
                    // below runs without a token.
                    if (token.isNullOrBlank()) {
                        // The saved draft is loaded once per entry into the guest branch. It
                        // restores which guest screen was open and the form values.
                        val initialGuest = remember { GuestAuthDraft.load(this) }
                        var forgotPassword by remember { mutableStateOf(initialGuest.screen == "forgot") }
                        var forgotEmail by remember {
                            mutableStateOf(
                                initialGuest.forgotEmail?.takeIf { it.isNotBlank() }
                                    ?: initialGuest.email,
                            )
                        }
                        val guestUpdatesState = remember {
                            mutableStateOf(initialGuest.screen == "updates")
                        }
                        var guestUpdatesStack by guestUpdatesState
                        var guestUpdate by remember { mutableStateOf(AppUpdateManager.cachedLatest) }
                        var guestBusy by remember {
                            mutableStateOf(AppUpdateManager.cachedLatest != null)
                        }
                        val guestStartDownloadState = remember {
                            mutableStateOf(initialGuest.startGuestDownload)
                        }
                        var guestStartDownload by guestStartDownloadState

                        val lifecycleOwner = LocalLifecycleOwner.current
                        // Re-checks for an update on every resume. A failed check leaves
                        // guestUpdate unchanged, because only onSuccess assigns it. guestBusy is
                        // cleared either way, because runCatching catches the error.
                        LaunchedEffect(lifecycleOwner) {
                            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                                guestUpdate = AppUpdateManager.cachedLatest
                                guestBusy = true
                                runCatching { AppUpdateManager.checkForUpdate(this@MainActivity) }
                                    .onSuccess { guestUpdate = it }
                                guestBusy = false
                            }
                        }
                        // While a guest, an "open updates" intent (the launch intent first, then
                        // onNewIntent's channel) shows the updates screen with auto-download on.
                        // After login, the collector in the main branch takes the channel instead.
                        LaunchedEffect(Unit) {
                            watchGuestUpdates(guestStartDownloadState, guestUpdatesState)
                        }

                        when {
                            // The order of the branches sets priority: the updates screen covers
                            // forgot-password, and forgot-password covers login.
                            guestUpdatesStack -> {
                                BackHandler {
                                    guestUpdatesStack = false
                                    guestStartDownload = false
                                    GuestAuthDraft.saveScreen(this@MainActivity, "login")
                                }
                                // Captured once on entering this branch, before the effect below
                                // clears guestStartDownload, so UpdatesScreen still receives the
                                // value the screen was opened with.
                                val autoStartDownload = remember {
                                    guestStartDownload || initialGuest.startGuestDownload
                                }
                                // флаг автозагрузки одноразовый: после показа экрана сбрасывается
                                LaunchedEffect(Unit) {
                                    saveGuestDownload(this@MainActivity, guestStartDownloadState)
                                }
                                // A new update found by the screen is written both to the shared
                                // cache and to local state, so the login hint and a later resume
                                // see it.
                                UpdatesScreen(
                                    update = guestUpdate,
                                    isChecking = autoStartDownload,
                                    onUpdateChange = {
                                        AppUpdateManager.cachedLatest = it
                                        guestUpdate = it
                                    },
                                    onBack = {
                                        guestUpdatesStack = false
                                        guestStartDownload = false
                                        GuestAuthDraft.saveScreen(this@MainActivity, "login")
                                    },
                                    onMessage = { _, msg ->
                                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG)
                                            .show()
                                    },
                                    guestMode = true,
                                    modifier = Modifier.scaffoldContentInsets(innerPadding).fillMaxSize(),
                                )
                            }
                            // Saving "forgot" lets a recreated process reopen this screen through
                            // GuestAuthDraft.
                            forgotPassword -> {
                                LaunchedEffect(Unit) {
                                    saveForgotScreen(this@MainActivity)
                                }
                                ForgotPasswordScreen(
                                    modifier = Modifier.scaffoldContentInsets(innerPadding),
                                    initialEmail = forgotEmail,
                                    showLanguageSwitch = true,
                                    isCheckingUpdate = guestBusy,
                                    showUpdateHint = guestUpdate?.isNewerThanInstalled == true,
                                    onOpenUpdates = {
                                        guestStartDownload = true
                                        guestUpdatesStack = true
                                        GuestAuthDraft.saveUpdates(this@MainActivity, true)
                                    },
                                    onBack = {
                                        forgotPassword = false
                                        GuestAuthDraft.saveScreen(this@MainActivity, "login")
                                    },
                                    onDone = {
                                        forgotPassword = false
                                        GuestAuthDraft.saveScreen(this@MainActivity, "login")
                                    },
                                )
                            }
                            else -> {
                                LaunchedEffect(Unit) {
                                    saveLoginScreen(this@MainActivity)
                                }
                                // Each guest screen saves its own name when shown, and the back
                                // paths on the other screens save "login", so the stored draft
                                // matches what is visible.
                                LoginScreen(
                                    modifier = Modifier.scaffoldContentInsets(innerPadding),
                                    showLanguageSwitch = true,
                                    isCheckingUpdate = guestBusy,
                                    showUpdateHint = guestUpdate?.isNewerThanInstalled == true,
                                    onOpenUpdates = {
                                        guestStartDownload = true
                                        guestUpdatesStack = true
                                        GuestAuthDraft.saveUpdates(this@MainActivity, true)
                                    },
                                    onLoginSuccess = { jwtToken ->
                                        GuestAuthDraft.clear(this@MainActivity)
                                        AuthPreferences.setToken(this@MainActivity, jwtToken)
                                        authToken = jwtToken
                                        lifecycleScope.launch {
                                            // Runs in the background while the UI has already
                                            // switched to MainScreen through authToken. Push sync
                                            // happens after the id lookup, whether or not an id
                                            // was found.
                                            val live =
                                                sharedTrackingRepository().resolveCurrentUserId(
                                                    jwtToken,
                                                )
                                            if (live != null) {
                                                AuthPreferences.setUserId(this@MainActivity, live)
                                            } else {
                                                // A failed lookup clears any old id, so
                                                // requestOrStartTracking sees null and starts its
                                                // own lookup.
                                                AuthPreferences.clearUserId(this@MainActivity)
                                            }
                                            PushRegistrar.syncToken(this@MainActivity)
                                        }
                                        requestOrStartTracking()
                                    },
                                    onLoginRequest = {
                                        forgotEmail = it
                                        forgotPassword = true
                                        GuestAuthDraft.saveForgotForm(
                                            this@MainActivity,
                                            it,
                                            false,
                                            "",
                                        )
                                    },
                                )
                            }
                        }
                        return@Scaffold
                    }
                    // Tick pattern: each channel event increments a counter, and MainScreen reacts
                    // to the change in value. The counters are remembered inside the signed-in
                    // branch, so they start again at 0 after each login.
                    // Each watcher first reads the intent the activity was launched with (a cold
                    // start from a notification or deep link), then the channel fed by onNewIntent.
                    val openPermissionSettingsTick = remember { mutableIntStateOf(0) }
                    LaunchedEffect(Unit) { watchOpenPermissionSettings(openPermissionSettingsTick) }
                    val openUpdatesTick = remember { mutableIntStateOf(0) }
                    LaunchedEffect(Unit) { watchOpenUpdates(openUpdatesTick) }
                    val openFeedbackTick = remember { mutableIntStateOf(0) }
                    LaunchedEffect(Unit) { watchOpenFeedback(openFeedbackTick) }
                    val openPremiumTick = remember { mutableIntStateOf(0) }
                    val reloadSubscriptionTick = remember { mutableIntStateOf(0) }
                    val subscriptionMessage = remember { mutableStateOf<String?>(null) }
                    // A billing return (launch intent or channel) shows its status as the message
                    // and reloads the subscription before opening premium.
                    LaunchedEffect(Unit) {
                        watchPremiumReturn(subscriptionMessage, reloadSubscriptionTick, openPremiumTick)
                    }
                    LaunchedEffect(Unit) {
                        collectBillingReturns(
                            this, this@MainActivity, subscriptionMessage, reloadSubscriptionTick, openPremiumTick,
                        )
                    }
                    val openSosTick = remember { mutableIntStateOf(0) }
                    LaunchedEffect(Unit) { collectOpenSos(this, this@MainActivity, openSosTick) }
                    // MainScreen is only composed with a non-blank token, so orEmpty does not
                    // normally yield "".
                    MainScreen(
                        state = trackingState,
                        authToken = authToken.orEmpty(),
                        onStartTracking = { requestOrStartTracking() },
                        onStopTracking = { stopTrackingService() },
                        onLogout = { handleLogout() },
                        openPermissionSettingsTick = openPermissionSettingsTick.intValue,
                        openUpdatesTick = openUpdatesTick.intValue,
                        openFeedbackTick = openFeedbackTick.intValue,
                        openPremiumTick = openPremiumTick.intValue,
                        reloadSubscriptionTick = reloadSubscriptionTick.intValue,
                        subscriptionMessage = subscriptionMessage.value,
                        onDismissSubscriptionMessage = { subscriptionMessage.value = null },
                        openSosTick = openSosTick.intValue,
                        modifier = Modifier.scaffoldContentInsets(innerPadding),
                    )
                }
            }
        }

        // Runs once after the content is set. An existing session goes straight into the
        // permission and tracking chain.
        val token = authToken
        if (token.isNullOrBlank()) {
            TrackingState.setStatus("Please login")
        } else {
            requestOrStartTracking()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent. Each marker is removed before its
        // event is sent, so reading the intent again does not fire the same navigation twice.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_PERMISSION_SETTINGS, false)) {
            intent.removeExtra(EXTRA_OPEN_PERMISSION_SETTINGS)
            openPermissionSettingsChannel.trySend(Unit)
        }
        if (intentWantsUpdates(intent)) {
            clearUpdatesExtras(intent)
            openUpdatesChannel.trySend(Unit)
        }
        if (intentWantsFeedback(intent)) {
            clearFeedbackExtras(intent)
            openFeedbackChannel.trySend(Unit)
        }
        // A billing return is handled first. Its intent would also pass intentWantsPremium, so the
        // run block is reached only when there is no billing status.
        billingReturnStatus(intent)?.let { status ->
            clearBillingReturn(intent)
            billingReturnChannel.trySend(status)
        } ?: run {
            if (intentWantsPremium(intent)) {
                clearPremiumExtras(intent)
                openPremiumChannel.trySend(Unit)
            }
        }
        // The group extra defaults to -1, so only a positive group id opens SOS. The SOS extras
        // are not removed and stay on the intent passed to setIntent.
        if (intent.getLongExtra(EXTRA_SOS_GROUP, -1L) > 0L) {
            openSosChannel.trySend(Unit)
        }
    }

    override fun onStart() {
        super.onStart()
        if (MAPKIT_API_KEY.isNotBlank()) {
            // MapKit is told about start and stop under the same key check that guarded its
            // initialisation.
            MapKitFactory.getInstance().onStart()
        }
    }

    override fun onStop() {
        if (MAPKIT_API_KEY.isNotBlank()) {
            MapKitFactory.getInstance().onStop()
        }
        super.onStop()
    }

    /**
     * Permission and start chain: token, then foreground location (plus notifications on API 33+),
     * then background location on API 29+, then activity recognition, then user id and push sync,
     * then the service. Each launcher callback re-enters the chain at the next step.
     */
    private fun requestOrStartTracking() {
        if (authToken.isNullOrBlank()) {
            TrackingState.setStatus("Please login")
            return
        }
        if (!hasLocationPermission()) {
            TrackingState.setStatus("Requesting permission")
            permissionLauncher.launch(requiredPermissions())
        } else if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !backgroundLocationGranted()
        ) {
            TrackingState.setStatus("Requesting background location")
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            maybeRequestActivityPermission()
            // Without a stored user id, the id is resolved first. Push sync and the service start
            // then run only if the lookup returns an id. Otherwise nothing starts, and the early
            // return below skips the synchronous path.
            authToken?.let { token ->
                if (AuthPreferences.getUserId(this) == null) {
                    lifecycleScope.launch {
                        val userId = sharedTrackingRepository().resolveCurrentUserId(token)
                        if (userId != null) {
                            AuthPreferences.setUserId(this@MainActivity, userId)
                            PushRegistrar.syncToken(this@MainActivity)
                            if (!TrackingState.state.value.isTracking) {
                                startTrackingService()
                            }
                        }
                    }
                    return
                }
                PushRegistrar.syncToken(this)
                // The service is not started again if TrackingState already reports tracking.
                if (!TrackingState.state.value.isTracking) {
                    startTrackingService()
                }
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant counts, which matches the rule used in handlePermissionResult.
        return fine || coarse
    }

    /**
     * Notifications are requested together with location on API 33+, so one system dialog covers
     * both.
     */
    private fun requiredPermissions(): Array<String> {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return permissions.toTypedArray()
    }

    /**
     * The service tells start from stop by the intent action. Both directions go through
     * startForegroundService.
     */
    internal fun startTrackingService() {
        val intent = Intent(this, TrackingService::class.java).apply {
            action = "com.example.artzavod_gps_family_tracker.START"
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopTrackingService() {
        val intent = Intent(this, TrackingService::class.java).apply {
            action = "com.example.artzavod_gps_family_tracker.STOP"
        }
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * The token is read before the stored token is cleared, so the server logout call below can
     * still send it.
     */
    private fun handleLogout() {
        stopTrackingService()
        val token = AuthPreferences.getToken(this)
        PushRegistrar.unregister(this)
        if (!token.isNullOrBlank()) {
            // Server logout runs on IO and its failure is ignored, so local sign-out never waits
            // for the network or fails because of it.
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching { apiClient().logout(token) }
            }
        }
        AuthPreferences.clearToken(this)
        AuthPreferences.clearUserId(this)
        AuthPreferences.setSelectedGroupId(this, null)
        // Setting authToken to null recomposes to the guest flow. The cleared user id and selected
        // group mean the next login starts fresh.
        authToken = null
        TrackingState.setStatus("Please login")
    }
}

// Private helpers behind the main screen: they flip shared MutableState flags to move between the
// profile editor, settings, group picker, group creation and group joining, and they start server
// work in a CoroutineScope. The returnToSettings and returnToGroupSettings flags record where a
// screen was opened from, so the matching close helper reopens that screen. Each submit helper
// sets its loading state synchronously and then launches the suspend call, so progress shows
// before any network work begins. OfflineBanner reads offlineBusy to gate its retry button, and
// the SOS helpers route an incoming alert to the map.
// Closes the profile editor and returns to the settings screen when it was opened from there.
internal fun closeProfileEditor(
    showProfileEditor: MutableState<Boolean>,
    returnToSettings: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // The editor flag is cleared first. Settings reopen only when returnToSettings was set, and
    // that flag is reset so a later close does not jump back to settings.
    showProfileEditor.value = false
    if (returnToSettings.value) {
        returnToSettings.value = false
        showSettings.value = true
    }
}

// Saves the edited profile in the background; nothing happens without a token.
internal fun saveProfile(
    token: String,
    scope: CoroutineScope,
    profileSaving: MutableState<Boolean>,
    viewModel: MainViewModel,
    profile: UserProfile?,
    context: Context,
    memberNames: Map<Long, List<GroupMember>>,
    groupId: Long?,
    name: String,
    email: String,
    phone: String?,
    phoneCountry: String?,
    password: String?
) {
    // A whitespace-only token also returns here, so profileSaving is never raised and no coroutine
    // starts.
    if (token.isBlank()) return
    // This is raised before launch so the saving indicator appears at once. Nothing in this
    // function lowers it again; the flag is handed on to saveProfileWithTimeout.
    profileSaving.value = true
    scope.launch {
        saveProfileWithTimeout(
            viewModel, token, name, email, phone.orEmpty(), phoneCountry, password, profile,
            context, scope, memberNames, groupId, profileSaving
        )
    }
}

/**
 * The editor is hidden before the action runs, so the action can open another screen without the
 * editor still showing.
 */
internal fun closeProfileEditorThen(action: () -> Unit, showProfileEditor: MutableState<Boolean>) {
    showProfileEditor.value = false
    action()
}

/**
 * Shows a warning icon, the offline text and a retry button in one row.
 */
@Composable
internal fun OfflineBanner(
    scope: CoroutineScope,
    token: String,
    viewModel: MainViewModel,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    baseUrl: String,
    context: Context,
    offlineBusy: Boolean
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
        Text(
            stringResource(R.string.banner_offline),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        // Each tap launches runBackendCheck in the given scope. While offlineBusy is true the button is
        // disabled, so taps during a retry start nothing.
        IconButton(
            onClick = {
                scope.launch {
                    runBackendCheck(
                        token, viewModel, viewModel.backendAvailable, viewModel.tokenValid,
                        viewModel.backendStatus.orEmpty(), context
                    )
                }
            },
            enabled = !offlineBusy
        ) {
            // While busy, a small spinner replaces the refresh icon, and only the icon carries the
            // retry content description.
            if (offlineBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = stringResource(R.string.action_retry),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f)
                )
            }
        }
    }
}

internal fun closeGroupPicker(showGroupPicker: MutableState<Boolean>) {
    showGroupPicker.value = false
}

internal fun selectGroup(
    viewModel: MainViewModel,
    context: Context,
    showGroupPicker: MutableState<Boolean>,
    groupId: Long
) {
    // The selection is stored through the view model with the context before the picker closes.
    viewModel.setSelectedGroup(context, groupId)
    showGroupPicker.value = false
}

// Opens group creation from the picker, so closing it leads back to the picker.
internal fun openCreateGroupFromPicker(
    showGroupPicker: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showCreateGroup: MutableState<Boolean>
) {
    showGroupPicker.value = false
    // Clearing this makes closeCreateGroup fall back to the picker rather than group settings.
    returnToGroupSettings.value = false
    showCreateGroup.value = true
}

/**
 * Join keeps no return flag, because closeJoinGroup always reopens the picker.
 */
internal fun openJoinGroupFromPicker(
    showGroupPicker: MutableState<Boolean>,
    showJoinGroup: MutableState<Boolean>
) {
    showGroupPicker.value = false
    showJoinGroup.value = true
}

// Closes group creation and returns to the screen it was opened from.
internal fun closeCreateGroup(
    showCreateGroup: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    showCreateGroup.value = false
    // For example, when creation was opened from the picker the flag is false and the picker is
    // shown. When the flag is true, group settings reopen and the flag is reset.
    if (returnToGroupSettings.value) {
        returnToGroupSettings.value = false
        showGroupSettings.value = true
    } else {
        showGroupPicker.value = true
    }
}

internal fun createGroup(
    viewModel: MainViewModel,
    scope: CoroutineScope,
    token: String,
    context: Context,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    showCreateGroup: MutableState<Boolean>,
    returnToGroupSettings: MutableState<Boolean>,
    showGroupSettings: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    nameTrim: String
) {
    // Loading and the status text are set before the coroutine starts, so the UI shows them
    // immediately. Closing the create screen is left to createGroupAndApply, which receives all
    // the navigation flags; the group list is refreshed only while the backend and token are good.
    viewModel.updateGroupsLoading(true)
    viewModel.updateGroupsStatus("Creating group...")
    scope.launch {
        createGroupAndApply(
            token, nameTrim, viewModel, context, viewModel.backendAvailable, viewModel.tokenValid,
            scope, showCreateGroup, returnToGroupSettings, showGroupPicker, showGroupSettings
        )
    }
}

internal fun closeJoinGroup(
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>
) {
    showJoinGroup.value = false
    showGroupPicker.value = true
}

internal fun joinGroup(
    viewModel: MainViewModel,
    scope: CoroutineScope,
    token: String,
    context: Context,
    trackingEnabled: Boolean,
    hasLocationPermission: Boolean,
    showJoinGroup: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    code: String
) {
    // This mirrors createGroup. joinGroupAndApply gets showJoinGroup and showGroupPicker so it can
    // change screens after the join.
    viewModel.updateGroupsLoading(true)
    viewModel.updateGroupsStatus("Joining group...")
    scope.launch {
        joinGroupAndApply(
            token, code, viewModel, context, viewModel.backendAvailable, viewModel.tokenValid,
            scope, showJoinGroup, showGroupPicker
        )
    }
}

// Opens the map on the member who sent the incoming SOS alert.
internal fun openSosAlert(
    viewModel: MainViewModel,
    context: Context,
    incoming: SosAlerts.Incoming,
    closeAllScreens: () -> Unit,
    pendingRelease: MutableState<AppRelease?>,
    focusedMemberId: MutableState<Long?>
) {
    // Every screen is closed and any pending release prompt is dropped, so nothing covers the map.
    // The group is switched before focusedMemberId is set, so the focus is applied within the
    // alert's group.
    closeAllScreens()
    pendingRelease.value = null
    viewModel.setSelectedGroup(context, incoming.groupId)
    focusedMemberId.value = incoming.userId
    // The alert is dismissed only after the map has been pointed at the sender.
    SosAlerts.dismiss()
}

/**
 * Calls only SosAlerts.silence. Unlike openSosAlert, it neither dismisses the alert nor changes
 * any screen state.
 */
internal fun silenceSosAlert() {
    SosAlerts.silence()
}

// Probes the backend on the IO dispatcher with an authenticated GET to the profile endpoint, then
// turns the HTTP status or any thrown exception into a BackendCheckResult so callers never see an
// exception.
// Calls the profile endpoint with the session token and reports whether the backend
// is reachable and whether the session is still accepted.
internal suspend fun checkBackendAvailability(authToken: String): BackendCheckResult = withContext(Dispatchers.IO) {
    try {
        val connection = URL("https://api.backend.example/api/profile").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.setRequestProperty("User-Agent", AppUserAgent.value)
        // Optional Host header override; an empty value means none is sent.
        if ("".isNotBlank()) {
            connection.setRequestProperty("Host", "")
        }
        // Each phase times out after 5000 ms, so an unresponsive host fails in about five seconds
        // instead of stalling the coroutine.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // Reading responseCode sends the request; connection failures and timeouts are thrown here
        // and land in the catch below.
        val code = connection.responseCode
        when {
            code in 200..299 -> {
                BackendCheckResult(true, true)
            }
            // The server answered but rejected the token, so the backend counts as reachable and
            // the session as no longer accepted.
            code == 401 || code == 403 -> {
                BackendCheckResult(true, false, "Session expired")
            }
            else -> {
                // Any other status, such as 404 or 500, marks the backend unavailable but leaves
                // the session flag true.
                BackendCheckResult(false, true, "Backend error: HTTP $code")
            }
        }
    } catch (error: Exception) {
        BackendCheckResult(false, true, error.message ?: "Backend unavailable")
    }
}

// Top-level helpers for the main screen's Compose state: one-line readers and writers over
// MutableState values, a reset of every screen flag, update-prompt gating, and SOS handling. The
// SOS functions share three states: sosJob holds the running send, sosPending and sosSent track
// its progress. cancelSos and finishSos both write them, and a send's cleanup only runs while its
// own Job is still in sosJob. offerUpdate and rememberSos read the hosting MainActivity's launch
// intent, and rememberSos removes its extra so the alert is handled once.
// Empty callback used as a default action.
internal fun emptyAction(): Unit = Unit

/**
 * Each accessor below only reads or writes the state's value with no added logic, so a write
 * through one acts exactly like a direct assignment for every Compose reader of that state.
 */
internal fun readText(state: MutableState<String>): String { return state.value }

internal fun readTrackPoints(state: MutableState<List<TrackPoint>>): List<TrackPoint> { return state.value }

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readFlag(state: MutableState<Boolean>): Boolean { return state.value }

internal fun readCount(state: MutableState<Int>): Int { return state.value }

internal fun writeCount(state: MutableState<Int>, value: Int) { state.value = value }

internal fun readLong(state: MutableState<Long?>): Long? { return state.value }

internal fun readPlace(state: MutableState<Place?>): Place? { return state.value }

internal fun writePlace(state: MutableState<Place?>, value: Place?) { state.value = value }

internal fun readPlaceEditSource(state: MutableState<PlaceEditSource?>): PlaceEditSource? { return state.value }

internal fun writePlaceEditSource(state: MutableState<PlaceEditSource?>, value: PlaceEditSource?) { state.value = value }

internal fun readSection(state: MutableState<SettingsSection>): SettingsSection { return state.value }

internal fun writeSection(state: MutableState<SettingsSection>, value: SettingsSection) { state.value = value }

internal fun readRelease(state: MutableState<AppRelease?>): AppRelease? { return state.value }

internal fun writeRelease(state: MutableState<AppRelease?>, value: AppRelease?) { state.value = value }

/**
 * Reads intValue, the primitive accessor of MutableIntState, rather than a boxed value.
 */
internal fun readIntCount(state: MutableIntState): Int { return state.intValue }

/**
 * Queues release into pendingUpdateRelease only when it is newer than the installed app and
 * nothing else already claims the prompt; otherwise the state is left as it was.
 */
internal fun offerUpdate(
    context: Context,
    updatePromptShown: MutableState<Boolean>,
    pendingUpdateRelease: MutableState<AppRelease?>,
    release: AppRelease?
) {
    // A missing or not-newer release also cancels through UpdateNotifier, so an update notice is
    // not left up once no newer build is offered.
    if (release == null || !release.isNewerThanInstalled) {
        UpdateNotifier.cancel(context)
        return
    }

    // When the activity is not a MainActivity, intent is null and the intent test below is skipped
    // rather than failing.
    val activity = context.findActivity()
    val intent = (activity as? MainActivity)?.intent
    // Any one condition skips the offer: the prompt was already shown, the launch intent asks for
    // updates, a release is already pending, or AppUpdateManager declines. Because of
    // short-circuiting, shouldPrompt is only called once the first three are all false.
    if (
        readFlag(updatePromptShown) ||
        intent != null && MainActivity.intentWantsUpdates(intent) ||
        readRelease(pendingUpdateRelease) != null ||
        !AppUpdateManager.shouldPrompt(context, release)
    ) {
        return
    }

    // Once stored, later calls find pendingUpdateRelease non-null and return at the check above,
    // so the first queued release is kept until something clears it.
    writeRelease(pendingUpdateRelease, release)
}

/**
 * Returns the UI to its base screen in one call: every overlay or screen flag becomes false, the
 * selected place and edit source become null, and settings go back to the Hub section.
 */
internal fun closeAllScreens(
    showMenu: MutableState<Boolean>,
    showProfileEditor: MutableState<Boolean>,
    showGroupsList: MutableState<Boolean>,
    showPremium: MutableState<Boolean>,
    showPlaces: MutableState<Boolean>,
    showPlaceEditor: MutableState<Boolean>,
    showAttachPlace: MutableState<Boolean>,
    showDebug: MutableState<Boolean>,
    showGroupPicker: MutableState<Boolean>,
    showGroupCode: MutableState<Boolean>,
    showCreateGroup: MutableState<Boolean>,
    showGroupEdit: MutableState<Boolean>,
    showJoinGroup: MutableState<Boolean>,
    selectedPlace: MutableState<Place?>,
    placeEditSource: MutableState<PlaceEditSource?>,
    showSettings: MutableState<Boolean>,
    settingsSection: MutableState<SettingsSection>,
    showUpdates: MutableState<Boolean>,
    showHelp: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    showFindPhone: MutableState<Boolean>,
    cameFromMenu: MutableState<Boolean>
) {
    writeFlag(showMenu, false)
    writeFlag(showProfileEditor, false)
    writeFlag(showGroupsList, false)
    writeFlag(showPremium, false)
    writeFlag(showPlaces, false)
    writeFlag(showPlaceEditor, false)
    writeFlag(showAttachPlace, false)
    writeFlag(showDebug, false)
    writeFlag(showGroupPicker, false)
    writeFlag(showGroupCode, false)
    writeFlag(showCreateGroup, false)
    writeFlag(showGroupEdit, false)
    writeFlag(showJoinGroup, false)
    writePlace(selectedPlace, null)
    writePlaceEditSource(placeEditSource, null)
    writeFlag(showSettings, false)
    writeSection(settingsSection, SettingsSection.Hub)
    writeFlag(showUpdates, false)
    writeFlag(showHelp, false)
    writeFlag(showFeedback, false)
    writeFlag(showFindPhone, false)
    writeFlag(cameFromMenu, false)
}

// Stores the SOS alert passed in the launch intent and consumes it.
internal fun rememberSos(context: Context) {
    val activity = context.findActivity() as? MainActivity
    // A missing extra, or a host that is not a MainActivity, yields -1, and any id of zero or
    // below counts as no SOS.
    val groupId = activity?.intent?.getLongExtra(MainActivity.EXTRA_SOS_GROUP, -1L) ?: -1L
    if (groupId <= 0L) return

    // Reaching this line needs the lookup above to have found a MainActivity, so this cast repeats
    // it.
    val mainActivity = context.findActivity() as MainActivity
    // The user id keeps -1 and the name an empty string when absent; both are passed on unchecked.
    val userId = mainActivity.intent.getLongExtra(MainActivity.EXTRA_SOS_USER, -1L)
    val userName = mainActivity.intent.getStringExtra(MainActivity.EXTRA_SOS_NAME).orEmpty()
    SosAlerts.remember(groupId, userId, userName)

    // Only the group extra is removed, which is enough: a later call on the same intent reads -1
    // and returns before remembering the alert again.
    mainActivity.intent.removeExtra(MainActivity.EXTRA_SOS_GROUP)
}

/**
 * showSnackbar suspends while its snackbar is on screen, so it is launched in scope to return to
 * the caller at once.
 */
internal fun showGlobalSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

internal fun readJob(state: MutableState<Job?>): Job? { return state.value }

/**
 * Cancels any running send and clears all three SOS states. A cancelled send's finally then sees
 * sosJob as null, not its own Job, and skips its reset, since this function already did it.
 */
internal fun cancelSos(
    sosJob: MutableState<Job?>,
    sosPending: MutableState<Boolean>,
    sosSent: MutableState<Boolean>
) {
    sosJob.value?.cancel()
    sosJob.value = null
    sosPending.value = false
    writeFlag(sosSent, false)
}

internal fun finishSos(
    scope: CoroutineScope,
    sosSent: MutableState<Boolean>,
    sosPending: MutableState<Boolean>,
    sosJob: MutableState<Job?>,
    authToken: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
    groupId: Long
) {
    // While a send is in flight sosSent is true, so repeated triggers are ignored until that send
    // finishes or cancelSos runs.
    if (readFlag(sosSent)) return

    // Set before launching so a re-entrant call is blocked at once, not only after the coroutine
    // starts.
    writeFlag(sosSent, true)
    sosPending.value = false

    // The previous Job is kept and cancelled only after the new send is stored in sosJob, and only
    // if it is a different Job. Its finally then finds a newer Job in sosJob and leaves the new
    // send's state alone.
    val previous = sosJob.value

    // Declared before launch so the coroutine's finally can compare sosJob with this send's own
    // Job.
    var sendJob: Job? = null
    sendJob = scope.launch {
        try {
            // The request runs on Dispatchers.IO. Its Result becomes one message: the success
            // value, else the exception message, else the sos_unreachable string when the
            // exception has no message.
            val result = withContext(Dispatchers.IO) {
                sendSosResult(authToken, groupId)
            }

            val message = result.fold(
                onSuccess = { it },
                onFailure = {
                    it.message ?: context.getString(R.string.sos_unreachable)
                }
            )

            // A blank message shows nothing; for example, a success value of "" ends the send
            // silently.
            if (message.isNotBlank()) {
                // The message text is preceded by fixed pipe-separated fields in the snackbar
                // string.
                showGlobalSnackbar(scope, snackbarHostState, "INFO|Information|$message")
            }
        } finally {
            // Reset the SOS state only if this send is still the current one.
            val current = sosJob.value
            // Identity check on the Job. Example: send A is replaced by send B, so sosJob holds B;
            // when A's finally runs it sees B, not A, and does not clear B's sosJob or sosSent.
            if (current === sendJob) {
                sosJob.value = null
                writeFlag(sosSent, false)
            }
        }
    }

    sosJob.value = sendJob
    previous?.takeIf { it !== sendJob }?.cancel()
}

// Runs the main screen's backend health check, the SOS countdown and the group refresh, and holds
// many small handlers that change Compose MutableState flags passed in by the caller.
// runBackendCheck and refreshGroups read and write status held in MainViewModel; the other
// handlers only touch the state objects they receive. runBackendCheck sets a checking flag before
// the request and clears it in a finally block. startSos stores its countdown Job in sosJob, so a
// later call can cancel the earlier countdown before starting a new one.
/**
 * Returns the model's success result, which runBackendCheck uses to decide the status after the
 * backend comes back.
 */
private suspend fun refreshAllData(model: MainViewModel, context: Context): Boolean =
    model.refreshAllData(context)

/**
 * Does nothing when the token is blank. The caller passes in its last known status, and
 * backendAvailable is compared with the new result to spot recovery. For example, if
 * backendAvailable was false and the check now reports available with a valid token, all data is
 * reloaded. If that reload fails, the status becomes unavailable, with the token still marked
 * valid.
 */
internal suspend fun runBackendCheck(
    authToken: String,
    model: MainViewModel,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    backendStatus: String,
    context: Context
) {
    if (authToken.isBlank()) return
    // Keeps the caller's previous values and sets only the fourth argument to true; the finally
    // block later passes false in that position.
    model.setBackendStatus(backendAvailable, tokenValid, backendStatus, true)
    try {
        val result = checkBackendAvailability(authToken)
        val available = result.available
        val validToken = result.tokenValid
        val message = result.message
        // When the backend is unreachable, the group status text is also updated, so group screens
        // show the outage.
        if (!available) {
            model.setBackendStatus(false, validToken, message, false)
            model.updateGroupsStatus("Backend unavailable")
        } else if (validToken) {
            if (!backendAvailable) {
                // The backend has just come back: reload everything before reporting it as available
                val refreshed = refreshAllData(model, context)
                if (!refreshed) {
                    model.setBackendStatus(false, true, "Backend unavailable", false)
                } else {
                    model.setBackendStatus(true, true, message, false)
                }
            } else {
                model.setBackendStatus(true, true, message, false)
            }
        } else {
            // The backend answered but rejected the token, so it is marked available with an
            // invalid token.
            model.setBackendStatus(true, false, message, false)
        }
    } finally {
        // Always clear the checking flag, keeping whatever status was set
        model.setBackendStatus(
            model.backendAvailable,
            model.tokenValid,
            model.backendStatus,
            false
        )
    }
}

internal fun openScreen(screen: MutableState<Boolean>): Unit { writeFlag(screen, true); return Unit }

internal fun clearFocusedMember(focusedMemberId: MutableState<Long?>): Unit { clearScreenTarget(focusedMemberId, null); return Unit }

/**
 * Passes false for showMenu and true for cameFromMenu and showSettings, and selects the Hub
 * section of settings.
 */
internal fun openSettingsFromMenu(showMenu: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>, settingsSection: MutableState<SettingsSection>, showSettings: MutableState<Boolean>): Unit { writeFlag(showMenu, false); writeFlag(cameFromMenu, true); writeSection(settingsSection, SettingsSection.Hub); writeFlag(showSettings, true); return Unit }

internal fun openFromMenu(showMenu: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>, screen: MutableState<Boolean>): Unit { writeFlag(showMenu, false); writeFlag(cameFromMenu, true); writeFlag(screen, true); return Unit }

/**
 * closeAllScreens gets all 22 states first. The two calls after it run later, so showPremium ends
 * up true even though closeAllScreens received it too.
 */
internal fun closeAllAndOpenPremium(showMenu: MutableState<Boolean>, showProfileEditor: MutableState<Boolean>, showGroupsList: MutableState<Boolean>, showPremium: MutableState<Boolean>, showPlaces: MutableState<Boolean>, showPlaceEditor: MutableState<Boolean>, showAttachPlace: MutableState<Boolean>, showDebug: MutableState<Boolean>, showGroupPicker: MutableState<Boolean>, showGroupCode: MutableState<Boolean>, showCreateGroup: MutableState<Boolean>, showGroupEdit: MutableState<Boolean>, showJoinGroup: MutableState<Boolean>, selectedPlace: MutableState<Place?>, placeEditSource: MutableState<PlaceEditSource?>, showSettings: MutableState<Boolean>, settingsSection: MutableState<SettingsSection>, showUpdates: MutableState<Boolean>, showHelp: MutableState<Boolean>, showFeedback: MutableState<Boolean>, showFindPhone: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>): Unit { closeAllScreens(showMenu, showProfileEditor, showGroupsList, showPremium, showPlaces, showPlaceEditor, showAttachPlace, showDebug, showGroupPicker, showGroupCode, showCreateGroup, showGroupEdit, showJoinGroup, selectedPlace, placeEditSource, showSettings, settingsSection, showUpdates, showHelp, showFeedback, showFindPhone, cameFromMenu); writeFlag(cameFromMenu, false); writeFlag(showPremium, true); return Unit }

internal fun closeScreen(screen: MutableState<Boolean>): Unit { writeFlag(screen, false); return Unit }

/**
 * Clears the screen's flag. It passes true for showMenu only when cameFromMenu reads true, and
 * clears cameFromMenu in that case. Openers such as openFromMenu set cameFromMenu to true while
 * passing false for showMenu.
 */
internal fun closeScreenToMenu(screen: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>, showMenu: MutableState<Boolean>): Unit { writeFlag(screen, false); if (readFlag(cameFromMenu)) { writeFlag(cameFromMenu, false); writeFlag(showMenu, true) }; return Unit }

/**
 * Passes false for updatesAutoStart and true for showUpdates.
 */
internal fun openUpdatesFromMenu(showMenu: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>, updatesAutoStart: MutableState<Boolean>, showUpdates: MutableState<Boolean>): Unit { writeFlag(showMenu, false); writeFlag(cameFromMenu, true); writeFlag(updatesAutoStart, false); writeFlag(showUpdates, true); return Unit }

/**
 * A group is chosen only when none is selected; it takes the first group in the list. With an
 * empty list the selection stays null, but the flag is still set.
 */
internal fun openGroupsListFromMenu(selectedGroupId: Long?, groups: List<GroupInfo>, model: MainViewModel, context: Context, showMenu: MutableState<Boolean>, cameFromMenu: MutableState<Boolean>, showGroupsList: MutableState<Boolean>): Unit { writeFlag(showMenu, false); writeFlag(cameFromMenu, true); if (selectedGroupId == null && groups.isNotEmpty()) { model.setSelectedGroup(context, groups.first().id) }; writeFlag(showGroupsList, true); return Unit }

/**
 * The two flags are copied from the model only after the suspending load finishes inside the
 * coroutine. loadSuppressed runs only when loading returns false, and the copy happens whether or
 * not loading succeeded.
 */
internal fun loadNotifyToggles(scope: CoroutineScope, model: MainViewModel, context: Context, loadSuppressed: () -> Unit, notifyPulse: MutableState<Boolean>, notifyMessages: MutableState<Boolean>): Unit { scope.launch { if (!model.loadActivityPreferences(context)) { loadSuppressed() }; notifyPulse.value = model.notifyPulse; notifyMessages.value = model.notifyMessages }; return Unit }

/**
 * With no group, the user sees a snackbar and no countdown starts. Otherwise any earlier countdown
 * is cancelled first, so only one runs at a time, and the sent flag is reset.
 */
internal fun startSos(
    groupId: Long?,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    sosJob: MutableState<Job?>,
    sosSent: MutableState<Boolean>,
    sosCountdown: MutableState<Boolean>,
    sosSeconds: MutableIntState,
    authToken: String
) {
    if (groupId == null) {
        showGlobalSnackbar(
            scope,
            snackbarHostState,
            "INFO|Information|${context.getString(R.string.sos_need_group)}"
        )
        return
    }
    readJob(sosJob)?.cancel()
    writeFlag(sosSent, false)
    setSosCountdown(sosCountdown, true)
    setSosSeconds(sosSeconds, 10)
    // Count down ten seconds, then send the SOS
    val job = scope.launch {
        // The countdown shows 10, 9 and so on down to 1, each for about a second, so the SOS goes
        // out after about ten seconds and this loop never shows 0. If the job is cancelled during
        // a delay, finishSos is never reached.
        var i = 10
        while (i > 0) {
            setSosSeconds(sosSeconds, i)
            delay(1000)
            i -= 1
        }
        finishSos(scope, sosSent, sosCountdown, sosJob, authToken, context, snackbarHostState, groupId)
    }
    // The job is stored so the next startSos call can cancel it.
    setSosJob(sosJob, job)
}

/**
 * Sends at once, with no countdown. A null group returns silently, without the snackbar that
 * startSos shows.
 */
internal fun sendSosNow(
    groupId: Long?,
    scope: CoroutineScope,
    sosSent: MutableState<Boolean>,
    sosCountdown: MutableState<Boolean>,
    sosJob: MutableState<Job?>,
    authToken: String,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    val id = groupId ?: return
    finishSos(scope, sosSent, sosCountdown, sosJob, authToken, context, snackbarHostState, id)
}

/**
 * No coroutine is launched unless the token is non-blank and the caller's flags report the backend
 * available and the token valid. These flags come from the arguments, not from the model.
 */
internal fun refreshGroups(
    authToken: String,
    backendAvailable: Boolean,
    tokenValid: Boolean,
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context
) {
    if (authToken.isBlank() || !backendAvailable || !tokenValid) return
    scope.launch {
        model.refreshGroups(context)
    }
}

/**
 * One-line writers for the focus target and the SOS countdown states used above.
 */
private fun clearScreenTarget(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setSosJob(state: MutableState<Job?>, value: Job?) { state.value = value }

private fun setSosCountdown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setSosSeconds(state: MutableIntState, value: Int) { state.intValue = value }

// Turns main-screen events into changes of Compose state flags, MainViewModel calls and coroutine
// launches. Most helpers only flip MutableState values the caller owns, so which dialogs and
// screens are visible is set entirely by which of those states are passed in. Network actions
// first check for a selected group and a non-blank token, then launch on the given scope, and
// their success and error callbacks report status and reload data through the model. One flag set
// when the group editor opens is read by several close helpers, which clear it and raise a confirm
// state.
// Callbacks of the main screen: snackbar messages, dialog flag handling,
// group and place editing, update prompts and profile saving.

internal fun infoSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // The snackbar text is a type, a title and the message joined by pipes, handed to
    // showGlobalSnackbar.
    showGlobalSnackbar(scope, snackbarHostState, "INFO|Information|$message")
}

internal fun feedbackSnackbar(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    // A message counts as success only when it exactly equals one of these three localized
    // strings; any other text, including an empty message, is shown as an error.
    val isSuccess = message == context.getString(R.string.contact_sent) ||
        message == context.getString(R.string.feedback_reply_sent) ||
        message == context.getString(R.string.feedback_closed)
    val snackbarMessage = if (isSuccess) "SUCCESS|Success|$message" else "ERROR|Operation failed|$message"
    showGlobalSnackbar(scope, snackbarHostState, snackbarMessage)
}

/**
 * Clears the first flag and sets the other two to true.
 */
internal fun guardSettingsFlow(flagState: MutableState<Boolean>, showActiveState: MutableState<Boolean>, showPendingState: MutableState<Boolean>) {
    flagState.value = false
    showActiveState.value = true
    showPendingState.value = true
}

internal fun resetSelection(selectionActiveState: MutableState<Boolean>, selectedGroupState: MutableState<Long?>) {
    selectionActiveState.value = false
    selectedGroupState.value = null
}

/**
 * Clears the selection the same way as resetSelection, then shows the groups list.
 */
internal fun resetSelectionAndShowGroups(
    selectionActiveState: MutableState<Boolean>,
    selectedGroupState: MutableState<Long?>,
    showGroupsState: MutableState<Boolean>
) {
    selectionActiveState.value = false
    selectedGroupState.value = null
    showGroupsState.value = true
}

internal fun clearFlag(flagState: MutableState<Boolean>) {
    flagState.value = false
}

internal fun setTab(selectedTabState: MutableState<Int>, value: Int) {
    selectedTabState.value = value
}

/**
 * Hides the first state and shows the second.
 */
internal fun clearFlagAndOpen(showActiveState: MutableState<Boolean>, showPendingState: MutableState<Boolean>) {
    showActiveState.value = false
    showPendingState.value = true
}

// Closes a dialog; if the second flag is set, clears it and raises the third one.
internal fun dismissDialogWithPending(confirmFlag: MutableState<Boolean>, discardFlag: MutableState<Boolean>, showConfirmState: MutableState<Boolean>) {
    confirmFlag.value = false
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

/**
 * The section goes back to Hub, so the next time settings opens it starts from there and not from
 * the section last seen.
 */
internal fun closeSettings(
    showSettingsState: MutableState<Boolean>,
    settingsSectionState: MutableState<SettingsSection>,
    discardFlag: MutableState<Boolean>,
    showConfirmState: MutableState<Boolean>
) {
    showSettingsState.value = false
    settingsSectionState.value = SettingsSection.Hub
    // This flag is set to true by openGroupEditor, so closing settings after the group editor was
    // opened raises the confirm state once and then clears the flag.
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

/**
 * Works like closeSettings, but also clears the update flag that startUpdate sets.
 */
internal fun closeUpdates(
    showUpdatesState: MutableState<Boolean>,
    updateFlagState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    showConfirmState: MutableState<Boolean>
) {
    showUpdatesState.value = false
    updateFlagState.value = false
    if (discardFlag.value) {
        discardFlag.value = false
        showConfirmState.value = true
    }
}

// Callback that accepts a message and does nothing with it.
@Suppress("UNUSED_PARAMETER")
internal fun ignoreMessage(message: String) {
}

/**
 * Runs the given action directly on the calling thread.
 */
internal fun invokeAction(action: () -> Unit) {
    action()
}

internal fun showTypedSnackbar(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    type: AppSnackbarType,
    message: String
) {
    // Launched on the scope so this function returns at once instead of waiting while the snackbar
    // is shown.
    scope.launch {
        showTypedSnackbar(snackbarHostState, type, message)
    }
}

/**
 * Writes the release to both the AppUpdateManager cache and the Compose state so the two stay
 * equal; a null release clears both.
 */
internal fun cacheLatestRelease(latestReleaseState: MutableState<AppRelease?>, release: AppRelease?) {
    AppUpdateManager.cachedLatest = release
    latestReleaseState.value = release
}

internal fun startUpdate(
    release: AppRelease,
    pendingReleaseState: MutableState<AppRelease?>,
    showConfirmState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    updateFlagState: MutableState<Boolean>,
    showUpdatesState: MutableState<Boolean>
) {
    // The prompt for this release is marked handled before the states change, and the pending
    // release is then cleared.
    AppUpdateManager.markPromptHandled(release)
    pendingReleaseState.value = null
    showConfirmState.value = false
    // Clearing this flag means the later closeUpdates call will not raise the confirm state again.
    discardFlag.value = false
    updateFlagState.value = true
    showUpdatesState.value = true
}

internal fun postponeUpdate(
    context: Context,
    release: AppRelease,
    pendingReleaseState: MutableState<AppRelease?>
) {
    // The release is passed to the manager to postpone, and the pending release is cleared.
    AppUpdateManager.postpone(context, release)
    pendingReleaseState.value = null
}

private suspend fun saveGroupName(
    authToken: String,
    group: GroupInfo,
    newName: String,
    savingState: MutableState<Boolean>,
    model: MainViewModel,
    context: Context
) {
    // Both callbacks reset the saving flag, so it never stays true after the request ends; only
    // success reloads the group list.
    updateGroupName(authToken, group.id, newName,
        onSuccess = {
            savingState.value = false
            model.updateGroupsStatus("Group updated")
            model.loadGroups()
        },
        onError = { error ->
            savingState.value = false
            model.updateGroupsStatus(error)
        }
    )
}

internal suspend fun removeMember(
    authToken: String,
    group: GroupInfo,
    memberId: Long,
    model: MainViewModel,
    context: Context
) {
    // Both paths clear the loading flag that removeMemberAction set; on success the member list of
    // this group and the group list are both reloaded.
    removeGroupMember(authToken, group.id, memberId,
        onSuccess = {
            model.updateGroupsLoading(false)
            model.updateGroupsStatus("Member removed")
            model.loadGroupMembers(group.id)
            model.loadGroups()
        },
        onError = { error ->
            model.updateGroupsLoading(false)
            model.updateGroupsStatus(error)
        }
    )
}

internal fun removeMemberAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    model: MainViewModel,
    scope: CoroutineScope,
    context: Context,
    memberId: Long
) {
    // These guards run before the loading flag is set, so an early return leaves no loading state
    // behind.
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    model.updateGroupsLoading(true)
    model.updateGroupsStatus("Removing member...")
    scope.launch {
        removeMember(authToken, group, memberId, model, context)
    }
}

internal fun resetFamilyState(
    model: MainViewModel,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    // Clears the selection kept by the model as well as the local selection, editor and
    // selected-group states.
    model.setSelectedGroup(context, null)
    selectionActiveState.value = false
    editorGroupIdState.value = null
    selectedGroupState.value = null
}

/**
 * Opening an existing place from the group editor records FROM_GROUP_EDIT, so finishPlaceEditing
 * later reopens the group editor.
 */
internal fun openPlaceEditorForPlace(
    place: Place,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    selectionActiveState: MutableState<Boolean>,
    showEditorState: MutableState<Boolean>
) {
    selectedPlaceState.value = place
    editSourceState.value = PlaceEditSource.FROM_GROUP_EDIT
    selectionActiveState.value = false
    showEditorState.value = true
}

internal fun savePlace(
    place: Place,
    groupInfo: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    context: Context,
    onSaved: () -> Unit
) {
    // Without a group or with a blank token nothing is launched, and onSaved is not called.
    groupInfo ?: return
    if (authToken.isBlank()) return

    scope.launch {
        savePlaceToGroup(
            authToken = authToken,
            group = groupInfo,
            place = place,
            model = model,
            context = context,
            onSaved = onSaved
        )
    }
}

internal fun renameGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    model: MainViewModel,
    scope: CoroutineScope,
    savingNameState: MutableState<Boolean>,
    context: Context,
    newName: String
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // The saving flag is set before launching and is cleared in both callbacks of saveGroupName.
    savingNameState.value = true
    model.updateGroupsStatus("Saving...")
    scope.launch {
        saveGroupName(
            authToken = authToken,
            group = group,
            newName = newName,
            savingState = savingNameState,
            model = model,
            context = context
        )
    }
}

internal fun openPlaceEditorForGroup(
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    selectionActiveState: MutableState<Boolean>,
    showEditorState: MutableState<Boolean>
) {
    // A null selected place opens the editor with no existing place loaded.
    selectedPlaceState.value = null
    editSourceState.value = PlaceEditSource.FROM_GROUP_EDIT
    selectionActiveState.value = false
    showEditorState.value = true
}

internal fun deleteGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    selectedGroupId: Long?,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // selectedGroupId is the value captured when this action was called; for example, with 7
    // selected, deleting group 7 resets the selection, while deleting group 9 only reloads the
    // groups.
    scope.launch {
        deleteGroup(authToken, group.id,
            onSuccess = {
                if (selectedGroupId == group.id) {
                    // Resetting happens before the reload, so the new list is not shown with a
                    // selection that points at the deleted group.
                    resetFamilyState(model, context, selectionActiveState, editorGroupIdState, selectedGroupState)
                }
                model.loadGroups()
            },
            onError = { error -> model.updateGroupsStatus(error) }
        )
    }
}

internal fun leaveGroupAction(
    selectedGroup: GroupInfo?,
    authToken: String,
    scope: CoroutineScope,
    model: MainViewModel,
    selectedGroupId: Long?,
    context: Context,
    selectionActiveState: MutableState<Boolean>,
    editorGroupIdState: MutableState<Long?>,
    selectedGroupState: MutableState<Long?>
) {
    val group = selectedGroup ?: return
    if (authToken.isBlank()) return

    // Same flow as deleteGroupAction, except the request is leaveGroup.
    scope.launch {
        leaveGroup(authToken, group.id,
            onSuccess = {
                if (selectedGroupId == group.id) {
                    resetFamilyState(model, context, selectionActiveState, editorGroupIdState, selectedGroupState)
                }
                model.loadGroups()
            },
            onError = { error -> model.updateGroupsStatus(error) }
        )
    }
}

internal fun finishPlaceEditing(
    showEditorState: MutableState<Boolean>,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditGroupState: MutableState<Boolean>,
    showPlacesState: MutableState<Boolean>
) {
    showEditorState.value = false
    selectedPlaceState.value = null
    // The source is read before it is cleared, so the editor returns to the screen that opened it;
    // a null source is treated like the places screen.
    when (editSourceState.value) {
        PlaceEditSource.FROM_GROUP_EDIT -> showEditGroupState.value = true
        PlaceEditSource.FROM_PLACES_SCREEN -> showPlacesState.value = true
        null -> showPlacesState.value = true
    }
    // The source is cleared so each opening of the editor must set it again.
    editSourceState.value = null
}

internal fun showDeleteMembersHint(context: Context, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    showGlobalSnackbar(
        scope,
        snackbarHostState,
        "INFO|Information|" + context.getString(R.string.map_delete_members_first)
    )
}

internal fun openPlaceEditorFromPlaces(
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditorState: MutableState<Boolean>
) {
    // Unlike the group-edit openers, this leaves the selection-active state as it is.
    selectedPlaceState.value = null
    editSourceState.value = PlaceEditSource.FROM_PLACES_SCREEN
    showEditorState.value = true
}

internal fun openPlaceFromList(
    place: Place,
    selectedPlaceState: MutableState<Place?>,
    editSourceState: MutableState<PlaceEditSource?>,
    showEditorState: MutableState<Boolean>
) {
    selectedPlaceState.value = place
    editSourceState.value = PlaceEditSource.FROM_PLACES_SCREEN
    showEditorState.value = true
}

internal fun openGroupEditor(
    model: MainViewModel,
    context: Context,
    scope: CoroutineScope,
    selectedGroupState: MutableState<Long?>,
    showGroupsState: MutableState<Boolean>,
    discardFlag: MutableState<Boolean>,
    selectionActiveState: MutableState<Boolean>,
    group: GroupInfo
) {
    // The id is stored locally in every case, but the model keeps it only when the group allows
    // viewing.
    selectedGroupState.value = group.id
    if (group.viewAllowed) {
        model.setSelectedGroup(context, group.id)
    }
    // Members load in a coroutine, so the flags below change before the load finishes.
    scope.launch {
        model.loadGroupMembers(group.id)
    }
    showGroupsState.value = false
    // Setting this flag makes the next closeSettings, closeUpdates or dismissDialogWithPending
    // call raise the confirm state.
    discardFlag.value = true
    selectionActiveState.value = true
}

internal fun onProfileSaved(
    profile: UserProfile?,
    model: MainViewModel,
    groupMembers: Map<Long, List<GroupMember>>,
    scope: CoroutineScope,
    selectedGroupId: Long?,
    context: Context,
    authToken: String,
    updated: UserProfile
) {
    // The old avatar URL is read before updateProfile so that clearUpdatedAvatarCaches still gets
    // the previous value.
    val previousAvatarUrl = profile?.avatarUrl
    model.updateProfile(updated)
    model.updateProfileStatus("Saved")
    // Show the new name, e-mail and avatar in every group the user is a member of
    val updatedMembers = groupMembers.mapValues { (_, members) ->
        members.map { member ->
            if (member.id == updated.id) {
                member.copy(name = updated.name, email = updated.email, avatarUrl = updated.avatarUrl)
            } else {
                member
            }
        }
    }
    model.updateGroupMembers(updatedMembers)
    // The local save runs on the IO dispatcher, separate from the notification coroutine, and
    // neither waits for the other.
    scope.launch(Dispatchers.IO) {
        upsertUpdatedProfile(context, updated)
    }
    scope.launch {
        clearUpdatedAvatarCaches(context, previousAvatarUrl, authToken, updated)
    }
    // Only the selected group is reloaded from its source; the other groups keep the locally
    // patched member lists built above.
    if (selectedGroupId != null) {
        scope.launch {
            model.loadGroupMembers(selectedGroupId)
        }
    }
}

internal fun showProfileStatus(model: MainViewModel, status: String) {
    model.updateProfileStatus(status)
}
