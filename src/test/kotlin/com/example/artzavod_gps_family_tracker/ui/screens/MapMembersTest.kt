package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.sharedTrackingRepository
import com.example.artzavod_gps_family_tracker.tracking.TrackingSnapshot
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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

/** The map job "members on the map" (issue 6): two users of a group, their points through the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MapMembersTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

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

    /** Uploads one fix through the app's track upload. */
    private fun report(token: String, userId: Long, lat: Double, lon: Double) = runBlocking(Dispatchers.IO) {
        val dao = TrackingDatabase.getInstance(context).trackPointDao()
        dao.insert(
            TrackPoint(
                userId = userId, syncClientId = "map-$userId-${System.nanoTime()}", latitude = lat,
                longitude = lon, batteryPercent = 80, timestampMillis = System.currentTimeMillis()
            )
        )
        sharedTrackingRepository().uploadUnsynced(dao, token, userId).getOrThrow()
    }

    private fun findMapView(view: View): MapView? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMapView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theGroupsMembersArePinnedOnTheMapAndListedSelfFirst() {
        val ann = user("Ann")
        val bob = user("Bob")
        val group = GroupRepository.createGroup(ann, "Family").getOrThrow()
        GroupRepository.joinGroupByCode(bob, group.inviteCode).getOrThrow()
        val annProfile = ProfileRepository.getProfile(ann).getOrThrow()
        val bobId = ProfileRepository.getProfile(bob).getOrThrow().id
        report(ann, annProfile.id, 55.75, 37.61)
        report(bob, bobId, 55.70, 37.50)
        val members = GroupRepository.listMembers(ann, group.id).getOrThrow()

        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            MainMapScreen(
                currentLocation = TrackingSnapshot(latitude = 55.75, longitude = 37.61, isTracking = true),
                profile = annProfile,
                groups = listOf(group.copy(role = "owner")),
                groupMembers = mapOf(group.id to members),
                trackingGroupId = group.id,
                selectedGroupId = group.id,
                isGroupsLoading = false,
                userName = annProfile.name,
                authToken = ann,
                onMenuClick = {},
                onShowGroupPicker = {},
                onShowGroupCode = {},
            )
        }

        // Bob's avatar pin stands at his last point; Ann's own pin at her live location.
        fun pins() = findMapView(root.rootView)?.map?.mapObjects?.children.orEmpty()
            .filterIsInstance<PlacemarkMapObject>().filter { it.isVisible }
        compose.waitUntil(15_000) {
            pins().any { it.geometry.latitude == 55.70 && it.geometry.longitude == 37.50 }
        }
        assertTrue(pins().any { it.geometry.latitude == 55.75 && it.geometry.longitude == 37.61 })

        // The sheet lists both members, the viewer first.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("B").fetchSemanticsNodes().isNotEmpty() }
        val annLeft = compose.onNodeWithText("A").fetchSemanticsNode().boundsInRoot.left
        val bobLeft = compose.onNodeWithText("B").fetchSemanticsNode().boundsInRoot.left
        assertTrue(annLeft < bobLeft)
    }
}
