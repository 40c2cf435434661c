/*
 * Tests places in two ways: PlaceMapPicker composed alone with setContent, and the places list
 * reached through MainActivity via openPlaces. Users, groups and places are created through
 * GroupRepository, and each result is confirmed by listing every group's places back from it. The
 * same compose rule is used both for setContent and for finding nodes once MainActivity has been
 * launched. openPlaces runs prepareAppStart itself, because the standalone test never launches the
 * activity. tearDown clears the session and selected group that openPlaces stores.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.click
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.inWindow
import com.example.artzavod_gps_family_tracker.mapMenuButton
import com.example.artzavod_gps_family_tracker.postponeOfferedUpdate
import com.example.artzavod_gps_family_tracker.prepareAppStart
import com.example.artzavod_gps_family_tracker.registerUser
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The places list and the place editor (issue 8) against the backend stand-in: standalone, and as
 * the program joins them (MainActivity with a stored token -> drawer -> Places).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class PlaceScreensTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule of its own: it runs inside the chain that withBackendAndHostActivity builds.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    @After
    fun tearDown() {
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        AuthPreferences.setSelectedGroupId(context, null)
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    /** How many nodes with the text lie inside the window. */
    private fun shown(text: String) = compose.onAllNodesWithText(text).filter(inWindow).fetchSemanticsNodes().size

    /**
     * scroll is passed on to the shared click helper, for buttons that may lie below the visible
     * part of the editor.
     */
    private fun click(matcher: SemanticsMatcher, scroll: Boolean = false) = compose.click(matcher, scroll)

    /** Signs [token] in, launches MainActivity, postpones the update prompt and opens Places from the drawer. */
    private fun openPlaces(token: String, selected: GroupInfo): ActivityScenario<MainActivity> {
        // Called here, not in a @Before, because only the tests that launch the activity need it.
        prepareAppStart()
        AuthPreferences.setToken(context, token)
        // Stored before launch, so the activity starts with this group selected.
        AuthPreferences.setSelectedGroupId(context, selected.id)
        postponeOfferedUpdate()
        // Callers close the returned scenario with use.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click(mapMenuButton)
        click(hasText(context.getString(R.string.menu_places)))
        return scenario
    }

    @Test
    fun editorAsksForANameThenSavesThePlaceInTwoGroups() {
        val ann = registerUser("Ann")
        val home = GroupRepository.createGroup(ann, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(ann, "Cottage").getOrThrow()
        val groups = GroupRepository.listGroups(ann).getOrThrow()
        // Set by onSaved; waitFor below polls it until the save has gone through.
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
        // Saving before any name is typed must leave the editor open and show the name error.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.onNodeWithText("Enter a place name").assertExists()

        // The editor has only one text field, the name.
        compose.onNode(hasSetTextAction()).performTextReplacement("Gym")
        // Tapping Cottage adds a second group to Home, which the editor already has as the source
        // group.
        compose.onNodeWithText("Cottage").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { saved }
        // single requires exactly one "Gym" in Home. The same id turning up in Cottage shows that
        // one place is shared, not copied.
        val inHome = GroupRepository.listPlaces(ann, home.id).getOrThrow().single { it.name == "Gym" }
        assertTrue(GroupRepository.listPlaces(ann, cottage.id).getOrThrow().any { it.id == inHome.id })
        // The map was not moved, so the latitude is startPoint's. The radius of 100 m is the
        // default the editor saves.
        assertEquals(55.75, inHome.latitude, 1e-6)
        assertEquals(100, inHome.radiusMeters)
    }

    @Test
    fun listShowsAllGroupsPlacesOnceAndDeletesOneEverywhereAfterConfirmation() {
        val bob = registerUser("Bob")
        val home = GroupRepository.createGroup(bob, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(bob, "Cottage").getOrThrow()
        // Gym belongs to both groups; Pond belongs only to Cottage.
        GroupRepository.createPlace(bob, home.id, "Gym", 55.7, 37.6, 150, "place", listOf(home.id, cottage.id)).getOrThrow()
        GroupRepository.createPlace(bob, cottage.id, "Pond", 56.0, 38.0, 100, "place").getOrThrow()
        openPlaces(bob, home).use {
            waitFor { shown("Gym") > 0 && shown("Pond") > 0 }
            // Gym is listed once, even though it belongs to two groups.
            assertEquals(1, shown("Gym"))
            // The row names both of its groups.
            assertEquals(1, shown(context.getString(R.string.place_groups_label, "Home, Cottage")))

            // The rows are sorted by name, so the first delete button is Gym's.
            click(hasContentDescription(context.getString(R.string.action_delete)))
            // The confirmation names the place and the number of groups it will be removed from:
            // 2.
            assertEquals(1, shown(context.getString(R.string.place_delete_everywhere_body, "Gym", 2)))
            // This is the dialog's text button; the row icon was matched by content description,
            // so the two cannot be confused.
            click(hasText(context.getString(R.string.action_delete)))
            waitFor { shown("Gym") == 0 }
            assertEquals(1, shown("Pond"))
            // Gym is gone from both groups, not only from the selected one.
            assertTrue(listOf(home, cottage).all { g -> GroupRepository.listPlaces(bob, g.id).getOrThrow().none { it.name == "Gym" } })
        }
    }

    @Test
    fun addFromTheListAsksForANameTakesTheCameraCentreAndReturnsToTheList() {
        val eve = registerUser("Eve")
        val home = GroupRepository.createGroup(eve, "Home").getOrThrow()
        val cottage = GroupRepository.createGroup(eve, "Cottage").getOrThrow()
        openPlaces(eve, home).use { scenario ->
            waitFor { shown(context.getString(R.string.place_none_in_group)) > 0 }
            click(hasText(context.getString(R.string.place_add)))
            click(hasText(context.getString(R.string.action_save)), scroll = true)
            assertEquals(1, shown(context.getString(R.string.place_name_required)))

            // The first text field inside the window is the editor's name field.
            compose.onAllNodes(hasSetTextAction()).filter(inWindow)[0].performTextReplacement("School")
            click(hasText("Cottage"), scroll = true)
            // The user pans the editor's map (the smaller MapView): its camera centre is the position.
            scenario.onActivity { activity ->
                mapViews(activity.window.decorView).minBy { it.height }
                    .map.move(CameraPosition(Point(55.8, 37.5), 15f, 0f, 0f))
            }
            // Runs pending main-looper work, so the camera move has been handled before Save reads
            // the centre.
            shadowOf(Looper.getMainLooper()).idle()
            click(hasText(context.getString(R.string.action_save)), scroll = true)
            // Back on the list: its title, and the new place as a row (not the editor's name field).
            waitFor { shown(context.getString(R.string.menu_places)) > 0 && shown("School") > 0 }
            val inHome = GroupRepository.listPlaces(eve, home.id).getOrThrow().single { it.name == "School" }
            assertTrue(GroupRepository.listPlaces(eve, cottage.id).getOrThrow().any { it.id == inHome.id })
            // The saved coordinates are the centre the camera was moved to: 55.8, 37.5.
            assertEquals(55.8, inHome.latitude, 1e-6)
            assertEquals(37.5, inHome.longitude, 1e-6)
        }
    }

    /**
     * Collects every MapView in the view tree, depth-first.
     */
    private fun mapViews(view: View): List<MapView> = when (view) {
        is MapView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { mapViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
