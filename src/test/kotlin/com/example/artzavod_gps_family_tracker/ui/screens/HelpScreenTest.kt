/*
 * Checks how HelpScreen loads its document. The screen shows a cached copy kept under
 * files/help-catalog per language, and revalidates it with the ETag stored in the "help_catalog"
 * preferences under etag_<language>. A state counter given to key rebuilds HelpScreen from scratch
 * each round, so each round repeats the first load. Round 1 fetches from the backend and caches
 * the result. Round 2 finds an edited cache and gets 304, so the edit stays. Round 3 switches to
 * Russian and expects a Russian document.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The help screen (issue 15): local document first, then the stand-in's, revalidated by ETag. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class HelpScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule of its own: it runs inside the chain that withBackendAndHostActivity builds.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun refreshesFromTheStandInKeepsTheCachedCopyOnNotModifiedAndFollowsTheLanguage() {
        AppLanguage.apply(context, "en")
        // Changing round changes the key, which drops the old HelpScreen and composes a new one.
        var round by mutableIntStateOf(1)
        compose.setContent { key(round) { HelpScreen(onBackClick = {}) } }
        // The stand-in's document replaces the bundled one and is cached with its ETag.
        waitForText("What the app does")
        // An ETag stored after the first load shows that the document came from the backend and
        // was cached.
        val etag = context.getSharedPreferences("help_catalog", Context.MODE_PRIVATE).getString("etag_en", null)
        assertNotNull(etag)
        // Opens a topic, then uses "Next topic" to check that the navigation between topics works
        // on the fetched document.
        compose.onNodeWithText("Groups").performClick()
        compose.onNodeWithText("Create a group and share its six-character invite code.").assertExists()
        compose.onNodeWithText("Next topic").performScrollTo().performClick()
        compose.onNodeWithText("Tap a member on the map to follow them.").assertExists()

        // The cached copy is shown at once; the backend answers 304 to its ETag, so it stays.
        val cache = File(context.filesDir, "help-catalog/en.json")
        // Marks the cached title. If the backend's copy replaced the cache, the marker would
        // disappear.
        cache.writeText(cache.readText().replace("\"What the app does\"", "\"What the app does (cached)\""))
        round = 2
        waitForText("What the app does (cached)")
        // Gives the revalidation about 2 s (20 × 100 ms) to finish. waitForIdle alone may return
        // before the network answer arrives.
        repeat(20) {
            Thread.sleep(100)
            compose.waitForIdle()
        }
        compose.onNodeWithText("What the app does (cached)").assertExists()
        // An unchanged ETag fits the 304 answer: nothing new was stored.
        assertEquals(etag, context.getSharedPreferences("help_catalog", Context.MODE_PRIVATE).getString("etag_en", null))

        // In Russian the stand-in sends its Russian document.
        AppLanguage.apply(context, "ru")
        round = 3
        // The key change makes HelpScreen load again, now for "ru".
        waitForText("Что делает приложение")
    }
}
