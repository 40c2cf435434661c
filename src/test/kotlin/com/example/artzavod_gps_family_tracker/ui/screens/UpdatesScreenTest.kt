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

}
