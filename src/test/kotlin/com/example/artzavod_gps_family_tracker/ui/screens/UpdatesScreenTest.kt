package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.ui.components.AppSnackbarType
import com.example.artzavod_gps_family_tracker.update.AppRelease
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class UpdatesScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /** The compose rule's host activity is not in the app's manifest (no manifest merging here). */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private var release by mutableStateOf<AppRelease?>(null)
    private val messages = mutableListOf<Pair<AppSnackbarType, String>>()

    private fun show(isChecking: Boolean) {
        BackendStub.start()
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

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun checksAndShowsTheNewerRelease() {
        show(isChecking = false)

        waitForText("New version 0.4.1090")
        assertEquals(1090, release?.versionCode)
        waitForText("Fixes and improvements.")
    }

    @Test
    fun downloadsVerifiesAndOpensTheInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        show(isChecking = true)

        // Robolectric's DownloadManager only records the request: the test plays the download.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        compose.waitUntil(20_000) { prefs.getLong("download_id", -1L) >= 0 }
        val request = downloads.getRequest(prefs.getLong("download_id", -1L))
        val shadowRequest = shadowOf(request)
        val apk = URL(shadowRequest.uri.toString()).openStream().use { it.readBytes() }
        File(shadowRequest.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(apk)
        shadowRequest.totalSize = apk.size.toLong()
        shadowRequest.bytesSoFar = apk.size.toLong()
        shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL

        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var started: Intent? = null
        compose.waitUntil(20_000) {
            started = started ?: app.nextStartedActivity
            started != null
        }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("com.example.artzavod_gps_family_tracker.fileprovider", started!!.data?.authority)
        assertTrue(messages.none { it.first == AppSnackbarType.ERROR })
    }
}
