/*
 * Loads help text for a language from a disk cache, bundled assets or a server, and parses it into
 * a HelpDocument. The local path tries cached JSON, then assets, for the requested tag and then
 * for English. The network path sends a conditional GET using the ETag saved for that language in
 * shared preferences. A 2xx reply is parsed and then written to the same cache file that the local
 * path reads. A 304 reply falls back to the local path, and any other outcome returns null.
 */
package com.example.artzavod_gps_family_tracker.help

import android.content.Context

import com.example.artzavod_gps_family_tracker.locale.AppLanguage

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

object HelpCatalog {

    private const val PREFS = "help_catalog"
    private const val CACHE_DIR = "help-catalog"
    private const val ETAG_PREFIX = "etag_"

    /** Кэш диска → встроенные assets (без сети). */
    fun loadLocal(context: Context, languageTag: String = AppLanguage.currentTag): HelpDocument {
        val raw = readCache(context, languageTag)
            ?: readAssets(context, languageTag)
            ?: readCache(context, "en")
            ?: readAssets(context, "en")
            ?: return HelpDocument("", emptyList())
        // The fallback chain stops at the first text it can read, so a cached file that fails to
        // parse gives an empty document even when the English assets would parse.
        return parse(raw) ?: HelpDocument("", emptyList())
    }

    /**
     * ETag-запрос справки для языка {lang}. При 304 — локальная версия (loadLocal).
     * При 2xx — обновляет кэш. При другом коде или ошибке — null.
     */
    fun refreshFromNetwork(context: Context, languageTag: String = AppLanguage.currentTag): HelpDocument? {
        // An unknown tag such as "xx" becomes "en", so the URL, cache file and ETag key all use
        // "en".
        val tag = AppLanguage.options.firstOrNull { it.tag == languageTag }?.tag ?: "en"
        val url = "https://api.service.example/api/help/$tag"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // ETags are kept per language, for example "etag_en", so each language is revalidated on
        // its own.
        val etagKey = ETAG_PREFIX + tag
        val etag = prefs.getString(etagKey, null)

        // Returning here, before the try, means the finally block never runs without a connection
        // to close.
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return null
        }
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 5_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("Accept", "application/json")
            // If no ETag has been saved yet, the request is unconditional and the server must send
            // a full body.
            if (!etag.isNullOrBlank()) {
                conn.setRequestProperty("If-None-Match", etag)
            }
            if ("".isNotBlank()) {
                conn.setRequestProperty("Host", "")
            }
            val code = conn.responseCode
            when {
                // loadLocal may fall back to assets or English if the cache file has since
                // disappeared.
                code == HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    // Считаем кэш свежим — «принудительный hit» относительно версии на сервере.
                    return loadLocal(context, tag)
                }
                code in 200..299 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing before writing keeps an invalid body out of the cache and leaves the
                    // stored ETag unchanged.
                    val doc = parse(body) ?: return null
                    val cached = writeCache(context, tag, body)
                    // A missing or blank ETag header, or a cache write that failed, leaves the
                    // previously stored tag in place.
                    val newEtag = conn.getHeaderField("ETag")?.takeIf { it.isNotBlank() }
                    if (newEtag != null && cached) {
                        prefs.edit().putString(etagKey, newEtag).apply()
                    }
                    return doc
                }
                else -> return null
            }
        } catch (_: Exception) {
            return null
        } finally {
            try {
                conn.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns null if "topics" is missing or empty, or if any topic lacks id, title or paragraphs.
     * A missing intro becomes an empty string.
     */
    private fun parse(json: String): HelpDocument? {
        return try {
            val root = JSONObject(json)
            val topicsArr = root.optJSONArray("topics") ?: return null
            if (topicsArr.length() == 0) return null
            val topics = (0 until topicsArr.length()).map { i ->
                val o = topicsArr.getJSONObject(i)
                val paras = o.getJSONArray("paragraphs")
                HelpTopic(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    paragraphs = (0 until paras.length()).map { j -> paras.getString(j) },
                    shots = parseShots(o.optJSONArray("shots")),
                )
            }
            HelpDocument(intro = root.optString("intro"), topics = topics)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseShots(arr: JSONArray?): List<String> {
        if (arr == null || arr.length() == 0) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val u = arr.optString(i).trim()
                if (u.startsWith("http://") || u.startsWith("https://")) add(u)
            }
        }
    }

    /**
     * Creates the cache directory as a side effect, with one file per tag, such as "en.json".
     */
    private fun cacheFile(context: Context, languageTag: String): File {
        val dir = File(context.applicationContext.filesDir, CACHE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$languageTag.json")
    }

    private fun readCache(context: Context, languageTag: String): String? {
        val f = cacheFile(context, languageTag)
        if (!f.isFile) return null
        return try {
            f.readText()
        } catch (_: Exception) {
            null
        }
    }

    private fun writeCache(context: Context, languageTag: String, json: String): Boolean {
        return try {
            cacheFile(context, languageTag).writeText(json)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Assets are read from help/<tag>.json, and a missing file yields null so the next fallback is
     * tried.
     */
    private fun readAssets(context: Context, languageTag: String): String? =
        try {
            context.assets.open("help/$languageTag.json").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }
}
