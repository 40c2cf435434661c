package com.example.artzavod_gps_family_tracker

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.example.artzavod_gps_family_tracker.ui.readCachedGroups
import com.example.artzavod_gps_family_tracker.ui.readCachedMembers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/** MainScreen (jobs 18, 19, 25) through MainActivity with a stored token, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val email = "hub${System.nanoTime()}@example.org"

    @Before
    fun setUp() {
        BackendStub.start()
        // What Android does for the manifest's androidx.startup provider (WorkManager's initializer).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
        runBlocking(Dispatchers.IO) { TrackingDatabase.getInstance(context).clearAllTables() }
    }

    @After
    fun tearDown() {
        setBackendRunning(true)
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        AuthPreferences.setSelectedGroupId(context, null)
    }

    private fun signIn(groupName: String): GroupInfo {
        val token = AuthRepository.register("Ann Hub", email, "secret1", "secret1").getOrThrow()
        val group = GroupRepository.createGroup(token, groupName).getOrThrow()
        AuthPreferences.setToken(context, token)
        return group
    }

    private fun launch() = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForCache(groupId: Long) = compose.waitUntil(15_000) {
        runBlocking(Dispatchers.IO) {
            readCachedGroups(context).any { it.id == groupId } &&
                readCachedMembers(context, groupId).any { it.email == email }
        }
    }

    private fun openDrawer() {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription(context.getString(R.string.map_menu))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(context.getString(R.string.map_menu)).performClick()
        compose.waitForIdle()
    }

    private fun setBackendRunning(running: Boolean) = BackendStub.setOffline(!running)

    @Test
    fun aRejectedTokenEndsTheSession() {
        AuthPreferences.setToken(context, "no-such-session")
        launch().use {
            waitForText(context.getString(R.string.login_title))
            assertNull(AuthPreferences.getToken(context))
        }
    }
}
