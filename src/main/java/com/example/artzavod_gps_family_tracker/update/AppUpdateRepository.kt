package com.example.artzavod_gps_family_tracker.update

import android.content.Context
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONObject

/**
 * Talks to `GET /api/app/latest` and normalises the reply into an [AppRelease] (or `null` = "no newer
 * build for this channel").
 *
 * Reuses [HttpClient]/[AuthPreferences] so the call carries the bearer token.
 *
 * The optional fields (`file_size`, `sha256`, `changelog_i18n`) are all read defensively.
 */
object AppUpdateRepository {

    /**
     * The `update_channel` the cloud reported on the most recent successful poll, or `null` until a
     * poll has succeeded. `@Volatile` because [fetchLatest] may write it on a background thread while
     * other threads read it.
     */
    @Volatile
    var updateChannel: String? = null
        private set

    /**
     * Queries the backend for the latest release. Blocking — call off the main thread. Never throws: a
     * network/HTTP/parse failure becomes `Result.failure`.
     */
    fun fetchLatest(context: Context): Result<AppRelease?> {
        return HttpClient.requestJson(
            "https://api.tracker.example/api/app/latest",
            method = "GET",
            token = AuthPreferences.getToken(context),
            body = null,
            errorPrefix = "Update check failed",
        ).mapCatching { raw ->
            val root = JSONObject(raw)
            // update_channel is read even when release is null ("up to date").
            updateChannel = root.optNullableString("update_channel")
            root.optJSONObject("release")?.let { item ->
                // Prefer the absolute download_url; fall back to composing from download_path.
                val downloadUrl = item.optNullableString("download_url")
                    ?: item.optNullableString("download_path")
                        ?.let { path -> "https://api.tracker.example".trimEnd('/') + "/" + path.trimStart('/') }
                    ?: error("Release has no download link")
                AppRelease(
                    versionCode = item.getInt("version_code"),
                    versionName = item.getString("version_name"),
                    downloadUrl = downloadUrl,
                    fileSize = if (item.isNull("file_size")) null else item.getLong("file_size"),
                    sha256 = item.optNullableString("sha256")
                        ?.lowercase()
                        ?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } },
                    changelog = item.optNullableString("changelog"),
                    changelogI18n = item.optJSONObject("changelog_i18n").toStringMap(),
                    isMandatory = item.optBoolean("is_mandatory", false),
                    isBeta = item.optNullableString("channel") == "beta",
                )
            }
        }
    }

    /** Converts a JSON object of `tag -> string` into a Kotlin map, dropping nulls/blanks. */
    private fun JSONObject?.toStringMap(): Map<String, String> {
        val obj = this ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (key in obj.keys()) {
            val value = obj.optNullableString(key) ?: continue
            out[key] = value
        }
        return out
    }

    /** Returns the string at [name], or `null` when absent / JSON-null / blank. */
    private fun JSONObject.optNullableString(name: String): String? {
        if (isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() }
    }
}
