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
        val mapKitKey = MAPKIT_API_KEY
        if (mapKitKey.isNotBlank() && !mapKitInitialized) {
            MapKitFactory.setApiKey(mapKitKey)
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
