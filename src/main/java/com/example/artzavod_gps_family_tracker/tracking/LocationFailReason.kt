/*
 * Reasons a fix failed, each with the string code that is stored in preferences. fromCode returns
 * null for a null or unknown code.
 */
package com.example.artzavod_gps_family_tracker.tracking

enum class LocationFailReason(val code: String) {
    NO_PERMISSION("no_permission"),
    PROVIDERS_DISABLED("providers_disabled"),
    POWER_SAVE("power_save"),
    TIMEOUT("timeout"),
    SECURITY_EXCEPTION("security_exception"),
    ERROR("error"),
    ;

    companion object {
        fun fromCode(code: String?): LocationFailReason? =
            entries.firstOrNull { it.code == code }
    }
}
