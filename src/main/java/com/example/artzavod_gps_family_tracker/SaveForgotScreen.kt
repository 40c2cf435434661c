/*
 * Stores "forgot" as the current screen in the guest auth draft.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft

internal suspend fun saveForgotScreen(activity: MainActivity) {
    GuestAuthDraft.saveScreen(activity, "forgot")
}
