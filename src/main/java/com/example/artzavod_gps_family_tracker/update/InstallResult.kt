package com.example.artzavod_gps_family_tracker.update

/** Outcome of starting an install. */
enum class InstallResult {
    /** The install was started. */
    STARTED,
    /** Permission to install unknown apps is required. */
    NEEDS_PERMISSION,
    /** No downloaded APK to install. */
    FILE_MISSING,
    /** The downloaded APK failed integrity checks. */
    FILE_CORRUPT,
    /** No installer was available. */
    NO_INSTALLER,
    /** The install failed for another reason. */
    FAILED,
}
