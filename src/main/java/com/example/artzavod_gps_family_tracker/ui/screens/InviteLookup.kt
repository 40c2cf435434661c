/*
 * Lists the four states an invite-code lookup can be in.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

internal enum class InviteLookup {
    Idle,
    Checking,
    Valid,
    Invalid
}
