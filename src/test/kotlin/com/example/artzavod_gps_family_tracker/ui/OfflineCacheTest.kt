/*
 * Checks the offline cache functions directly: groups and members are written with cacheGroupList
 * and upsertGroupMembers, read back, wiped by clearAllDataStorage, and used by refreshAllData when
 * the server call fails. Every database step runs through io(), which switches to Dispatchers.IO
 * inside runBlocking, and each test starts from emptied tables. group() and member() rebuild
 * identical values from an id and a name, so expected values compare against what storage returns.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline cache (job 18) through the app's own cache functions and TrackingDatabase. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Room refuses the main thread, which is the test thread under Robolectric.
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * Each rebuilt value is compared with assertEquals against what was read back, so every field
     * set here must survive storage unchanged.
     */
    private fun group(id: Long, name: String) = GroupInfo(id, name, "CODE$id", 1L, 2, historyDays = 7)

    private fun member(id: Long, name: String) =
        GroupMember(id, name, "$name@example.org", null, lastLatitude = 55.7, lastLongitude = 37.6,
            lastBatteryPercent = 80, lastTimestampMillis = 1_000L)

    @Before
    fun setUp() {
        Dispatchers.setMain(Dispatchers.Unconfined)
        io { TrackingDatabase.getInstance(context).clearAllTables() }
    }

    @After
    fun tearDown() {
        Dispatchers.resetMain()
    }

    @Test
    fun groupsAndMembersAreStoredAndReadBack() {
        io {
            cacheGroupList(context, listOf(group(1, "Home"), group(2, "Work")))
            upsertGroupMembers(context, 1, listOf(member(10, "ann"), member(11, "bob")))
            upsertGroupMembers(context, 2, listOf(member(12, "cid")))
            // A fresh list replaces the group's members: bob is gone, group 2 is untouched.
            upsertGroupMembers(context, 1, listOf(member(10, "ann")))
        }
        // Compared as sets so that the order in which groups are read back does not matter.
        assertEquals(setOf(group(1, "Home"), group(2, "Work")), io { readCachedGroups(context) }.toSet())
        assertEquals(listOf(member(10, "ann")), io { readCachedMembers(context, 1) })
        assertEquals(listOf(member(12, "cid")), io { readCachedMembers(context, 2) })
    }

    @Test
    fun clearAllDataStorageEmptiesTheCache() {
        // Id 5 matches both the user id stored in AuthPreferences and the key readCachedProfile is
        // asked for.
        val profile = UserProfile(5, "Ann", "ann@example.org", null, null, null)
        AuthPreferences.setUserId(context, 5)
        io {
            saveLoadedProfile(context, profile)
            cacheGroupList(context, listOf(group(1, "Home")))
            upsertGroupMembers(context, 1, listOf(member(5, "ann")))
        }
        assertEquals(profile, io { readCachedProfile(context, 5) })

        // clearAllDataStorage also receives a fresh MainViewModel alongside the context.
        io { clearAllDataStorage(context, MainViewModel()) }

        assertNull(io { readCachedProfile(context, 5) })
        assertTrue(io { readCachedGroups(context) }.isEmpty())
        assertTrue(io { readCachedMembers(context, 1) }.isEmpty())
    }

    @Test
    fun refreshFallsBackToTheCacheWhenTheBackendRefuses() {
        // No session exists for this token, whether or not the backend stand-in is running.
        io {
            cacheGroupList(context, listOf(group(3, "Cached")))
            upsertGroupMembers(context, 3, listOf(member(30, "dan")))
        }
        // This token has no session, so every server call in the refresh fails.
        val model = MainViewModel().apply { updateAuthToken("no-such-session") }

        val ok = runBlocking { model.refreshAllData(context) }

        // false reports the failed server refresh, while the model state must still come from the
        // cache.
        assertFalse(ok)
        assertEquals(listOf(group(3, "Cached")), model.groups)
        // The cached group becomes the selected one even though the server refused the refresh.
        assertEquals(3L, model.selectedGroupId)
        assertEquals(listOf(member(30, "dan")), model.groupMembers[3L])
    }
}
