/*
 * Holds the Compose-observable state for the main screen (token, groups, members per group,
 * profile, selected group and backend status) and refreshes it from the repositories, falling back
 * to a local cache. Each refresh calls a repository on Dispatchers.IO inside runCatching and then
 * writes state on Dispatchers.Main. The repositories return a Result, so a thrown exception means
 * the backend could not be reached, while a returned failure only triggers the cache fallback. The
 * selected group lives both in memory and in AuthPreferences, and preferOpenGroup keeps it
 * pointing at a group the user may view.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.locale.AccountLocaleSync
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.push.PushRepository
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer
import com.example.artzavod_gps_family_tracker.ui.util.findActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {
    /**
     * Every network method returns early while this is blank, and refreshAllData then returns
     * false.
     */
    var authToken by mutableStateOf("")
        private set

    var groups by mutableStateOf<List<GroupInfo>>(emptyList())
        private set

    /**
     * Member lists keyed by group id. Each load replaces only its own entry, so lists fetched for
     * other groups stay in the map.
     */
    var groupMembers by mutableStateOf<Map<Long, List<GroupMember>>>(emptyMap())
        private set

    /**
     * Id of the group whose members are being fetched, or null when none is. refreshMembers uses
     * it to skip a second fetch for the same group.
     */
    var membersLoadingId by mutableStateOf<Long?>(null)
        private set

    var groupsStatus by mutableStateOf<String?>(null)
        private set

    var isGroupsLoading by mutableStateOf(false)
        private set

    var profile by mutableStateOf<UserProfile?>(null)
        internal set

    var profileStatus by mutableStateOf<String?>(null)
        internal set

    /**
     * Incremented by updateProfileStatus on every call. Observers keyed on it still react when the
     * same status text is set twice, which would not change profileStatus itself.
     */
    var profileStatusVersion by mutableStateOf(0L)
        private set

    /**
     * Cleared when a repository call throws. Inside this class only setBackendStatus sets it back
     * to true.
     */
    var backendAvailable by mutableStateOf(true)
        internal set

    var tokenValid by mutableStateOf(true)
        private set

    var backendStatus by mutableStateOf<String?>(null)
        internal set

    var backendChecking by mutableStateOf(false)
        private set

    var selectedGroupId by mutableStateOf<Long?>(null)
        private set

    /**
     * Incremented by updateGroupsStatus for the same reason as profileStatusVersion.
     */
    var groupsStatusVersion by mutableStateOf(0L)
        private set

    /**
     * Application context kept by loadCachedData and refreshGroups for loadGroups and
     * loadGroupMembers, whose callers have none at hand.
     */
    private var appContext: Context? = null

    var notifyPulse by mutableStateOf(false)
        private set

    var notifyMessages by mutableStateOf(false)
        private set

    fun loadGroups() {
        val context = appContext ?: return
        viewModelScope.launch { refreshGroups(context) }
    }

    fun loadGroupMembers(groupId: Long) {
        val context = appContext ?: return
        viewModelScope.launch { refreshMembers(context, groupId) }
    }

    /**
     * Loads the account's notification toggles; false when there is no token or the request
     * failed, which leaves both flags as they were.
     */
    suspend fun loadActivityPreferences(context: Context): Boolean {
        appContext = context.applicationContext
        if (authToken.isBlank()) return false
        val prefs = withContext(Dispatchers.IO) {
            PushRepository.fetchPreferences(authToken)
        }.getOrNull() ?: return false
        notifyPulse = prefs.appUpdate
        notifyMessages = prefs.feedbackReply
        return true
    }

    fun updateAuthToken(token: String) {
        authToken = token
    }

    fun setSelectedGroup(context: Context, groupId: Long?) {
        // A null id clears the selection. An id missing from groups is still accepted; only a
        // known group with viewAllowed false is refused, leaving the selection unchanged.
        if (groupId != null) {
            val group = groups.firstOrNull { it.id == groupId }
            if (group != null && !group.viewAllowed) {
                return
            }
        }
        // Another group's members are loaded as it is selected (picker, create, join).
        val changed = groupId != selectedGroupId
        selectedGroupId = groupId
        AuthPreferences.setSelectedGroupId(context, groupId)
        if (changed && groupId != null) loadGroupMembers(groupId)
    }

    // Keeps the current selection if it is still viewable, otherwise switches to the first viewable group.
    private fun preferOpenGroup(context: Context, updatedGroups: List<GroupInfo>) {
        val current = selectedGroupId
        // Ids that are absent or not viewable fall through. For example, with current 5 and groups
        // [3 viewable, 5 hidden], the selection moves to 3.
        if (current != null && updatedGroups.any { it.id == current && it.viewAllowed }) {
            return
        }
        // If no group is viewable this becomes null, which clears the stored selection.
        val preferredId = updatedGroups.firstOrNull { it.viewAllowed }?.id
        // Writing only on change avoids rewriting preferences when the selection stays the same.
        if (preferredId != selectedGroupId) {
            selectedGroupId = preferredId
            AuthPreferences.setSelectedGroupId(context, preferredId)
        }
    }

    // Returns false when any remote step failed and cached data had to be used instead.
    suspend fun refreshAllData(context: Context): Boolean {
        // Cached data is applied first so the screen has groups, profile and selection before any
        // network reply arrives.
        if (authToken.isBlank()) return false
        loadCachedData(context)
        var ok = true

        withContext(Dispatchers.Main) {
            isGroupsLoading = true
            groupsStatus = "Loading groups..."
            membersLoadingId = null
        }

        // Profile errors are handled in refreshProfile and do not stop the group and member
        // steps below.
        val profileResult = withContext(Dispatchers.IO) {
            runCatching { ProfileRepository.getProfile(authToken) }
        }
        withContext(Dispatchers.Main) {
            val okRef = Ref.BooleanRef().apply { element = ok }
            refreshProfile(profileResult, context, okRef)
            ok = okRef.element
        }

        val groupsResult = withContext(Dispatchers.IO) {
            runCatching { GroupRepository.listGroups(authToken) }
        }
        withContext(Dispatchers.Main) {
            isGroupsLoading = false
            // groupsResult nests two Results. The outer one holds a thrown exception, the inner
            // one is what listGroups returned. onSuccess and onFailure are inline, so the suspend
            // cache write can run inside them.
            if (groupsResult.isSuccess) {
                groupsResult.getOrThrow().onSuccess { remoteGroups ->
                    groups = remoteGroups
                    groupsStatus = null
                    preferOpenGroup(context, remoteGroups)
                    withContext(Dispatchers.IO) {
                        cacheGroupList(context, remoteGroups)
                    }
                }.onFailure { error ->
                    val cached = loadCachedGroups(context)
                    if (cached.isNotEmpty()) {
                        groups = cached
                        preferOpenGroup(context, cached)
                        groupsStatus = null
                    } else {
                        groupsStatus = ErrorSanitizer.sanitize(error.message, "Failed to load groups")
                    }
                    ok = false
                }
            }
            // Runs only when listGroups threw. In that case the backend is also marked
            // unavailable, and its status text becomes the groups message if the cache is empty.
            groupsResult.onFailure { error ->
                backendAvailable = false
                backendStatus = ErrorSanitizer.sanitize(error.message, "Backend unavailable")
                val cached = loadCachedGroups(context)
                if (cached.isNotEmpty()) {
                    groups = cached
                    preferOpenGroup(context, cached)
                    groupsStatus = null
                } else {
                    groupsStatus = backendStatus
                }
                ok = false
            }
        }

        // Target order is: the selection, then the first viewable group, then any group. With
        // groups [1 hidden, 2 hidden] and no selection, members of group 1 are loaded.
        val targetGroupId = selectedGroupId ?: groups.firstOrNull { it.viewAllowed }?.id ?: groups.firstOrNull()?.id
        if (targetGroupId != null) {
            withContext(Dispatchers.Main) {
                membersLoadingId = targetGroupId
            }
            val membersResult = withContext(Dispatchers.IO) {
                runCatching { GroupRepository.listMembers(authToken, targetGroupId) }
            }
            withContext(Dispatchers.Main) {
                membersLoadingId = null
                if (membersResult.isSuccess) {
                    membersResult.getOrThrow().onSuccess { members ->
                        groupMembers = groupMembers + (targetGroupId to members)
                        withContext(Dispatchers.IO) {
                            upsertGroupMembers(context, targetGroupId, members)
                        }
                    }.onFailure { error ->
                        val cached = loadCachedMembers(context, targetGroupId)
                        if (cached.isNotEmpty()) {
                            groupMembers = groupMembers + (targetGroupId to cached)
                            groupsStatus = null
                        } else {
                            groupsStatus = ErrorSanitizer.sanitize(error.message, "Failed to load members")
                        }
                        ok = false
                    }
                }
                // Same split as for groups: a thrown exception also marks the backend unavailable,
                // while a returned failure only falls back to cache.
                membersResult.onFailure { error ->
                    backendAvailable = false
                    backendStatus = ErrorSanitizer.sanitize(error.message, "Backend unavailable")
                    val cached = loadCachedMembers(context, targetGroupId)
                    if (cached.isNotEmpty()) {
                        groupMembers = groupMembers + (targetGroupId to cached)
                        groupsStatus = null
                    } else {
                        groupsStatus = backendStatus
                    }
                    ok = false
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                // Clears the indicator when there is no group whose members could be loaded.
                membersLoadingId = null
            }
        }

        return ok
    }

    /**
     * Unlike refreshAllData, this fetches only the profile and does not read the cache first.
     */
    suspend fun loadProfile(context: Context) {
        if (authToken.isBlank()) return
        val remote = withContext(Dispatchers.IO) {
            runCatching { ProfileRepository.getProfile(authToken) }
        }
        withContext(Dispatchers.Main) {
            applyLoadedProfile(remote, this@MainViewModel, context)
        }
    }

    // Recreates the activity when the server-side language or currency changed the local settings.
    internal fun applyAccountLocale(context: Context, user: UserProfile) {
        if (
            AccountLocaleSync.applyFromServer(
                context.applicationContext,
                user.id,
                user.appLanguage,
                user.preferredCurrency,
            )
        ) {
            // Nothing is recreated when the context has no activity behind it.
            context.findActivity()?.recreate()
        }
    }

    /**
     * Follows the same groups logic as refreshAllData, but reports no success flag and loads only
     * the members of a group that preferOpenGroup moved the selection to, as setSelectedGroup does.
     */
    suspend fun refreshGroups(context: Context) {
        appContext = context.applicationContext
        if (authToken.isBlank()) return
        val previousSelection = selectedGroupId
        withContext(Dispatchers.Main) {
            isGroupsLoading = true
            groupsStatus = "Loading groups..."
        }
        val result = withContext(Dispatchers.IO) {
            runCatching { GroupRepository.listGroups(authToken) }
        }
        withContext(Dispatchers.Main) {
            isGroupsLoading = false
            result.onSuccess { fetched ->
                fetched.onSuccess { remoteGroups ->
                    groups = remoteGroups
                    groupsStatus = null
                    preferOpenGroup(context, remoteGroups)
                    withContext(Dispatchers.IO) {
                        cacheGroupList(context, remoteGroups)
                    }
                }.onFailure { error ->
                    val cached = loadCachedGroups(context)
                    if (cached.isNotEmpty()) {
                        groups = cached
                        preferOpenGroup(context, cached)
                        groupsStatus = null
                    } else {
                        groupsStatus = ErrorSanitizer.sanitize(error.message, "Failed to load groups")
                    }
                }
            }
            result.onFailure { error ->
                backendAvailable = false
                backendStatus = ErrorSanitizer.sanitize(error.message, "Backend unavailable")
                val cached = loadCachedGroups(context)
                if (cached.isNotEmpty()) {
                    groups = cached
                    preferOpenGroup(context, cached)
                    groupsStatus = null
                } else {
                    groupsStatus = backendStatus
                }
            }
        }
        selectedGroupId?.takeIf { it != previousSelection }?.let { loadGroupMembers(it) }
    }

    suspend fun refreshMembers(context: Context, groupId: Long) {
        if (authToken.isBlank()) return
        // Drops a call for a group that is already loading. The flag is set on the caller's
        // dispatcher, not switched to Main.
        if (membersLoadingId == groupId) return
        membersLoadingId = groupId
        try {
            val result = withContext(Dispatchers.IO) {
                runCatching { GroupRepository.listMembers(authToken, groupId) }
            }
            if (result.isSuccess) {
                result.getOrThrow().onSuccess { members ->
                    val existing = groupMembers[groupId].orEmpty().associateBy { it.id }
                    withContext(Dispatchers.IO) {
                        refreshMemberAvatars(members, existing, context)
                    }
                    groupMembers = groupMembers + (groupId to members)
                    withContext(Dispatchers.IO) {
                        upsertGroupMembers(context, groupId, members)
                    }
                }.onFailure {
                    // A returned failure with an empty cache leaves the current members and
                    // groupsStatus untouched and shows no error text.
                    val cached = loadCachedMembers(context, groupId)
                    if (cached.isNotEmpty()) {
                        groupMembers = groupMembers + (groupId to cached)
                        groupsStatus = null
                    }
                }
            } else {
                // A thrown exception here does not change backendAvailable, unlike in
                // refreshAllData.
                val cached = loadCachedMembers(context, groupId)
                if (cached.isNotEmpty()) {
                    groupMembers = groupMembers + (groupId to cached)
                    groupsStatus = null
                }
            }
        } catch (_: Exception) {
            val cached = loadCachedMembers(context, groupId)
            if (cached.isNotEmpty()) {
                groupMembers = groupMembers + (groupId to cached)
            }
        } finally {
            // Always reset, whether the load succeeded, fell back to cache or threw.
            membersLoadingId = null
        }
    }

    suspend fun loadCachedData(context: Context) {
        appContext = context.applicationContext
        // The persisted selection is restored before groups, so preferOpenGroup checks it against
        // the cached list.
        val cachedSelected = AuthPreferences.getSelectedGroupId(context)
        if (cachedSelected != null) {
            selectedGroupId = cachedSelected
        }
        val cachedProfile = loadCachedProfile(context)
        if (cachedProfile != null) {
            profile = cachedProfile
        }
        val cachedGroups = loadCachedGroups(context)
        if (cachedGroups.isNotEmpty()) {
            groups = cachedGroups
            preferOpenGroup(context, cachedGroups)
        }
        // Read again after preferOpenGroup, which may have moved the selection to another group.
        val selected = selectedGroupId
        if (selected != null) {
            val cachedMembers = loadCachedMembers(context, selected)
            if (cachedMembers.isNotEmpty()) {
                groupMembers = groupMembers + (selected to cachedMembers)
            }
        }
    }

    internal suspend fun loadCachedProfile(context: Context): UserProfile? {
        // Without a stored user id there is no key for a cached profile, so none is read.
        val id = AuthPreferences.getUserId(context) ?: return null
        return withContext(Dispatchers.IO) {
            readCachedProfile(context, id)
        }
    }

    private suspend fun loadCachedGroups(context: Context): List<GroupInfo> {
        return withContext(Dispatchers.IO) {
            readCachedGroups(context)
        }
    }

    private suspend fun loadCachedMembers(context: Context, groupId: Long): List<GroupMember> {
        return withContext(Dispatchers.IO) {
            readCachedMembers(context, groupId)
        }
    }

    /**
     * Writes all four backend fields at once, so callers must pass every value, including the ones
     * that do not change.
     */
    fun setBackendStatus(available: Boolean, valid: Boolean, status: String?, checking: Boolean) {
        backendAvailable = available
        tokenValid = valid
        backendStatus = status
        backendChecking = checking
    }

    fun updateGroupsStatus(status: String?) {
        groupsStatus = status
        groupsStatusVersion += 1
    }

    fun updateGroupsLoading(loading: Boolean) {
        isGroupsLoading = loading
    }

    fun updateProfileStatus(status: String?) {
        profileStatus = status
        profileStatusVersion += 1
    }

    fun updateProfile(profile: UserProfile?) {
        this.profile = profile
    }

    fun updateGroupMembers(updated: Map<Long, List<GroupMember>>) {
        groupMembers = updated
    }

    /**
     * Stored data is cleared before the in-memory state. authToken, the backend fields and both
     * version counters are left as they are.
     */
    suspend fun clearAllData(context: Context) {
        withContext(Dispatchers.IO) {
            clearAllDataStorage(context, this@MainViewModel)
        }
        groups = emptyList()
        groupMembers = emptyMap()
        profile = null
        selectedGroupId = null
        groupsStatus = null
        profileStatus = null
        membersLoadingId = null
        isGroupsLoading = false
    }
}
