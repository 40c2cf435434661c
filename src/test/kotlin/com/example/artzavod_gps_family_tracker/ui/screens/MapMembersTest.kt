/*
 * Drives the map of MainActivity for two users in one group. openFamilyMap registers Ann and Bob,
 * writes location fixes into TrackingDatabase, and uploads them through the shared tracking
 * repository, so the backend holds one point for Ann and two for Bob, a minute apart. It then
 * signs Ann in, launches the activity, and waits until Bob's newest point is pinned. Checks on map
 * objects read MapKit objects straight from the MapView found by walking the view tree; UI checks
 * use Compose matchers. tearDown closes the scenario only if a test got as far as launching it,
 * then clears the stored session.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.click
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.inWindow
import com.example.artzavod_gps_family_tracker.postponeOfferedUpdate
import com.example.artzavod_gps_family_tracker.prepareAppStart
import com.example.artzavod_gps_family_tracker.pressBack
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.sharedTrackingRepository
import com.example.artzavod_gps_family_tracker.shown
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The map jobs (issue 6) from MainScreen: Ann (owner, signed in) and Bob in one group, their points
 * uploaded through the app's track upload to the backend stand-in; the map is the MapKit stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MapMembersTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A field, because tests wait for this address on Bob's card; nanoTime keeps it from repeating
     * between runs.
     */
    private val bobEmail = "bob${System.nanoTime()}@example.org"
    /**
     * Bob's newest fix. It is about 300 m north of his older one at 55.70, because 0.0027° of
     * latitude × about 111 km per degree ≈ 300 m. The pin, camera and address checks all use this
     * value.
     */
    private val bobNewest = Point(55.7027, 37.50)
    /**
     * Filled in by openFamilyMap; the follow test reads it to look up the saved toggle.
     */
    private var bobId = 0L
    /**
     * Set only inside openFamilyMap, which is why tearDown checks isInitialized first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        prepareAppStart()
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        AuthPreferences.clearToken(context)
        AuthPreferences.clearUserId(context)
        AuthPreferences.setSelectedGroupId(context, null)
    }

    /** Uploads one fix, [minutesAgo] old, through the app's track upload. */
    private fun report(token: String, userId: Long, lat: Double, lon: Double, minutesAgo: Long = 0) =
        runBlocking(Dispatchers.IO) {
            val dao = TrackingDatabase.getInstance(context).trackPointDao()
            dao.insert(
                TrackPoint(
                    userId = userId, syncClientId = "map-$userId-${System.nanoTime()}", latitude = lat,
                    longitude = lon, batteryPercent = 80,
                    timestampMillis = System.currentTimeMillis() - minutesAgo * 60_000L
                )
            )
            // Uploads every unsynced point the dao holds for this user.
            sharedTrackingRepository().uploadUnsynced(dao, token, userId).getOrThrow()
        }

    /** Ann's group with Bob, who walked 300 m north; Ann signed in on MainScreen with the update prompt postponed. */
    private fun openFamilyMap(beforeLaunch: (String, GroupInfo) -> Unit = { _, _ -> }): GroupInfo {
        val ann = AuthRepository.register("Ann", "ann${System.nanoTime()}@example.org", "secret1", "secret1").getOrThrow()
        val bob = AuthRepository.register("Bob", bobEmail, "secret1", "secret1").getOrThrow()
        val group = GroupRepository.createGroup(ann, "Family").getOrThrow()
        GroupRepository.joinGroupByCode(bob, group.inviteCode).getOrThrow()
        // Bob's numeric id comes from his profile; the follow toggle is stored under it.
        bobId = ProfileRepository.getProfile(bob).getOrThrow().id
        report(ann, ProfileRepository.getProfile(ann).getOrThrow().id, 55.75, 37.61)
        // The older fix is reported first; the later timestamp makes bobNewest the point the map
        // is expected to pin and follow.
        report(bob, bobId, 55.70, 37.50, minutesAgo = 2)
        report(bob, bobId, bobNewest.latitude, bobNewest.longitude, minutesAgo = 1)
        // Lets a test add data, such as a place, before the activity loads the group.
        beforeLaunch(ann, group)
        AuthPreferences.setToken(context, ann)
        postponeOfferedUpdate()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // A pin on Bob's newest point means the group's positions have loaded, so tests can start.
        compose.waitUntil(30_000) { pins().any { it.geometry == bobNewest } }
        return group
    }

    private fun shown(matcher: SemanticsMatcher) = compose.shown(matcher)

    private fun shown(text: String) = shown(hasText(text))

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) { shown(matcher) }

    private fun click(text: String) = compose.click(hasText(text))

    private fun click(matcher: SemanticsMatcher) = compose.click(matcher)

    private fun mapView(): MapView {
        lateinit var found: MapView
        // onActivity runs on the main thread; !! fails the test if the view tree has no MapView.
        scenario.onActivity { found = findMapView(it.window.decorView)!! }
        return found
    }

    /**
     * Depth-first search that returns the first MapView it finds.
     */
    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Before the activity has a MapView, mapView throws; runCatching turns that into "no pins" so
     * the wait keeps polling. Hidden placemarks are ignored.
     */
    private fun pins() = runCatching { mapView().map.mapObjects.children }.getOrDefault(emptyList())
        .filterIsInstance<PlacemarkMapObject>().filter { it.isVisible }

    private fun back() = compose.pressBack(scenario)

    @Test
    fun theGroupsMembersArePinnedOnTheMapAndListedSelfFirst() {
        openFamilyMap()
        // Ann's own point is pinned as well as Bob's.
        assertTrue(pins().any { it.geometry == Point(55.75, 37.61) })
        waitFor(hasText("B"))
        // Reads the left edge of the first match inside the window. "A" lying left of "B" shows
        // that the signed-in user, Ann, is listed first.
        val left = { text: String -> compose.onAllNodes(hasText(text)).filter(inWindow)[0].fetchSemanticsNode().boundsInRoot.left }
        assertTrue(left("A") < left("B"))
    }

    @Test
    fun tappingAMemberShowsTheCardAndFollowsTheNewestPointUntilBack() {
        openFamilyMap()
        click("B")
        // The card, the camera on Bob's newest point, and its address from the search stand-in.
        waitFor(hasText(bobEmail))
        // Following Bob centres the camera exactly on his newest point.
        compose.waitUntil(30_000) { mapView().map.cameraPosition.target == bobNewest }
        // The address line contains the point formatted to five decimals: 55.7027 becomes
        // "55.70270" and 37.50 becomes "37.50000".
        waitFor(hasText(context.getString(R.string.map_address_line, "55.70270, 37.50000")))
        // After back, the group header is visible again, while the card and its unfollow control
        // are gone.
        back()
        assertTrue(shown("Family"))
        assertFalse(shown(bobEmail))
        assertFalse(shown(hasContentDescription(context.getString(R.string.map_unfollow))))
    }

    @Test
    fun theFollowToggleIsSavedPerMemberAndReadBack() {
        openFamilyMap()
        click("B")
        // The card opens with following on, so its control reads "unfollow"; tapping it must
        // switch it to "follow".
        click(hasContentDescription(context.getString(R.string.map_unfollow)))
        waitFor(hasContentDescription(context.getString(R.string.map_follow)))
        // The toggle is saved per member id in AuthPreferences.
        scenario.onActivity { assertFalse(AuthPreferences.isMemberFollowEnabled(it, bobId)) }
        // A new activity keeps no screen state: the toggle comes back from AuthPreferences.
        scenario.recreate()
        click("B")
        waitFor(hasContentDescription(context.getString(R.string.map_follow)))
        assertFalse(shown(hasContentDescription(context.getString(R.string.map_unfollow))))
    }

    @Test
    fun aDaysHistoryShowsItsTripsAndAnOlderDayThanThePlanOpensPremium() {
        openFamilyMap()
        click("B")
        click(context.getString(R.string.map_today))
        // Today's track: one 300 m trip, its strip and summary shown in trip mode.
        click(context.getString(R.string.map_suspicious_delete))
        // 0.3 km is the 300 m between Bob's two fixes.
        waitFor(hasText(context.getString(R.string.distance_km, "0.3")))
        // The history is on today, so there is no next day to go to.
        compose.onNodeWithContentDescription(context.getString(R.string.map_next_day)).assertIsNotEnabled()
        // The date picker opens on today (the only day the free plan allows).
        click(hasContentDescription(context.getString(R.string.map_select_date)))
        // Closes the date picker without changing the day.
        click(context.getString(android.R.string.cancel))
        // The previous day is past the plan: the limit dialog offers Premium.
        click(hasContentDescription(context.getString(R.string.map_previous_day)))
        // The day before today is outside the plan, so the limit dialog appears.
        waitFor(hasText(context.getString(R.string.history_limit_owner_hint)))
        click(context.getString(R.string.menu_premium))
        waitFor(hasText("You are on the free plan."))
    }

    @Test
    fun theGroupsPlacesAreDrawnOnTheMap() {
        openFamilyMap { ann, group ->
            GroupRepository.createPlace(ann, group.id, "School", 55.76, 37.62, 200, "school").getOrThrow()
        }
        // The place must show up as a visible circle with the centre and radius it was created
        // with, 200 m.
        compose.waitUntil(30_000) {
            mapView().map.mapObjects.children.filterIsInstance<CircleMapObject>()
                .any { it.isVisible && it.geometry.center == Point(55.76, 37.62) && it.geometry.radius == 200f }
        }
    }

    @Test
    fun theGroupHeaderOpensThePickerAndTheInviteIconTheGroupCode() {
        val group = openFamilyMap()
        // Tapping the group header opens the group picker.
        click("Family")
        waitFor(hasText(context.getString(R.string.map_select_group)))
        click(context.getString(R.string.action_close))
        click(hasContentDescription(context.getString(R.string.map_add_member)))
        // The invite icon shows the group's invite code.
        waitFor(hasText(group.inviteCode))
    }
}
