/*
 * Records the login screen as the guest draft's saved screen.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.auth.GuestAuthDraft

internal fun saveLoginScreen(activity: MainActivity) {
    GuestAuthDraft.saveScreen(activity, "login")
}
