/*
 * Keeps the app's UI language in step across storage, the process and Android. Every incoming tag
 * is first mapped by normalize onto one of the supported option tags. The result is stored in
 * private preferences under a per-user key and a shared legacy key. It is then pushed to the JVM
 * default locale, to a context's resources and, on Android 13+, to LocaleManager. save and
 * syncFromServer write the language, while applyForUser, apply and wrap read the stored value back
 * and apply it. resourcesTag and syncFrameworkLocales let callers compare what is shown with what
 * is saved, and currentTag mirrors the last applied tag.
 */
package com.example.artzavod_gps_family_tracker.locale

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import java.util.Locale

object AppLanguage {
    private const val PREFS = "app_language"
    private const val KEY_LEGACY = "tag"
    private const val KEY_PREFIX = "tag_"

    const val DEFAULT = "en"

    data class Option(
        val tag: String,
        val nativeName: String,
        val englishName: String,
        val flag: String,
    )

    val options: List<Option> = listOf(
        Option("en", "English", "English", "🇬🇧"),
        Option("zh-CN", "中文", "Chinese", "🇨🇳"),
        Option("es", "Español", "Spanish", "🇪🇸"),
        Option("hi", "हिन्दी", "Hindi", "🇮🇳"),
        Option("ar", "العربية", "Arabic", "🇸🇦"),
        Option("pt-BR", "Português", "Portuguese", "🇧🇷"),
        Option("ru", "Русский", "Russian", "🇷🇺"),
        Option("ja", "日本語", "Japanese", "🇯🇵"),
        Option("de", "Deutsch", "German", "🇩🇪"),
        Option("fr", "Français", "French", "🇫🇷"),
        Option("ko", "한국어", "Korean", "🇰🇷"),
        Option("in", "Bahasa Indonesia", "Indonesian", "🇮🇩"),
    )

    /**
     * Volatile so a tag written by apply or wrap on one thread is visible to readers on other
     * threads; only this object can set it.
     */
    @Volatile
    var currentTag: String = DEFAULT
        private set

    /**
     * Resolution order is alias canonicalization, then an exact case-insensitive match, then a
     * same-language option whose country is absent on either side or equal, then the Indonesian
     * fallback, else DEFAULT. For example, "en_US" becomes "en-US", finds no exact match and then
     * matches option "en", which has no country. "zh-TW" yields DEFAULT because option zh-CN's
     * country CN differs from TW. Null or blank input also yields DEFAULT.
     */
    fun normalize(tag: String?): String {
        val raw = canonicalize(tag) ?: return DEFAULT
        options.firstOrNull { it.tag.equals(raw, ignoreCase = true) }?.let { return it.tag }

        val requested = Locale.forLanguageTag(raw)
        options.firstOrNull { opt ->
            val optLocale = Locale.forLanguageTag(opt.tag)
            languagesMatch(optLocale, requested) && countriesCompatible(optLocale, requested)
        }?.let { return it.tag }

        return when (requested.language) {
            "id", "in" -> "in"
            else -> DEFAULT
        }
    }

    /**
     * A non-blank per-user value wins. Otherwise the legacy key is used, which every save
     * overwrites, so it holds the last language saved for any user.
     */
    fun savedTag(context: Context, userId: Long? = AuthPreferences.getUserId(context)): String {
        val prefs = prefs(context)
        if (userId != null) {
            prefs.getString(KEY_PREFIX + userId, null)?.takeIf { it.isNotBlank() }?.let {
                return normalize(it)
            }
        }
        return normalize(prefs.getString(KEY_LEGACY, DEFAULT))
    }

    /**
     * Persists the language for [userId] and updates the process + app framework locale.
     *
     * @return `true` if the framework locales were left unchanged and the resources locale
     * still differs from the saved language.
     */
    fun save(
        context: Context,
        tag: String,
        userId: Long? = AuthPreferences.getUserId(context),
        syncFramework: Boolean = true,
    ): Boolean {
        val normalized = normalize(tag)
        val editor = prefs(context).edit()
            .putString(KEY_LEGACY, normalized)
        userId?.let { editor.putString(KEY_PREFIX + it, normalized) }
        // commit writes synchronously, so the value is on disk before apply and any later savedTag
        // call reads it back.
        editor.commit()

        apply(context, normalized)
        // The application context has its own Resources, so it is updated separately when it is a
        // different object.
        context.applicationContext?.takeIf { it !== context }?.let { apply(it, normalized) }
        return if (syncFramework) {
            // When LocaleManager actually took the new value, false is returned without checking
            // resources. Otherwise true means the context's resources still report a different
            // language.
            if (syncFrameworkLocales(context, normalized)) return false
            resourcesTag(context) != normalized
        } else {
            resourcesTag(context) != normalized
        }
    }

    /** Applies the stored language for [userId] (or the legacy key). Does not call the network. */
    fun applyForUser(context: Context, userId: Long?) {
        val tag = savedTag(context, userId)
        apply(context, tag)
        syncFrameworkLocales(context, currentTag)
    }

    /** Syncs local storage from server preference without re-calling the API. */
    fun syncFromServer(context: Context, userId: Long, serverTag: String?): Boolean {
        if (serverTag.isNullOrBlank()) {
            applyForUser(context, userId)
            return false
        }
        val normalized = normalize(serverTag)
        val stored = savedTag(context, userId)
        val before = currentTag
        // Returns early when storage, currentTag and resources already agree. save will
        // re-normalize the tag and reset currentTag through apply.
        if (stored == normalized && before == normalized && resourcesTag(context) == normalized) return false
        save(context, normalized, userId)
        // True when the applied language changed from before or the resources still disagree with
        // the stored tag.
        return before != currentTag || resourcesTag(context) != normalized
    }

    /**
     * The default argument reads savedTag at call time. updateConfiguration mutates this context's
     * existing Resources in place, whereas wrap builds a new context.
     */
    fun apply(context: Context, tag: String = savedTag(context)) {
        val normalized = normalize(tag)
        currentTag = normalized
        val locale = Locale.forLanguageTag(normalized)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        setConfigLocales(config, locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /** Wraps a base context so its resources use the saved language. */
    fun wrap(base: Context): Context {
        // Unlike apply, this leaves base's own resources untouched and returns a new context built
        // from a copied configuration.
        val tag = savedTag(base)
        currentTag = tag
        syncFrameworkLocales(base, tag)
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        setConfigLocales(config, locale)
        return base.createConfigurationContext(config)
    }

    fun resourcesTag(context: Context): String {
        val first = context.resources.configuration.locales
            .takeIf { !it.isEmpty }
            ?.get(0)
        return normalize(first?.toLanguageTag())
    }

    /** Returns true if framework locales were updated. */
    fun syncFrameworkLocales(context: Context, tag: String = currentTag): Boolean {
        // LocaleManager exists only from API 33, so older devices always report no update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val manager = context.getSystemService(LocaleManager::class.java) ?: return false
        val normalized = normalize(tag)
        val framework = manager.applicationLocales
        // Only the first framework locale is compared after normalization, which avoids rewriting
        // an equal value.
        if (!framework.isEmpty && normalize(framework[0]?.toLanguageTag()) == normalized) return false
        manager.applicationLocales = LocaleList.forLanguageTags(normalized)
        return true
    }

    private fun setConfigLocales(config: Configuration, locale: Locale) {
        config.setLocales(LocaleList(locale))
        // The layout direction is derived from the locale, so "ar" yields right-to-left.
        config.setLayoutDirection(locale)
    }

    private fun canonicalize(tag: String?): String? {
        // Underscores become hyphens, so "pt_PT" is read as "pt-PT" and then mapped to "pt-BR".
        // Each alias maps onto a supported option tag, and Indonesian uses the older code "in".
        val raw = tag?.trim()?.replace('_', '-')?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            raw.equals("id", ignoreCase = true) || raw.startsWith("id-", ignoreCase = true) -> "in"
            raw.equals("zh-Hans-CN", true) || raw.equals("zh-Hans", true) || raw.equals("zh", true) -> "zh-CN"
            raw.equals("pt", true) || raw.equals("pt-PT", ignoreCase = true) -> "pt-BR"
            else -> raw
        }
    }

    private fun languagesMatch(a: Locale, b: Locale): Boolean {
        val la = a.language.lowercase(Locale.ROOT)
        val lb = b.language.lowercase(Locale.ROOT)
        if (la == lb) return true
        // Java's Locale may report Indonesian as either "in" or "id", so both count as the same
        // language.
        val idFamily = setOf("in", "id")
        return la in idFamily && lb in idFamily
    }

    private fun countriesCompatible(opt: Locale, requested: Locale): Boolean =
        opt.country.isEmpty() || requested.country.isEmpty() ||
            opt.country.equals(requested.country, ignoreCase = true)

    /**
     * Prefers the application context and falls back to the given context when applicationContext
     * is null.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
