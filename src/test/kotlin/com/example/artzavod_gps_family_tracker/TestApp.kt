package com.example.artzavod_gps_family_tracker

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.example.artzavod_gps_family_tracker.update.AppUpdateManager
import com.example.artzavod_gps_family_tracker.update.AppUpdateRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub

// What the tests share: the backend stand-in, what Android does for the app before a test, a user.

private val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Around createComposeRule(): starts the backend stand-in and registers the rule's host activity, which
 * the app's manifest does not declare (no manifest merging here).
 */
fun withBackendAndHostActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        BackendStub.start()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}).around(compose)

/**
 * Before MainActivity starts: the backend stand-in, what Android does for the manifest's androidx.startup
 * provider (WorkManager's initializer), and an empty Room cache.
 */
fun prepareAppStart() {
    BackendStub.start()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    runBlocking(Dispatchers.IO) { TrackingDatabase.getInstance(context).clearAllTables() }
}

/** Registers a user at the stand-in and returns the token. */
fun registerUser(name: String): String =
    AuthRepository.register(name, "${name.lowercase()}${System.nanoTime()}@example.org", "secret1", "secret1").getOrThrow()

/** The stand-in offers a newer release: postponed (the prompt's "Later"), MainScreen does not prompt for it. */
fun postponeOfferedUpdate() {
    AppUpdateRepository.fetchLatest(context).getOrNull()?.let { AppUpdateManager.postpone(context, it) }
}

/** Inside the window: the closed drawer's rows lie left of it. */
val inWindow = SemanticsMatcher("inside the window") { it.boundsInRoot.right > 0f }

/** The map's drawer button has no description: it is the first button at its top-left. */
val mapMenuButton = SemanticsMatcher("top-left of the map") {
    it.boundsInRoot.left in 0f..60f && it.boundsInRoot.top in 0f..60f
}

/** Whether a node that [matcher] finds lies inside the window. */
fun ComposeTestRule.shown(matcher: SemanticsMatcher): Boolean =
    onAllNodes(matcher).filter(inWindow).fetchSemanticsNodes().isNotEmpty()

/** Waits for a clickable node that [matcher] finds inside the window, clicks the first (scrolled to, if asked) and lets the app settle. */
fun ComposeTestRule.click(matcher: SemanticsMatcher, scroll: Boolean = false) {
    val target = matcher and hasClickAction()
    waitUntil(30_000) { shown(target) }
    val node = onAllNodes(target).filter(inWindow)[0]
    (if (scroll) node.performScrollTo() else node).performClick()
    waitForIdle()
}

/** Back, as the system sends it to [scenario]'s activity, and the app settled. */
fun <A : ComponentActivity> ComposeTestRule.pressBack(scenario: ActivityScenario<A>) {
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
