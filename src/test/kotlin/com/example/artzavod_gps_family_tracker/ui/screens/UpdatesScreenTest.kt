/*
 * Tests UpdatesScreen and the launch-time update prompt against a backend that offers one newer
 * release. DownloadManager under Robolectric only records requests, so playDownload waits for the
 * download id the app writes to the app_update preferences, fetches the file from the request URI,
 * writes it to the requested destination and marks the request successful. startedActivity then
 * takes the installer or settings intent the app launched. The screen's state is hoisted into
 * release and messages so tests can read the checked release and every message shown. tearDown
 * resets the AppUpdateManager statics and the session so each test starts fresh.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.prepareAppStart
import com.example.artzavod_gps_family_tracker.registerUser
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.update.AppRelease
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class UpdatesScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    /** The update statics outlive a test (the prompt is offered once per process): back to a fresh start. */
    @After
    fun tearDown() {
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        AppUpdateManager.markPromptHandled(AppRelease(-1, "", "", null, null, null, isMandatory = false, isBeta = false))
        // Clearing the cached release and the last foreground check time lets the next test query
        // the backend again.
        AppUpdateManager.cachedLatest = null
        AppUpdateManager.lastForegroundCheckAt = 0L
    }

    /**
     * Delegated Compose state, so setting it from onUpdateChange recomposes UpdatesScreen with the
     * new value.
     */
    private var release by mutableStateOf<AppRelease?>(null)
    /**
     * Messages are appended in the order the screen reports them, so tests can check whether a
     * given type and text appeared.
     */
    private val messages = mutableListOf<Pair<AppSnackbarType, String>>()

    private fun show(isChecking: Boolean) {
        compose.setContent {
            UpdatesScreen(
                update = release,
                isChecking = isChecking,
                onUpdateChange = { release = it },
                onBack = {},
                onMessage = { type, text -> messages += type to text },
                guestMode = false,
            )
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Robolectric's DownloadManager only records the request: the test plays each download.
    private var lastDownloadId = -1L

    private fun playDownload(damaged: Boolean) {
        val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper() // runs the pipeline's main-thread steps
            // Only an id that differs from the previous one is accepted, so a second call waits
            // for the re-download instead of replaying the first request.
            prefs.getLong("download_id", -1L).let { it >= 0 && it != lastDownloadId }
        }
        lastDownloadId = prefs.getLong("download_id", -1L)
        // The DownloadManager shadow returns the recorded request; that request's shadow exposes
        // its URI and destination and lets its progress and status be set.
        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(lastDownloadId))
        // Reads the real file bytes from the URI that the app asked DownloadManager to fetch.
        val apk = URL(request.uri.toString()).openStream().use { it.readBytes() }
        // Changing one middle byte makes the written file differ from the served one, which the
        // app reports as a corrupt file.
        if (damaged) apk[apk.size / 2] = (apk[apk.size / 2] + 1).toByte()
        // The destination directory may not exist, because nothing really downloaded into it.
        File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(apk)
        request.totalSize = apk.size.toLong()
        request.bytesSoFar = apk.size.toLong()
        // Total size equal to bytes so far plus a successful status makes the request look
        // finished to whatever queries it.
        request.status = DownloadManager.STATUS_SUCCESSFUL
    }

    /** The next activity the app started with [action], waiting for it. */
    private fun startedActivity(action: String): Intent {
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        var started: Intent? = null
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            // Keeps the first match; each poll pops one recorded intent, and intents with other
            // actions are dropped.
            started = started ?: app.nextStartedActivity?.takeIf { it.action == action }
            started != null
        }
        return started!!
    }

    @Test
    fun checksAndShowsTheNewerRelease() {
        show(isChecking = false)

        waitForText("New version 0.4.1090")
        // The checked release is handed back through onUpdateChange into release.
        assertEquals(1090, release?.versionCode)
        waitForText("Fixes and improvements.")
    }

    @Test
    fun downloadsReportsAWrongHashDownloadsAgainAndOpensTheInstaller() {
        // With installs allowed, the app can go straight to the package installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        show(isChecking = true)

        playDownload(damaged = true)
        val corrupt = AppSnackbarType.WARNING to context.getString(R.string.updates_file_corrupt)
        // The warning must arrive before the second download is played, because only a new
        // download id lets playDownload continue.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); corrupt in messages }
        playDownload(damaged = false)

        val installer = startedActivity(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a content URI from the app's FileProvider rather than a file path.
        assertEquals("com.example.artzavod_gps_family_tracker.fileprovider", installer.data?.authority)
        // The corrupt first download produces only a warning, never an error message.
        assertTrue(messages.none { it.first == AppSnackbarType.ERROR })
    }

    @Test
    fun withInstallsNotAllowedTheUnknownSourcesSettingsOpen() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        show(isChecking = true)
        playDownload(damaged = false)

        // Installs not being allowed sends the user to this app's own entry in the unknown-sources
        // settings.
        assertEquals("package:${context.packageName}", startedActivity(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        compose.waitUntil(30_000) { AppSnackbarType.WARNING to context.getString(R.string.updates_allow_unknown) in messages }
    }

    /** MainScreen offers the stand-in's newer release after launch; "Update" opens the updates screen, which starts the download. */
    @Test
    fun promptUpdateNowOpensTheUpdatesScreenAndStartsTheDownload() {
        prepareAppStart()
        val token = registerUser("Una")
        GroupRepository.createGroup(token, "Family").getOrThrow()
        // Storing the token makes MainActivity start signed in, where the update prompt is shown.
        AuthPreferences.setToken(context, token)

        // use closes the scenario when the block ends, including on failure.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            waitForText("Later")
            compose.onNodeWithText("Update").performClick()
            waitForText("New version 0.4.1090")
            // Choosing Update dismisses the prompt, so its Later button is gone.
            assertTrue(compose.onAllNodesWithText("Later").fetchSemanticsNodes().isEmpty())
            compose.waitUntil(30_000) {
                var id = -1L
                // The id is read through the activity inside onActivity; a non-negative value
                // means the download was requested.
                scenario.onActivity { id = it.applicationContext.getSharedPreferences("app_update", Context.MODE_PRIVATE).getLong("download_id", -1L) }
                id >= 0
            }
        }
    }
}
