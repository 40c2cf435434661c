/*
 * Checks MainViewModel.refreshAllData against BackendStub. A new user and group are created
 * through the repositories and the model receives the token; a single refresh must then fill the
 * profile, the group list, the selected group and its members, and write the groups and members to
 * the local cache. Dispatchers.Main is swapped for Unconfined so the model's main-dispatcher work
 * runs inline under runBlocking, and all database access goes through Dispatchers.IO.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.BackendStub

/** Job 18 against the backend stand-in: the repositories load profile, groups and members, and they are cached. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BackendRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        BackendStub.start()
        Dispatchers.setMain(Dispatchers.Unconfined)
        // Emptying every table first keeps rows left by other tests from satisfying the cache
        // assertions.
        runBlocking(Dispatchers.IO) { TrackingDatabase.getInstance(context).clearAllTables() }
    }

    @After
    fun tearDown() {
        Dispatchers.resetMain()
    }

    @Test
    fun refreshAllDataLoadsFromTheBackendAndCachesIt() {
        // nanoTime keeps the email unique across tests and runs.
        val email = "cache-${System.nanoTime()}@example.org"
        val token = AuthRepository.register("Ann", email, "secret1", "secret1").getOrThrow()
        val created = GroupRepository.createGroup(token, "Family").getOrThrow()
        val model = MainViewModel().apply { updateAuthToken(token) }

        val ok = runBlocking { model.refreshAllData(context) }

        assertTrue(ok)
        assertEquals(email, model.profile?.email)
        // The refresh must also store the loaded profile's id as the user id in AuthPreferences.
        assertEquals(model.profile?.id, AuthPreferences.getUserId(context))
        assertEquals(listOf("Family"), model.groups.map { it.name })
        // The only group the user has must become the selected one.
        assertEquals(created.id, model.selectedGroupId)
        assertEquals(listOf(email), model.groupMembers[created.id]?.map { it.email })
        val cachedGroups = runBlocking(Dispatchers.IO) { readCachedGroups(context) }
        val cachedMembers = runBlocking(Dispatchers.IO) { readCachedMembers(context, created.id) }
        assertEquals(listOf(created.id), cachedGroups.map { it.id })
        assertEquals(listOf(email), cachedMembers.map { it.email })
    }
}
