package com.example.artzavod_gps_family_tracker.update

/**
 * A release reported by the update endpoint.
 *
 * [notesFor] is the per-locale seam: given a BCP-47 tag like `"en-US"` or `"ru"`, return the
 * localized notes for exactly that tag, falling back to the default [changelog]. Unknown tags resolve
 * to the default.
 *
 * [fileSize]/[sha256], when present, allow the downloaded APK to be verified; releases without them
 * are still accepted.
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    /** Expected APK byte length, when the backend reports it. `null` = not reported. */
    val fileSize: Long?,
    /** Lowercase hex SHA-256 of the APK, when the backend reports it. `null` = not reported. */
    val sha256: String? = null,
    /** Default-language notes, used when [changelogI18n] has no entry. */
    val changelog: String?,
    /** `changelog_i18n` map keyed by a BCP-47 tag (`"en-US"`, `"ru"`), when provided. */
    val changelogI18n: Map<String, String> = emptyMap(),
    val isMandatory: Boolean,
    val isBeta: Boolean,
) {
    /**
     * Localized notes for [languageTag] (e.g. "en-US", "ru"): an exact, non-blank key match first,
     * then the default [changelog]. Returns `null` when nothing is present.
     */
    fun notesFor(languageTag: String): String? {
        val exact = changelogI18n[languageTag]?.takeIf { it.isNotBlank() }
        if (exact != null) return exact
        return changelog?.takeIf { it.isNotBlank() }
    }

    /** "1.3.0" or "1.3.0 (beta)". */
    val displayVersion: String get() = if (isBeta) "$versionName (beta)" else versionName

    /** True when [versionCode] is strictly newer than the installed version code. */
    val isNewerThanInstalled: Boolean get() = versionCode > installedVersionCode

    companion object {
        /** The installed package's version code, which FamilyTrackerApp reads at start (the manifest gives 1089). */
        var installedVersionCode: Long = 1089
    }
}
