/*
 * Saves the guest draft's updates flag as false, then clears the flag that started the guest
 * download.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft

internal suspend fun saveGuestDownload(
    activity: MainActivity,
    startGuestDownload: MutableState<Boolean>
) {
    GuestAuthDraft.saveUpdates(activity, false)
    startGuestDownload.value = false
}
