package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.yandex.mapkit.geometry.Point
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

/** The places list and the place editor (issue 8) driven standalone against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class PlaceScreensTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /** The compose rule's host activity is not in the app's manifest (no manifest merging here). */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            BackendStub.start()
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun user(name: String): String =
        AuthRepository.register(name, "${name.lowercase()}${System.nanoTime()}@example.org", "secret1", "secret1").getOrThrow()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    @Test
    fun editorAsksForANameThenSavesThePlaceInTwoGroups() {
        val ann = user("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        val groups = GroupRepository.listGroups(ann).getOrThrow()
        var saved = false
        compose.setContent {
            PlaceMapPicker(
                place = null,
                groups = groups,
                sourceGroupId = home.id,
                authToken = ann,
                onBackClick = {},
                onSaved = { saved = true },
                startPoint = Point(55.75, 37.61),
            )
        }
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Enter a place name").assertExists()

        compose.onNode(hasSetTextAction()).performTextReplacement("Gym")
        compose.onNodeWithText("Cottage").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { saved }
        val inHome = GroupRepository.listPlaces(ann, home.id).getOrThrow().single { it.name == "Gym" }
        assertTrue(GroupRepository.listPlaces(ann, cottage.id).getOrThrow().any { it.id == inHome.id })
        assertEquals(55.75, inHome.latitude, 1e-6)
        assertEquals(100, inHome.radiusMeters)
    }
}
