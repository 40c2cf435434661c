/*
 * Saves the user's profile through ProfileRepository under a 12-second limit and passes the
 * outcome to MainViewModel. The request runs on the IO dispatcher inside runCatching, so its
 * result is nested: the outer Result records whether the call threw, and the inner one whether the
 * save succeeded. On success, the view model, the stored session, the cached profile, the group
 * member lists and the avatar are updated to match the returned profile. The slower follow-up work
 * is launched on the caller's scope. The loading flag is reset however the function exits.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.profile.UserProfile
import com.example.artzavod_gps_family_tracker.ui.MainViewModel
import com.example.artzavod_gps_family_tracker.ui.util.ErrorSanitizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun saveProfileWithTimeout(
    model: MainViewModel,
    authToken: String,
    name: String,
    email: String,
    phone: String,
    phoneCountry: String?,
    password: String?,
    profile: UserProfile?,
    context: Context,
    scope: CoroutineScope,
    groupMembers: Map<Long, List<GroupMember>>,
    selectedGroupId: Long?,
    isLoadingProfile: MutableState<Boolean>
) {
    try {
        // The limit covers both the IO call and the Main-thread handling of its result. If time
        // runs out, the block is cancelled and only the timeout status below is set.
        withTimeout(12_000) {
            val result = withContext(Dispatchers.IO) {
            runCatching {
                ProfileRepository.updateProfile(
                    token = authToken,
                    name = name,
                    email = email,
                    phone = phone,
                    phoneCountry = phoneCountry,
                    password = password
                )
            }
            }
                withContext(Dispatchers.Main) {
                    // An outer failure means the request itself failed; the inner result is the save outcome.
                    result
                        .onSuccess { saveResult ->
                            saveResult
                                .onSuccess { updatedProfile ->
                                    val previousProfile = profile
                                    model.updateProfile(updatedProfile)
                                    model.updateProfileStatus("Saved")
                                    AuthPreferences.setSession(context, authToken, updatedProfile.id)
                                    // This launch runs on the external scope, so it is not awaited
                                    // and not bound by the timeout.
                                    scope.launch(Dispatchers.IO) {
                                        upsertUpdatedProfile(context, updatedProfile)
                                    }
                                    // Updates the member whose id matches the saved profile in
                                    // every group list. For example, member 7 appearing in groups
                                    // 1 and 3 is updated in both, and all other members are kept
                                    // as they were.
                                    val updatedMembers = groupMembers.mapValues { (_, members) ->
                                        members.map { member ->
                                            if (member.id == updatedProfile.id) {
                                                member.copy(
                                                    name = updatedProfile.name,
                                                    email = updatedProfile.email,
                                                    avatarUrl = updatedProfile.avatarUrl
                                                )
                                            } else {
                                                member
                                            }
                                        }
                                    }
                                    model.updateGroupMembers(updatedMembers)
                                    scope.launch {
                                        // Receives the avatar URL captured before the save
                                        // together with the updated profile.
                                        clearUpdatedAvatarCaches(
                                            context = context,
                                            previousAvatar = previousProfile?.avatarUrl,
                                            authToken = authToken,
                                            updated = updatedProfile
                                        )
                                    }
                                    // With no selected group, nothing is reloaded.
                                    selectedGroupId?.let { groupId ->
                                        scope.launch {
                                            refreshGroupMembers(model, context, groupId)
                                        }
                                    }
                                }
                                .onFailure { err ->
                                    model.updateProfileStatus(ErrorSanitizer.sanitize(err.message, "Save failed"))
                                }
                        }
                        .onFailure { err ->
                            model.setBackendStatus(
                                false,
                                true,
                                ErrorSanitizer.sanitize(err.message, "Backend unavailable"),
                                false
                            )
                            // A request that threw marks the backend unavailable and also reports
                            // the save as failed. Both messages pass through ErrorSanitizer with
                            // their own fallback text.
                            model.updateProfileStatus(ErrorSanitizer.sanitize(err.message, "Save failed"))
                        }
                    }
            }
        } catch (err: TimeoutCancellationException) {
            // Only the timeout is caught here. Request exceptions were already turned into a
            // Result by runCatching.
            model.updateProfileStatus("Save failed: request timed out")
        }
    finally {
        // Runs on success, failure, timeout and cancellation, so the loading flag is reset on
        // every exit path.
        isLoadingProfile.value = false
    }
}
