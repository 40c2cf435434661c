/*
 * Keeps the display currency for each account and converts ruble amounts for display. The chosen
 * code is stored under a per-user key and also under a shared legacy key, and currentCode holds
 * the last value saved or applied. The currency menu is cached as a JSON array, with a built-in
 * list used when that cache is absent or unreadable. Server and billing data come in through
 * syncFromServer and cacheFromBilling, which write preferences first and then set currentCode.
 */
package com.example.artzavod_gps_family_tracker.locale

import android.content.Context
import android.content.SharedPreferences
import com.example.artzavod_gps_family_tracker.auth.AuthPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Выбор валюты в UI (справочник с сервера). Суммы приходят в ₽ — здесь только пересчёт для отображения.
 * Настройки сохраняются отдельно для каждого аккаунта (пользователя).
 */
object AppCurrency {

    private const val PREFS = "app_currency"
    private const val KEY_LEGACY = "code"
    private const val KEY_MENU = "menu_json"
    private const val KEY_PREFIX = "code_"
    const val DEFAULT = "USD"

    /**
     * Volatile so that a value set on one thread is visible on others. It is only ever assigned
     * through normalize, so it always holds three letters.
     */
    @Volatile
    var currentCode: String = DEFAULT
        private set

    data class Display(
        val code: String,
        val symbol: String,
        val decimals: Int,
        val rubPerUnit: Double
    ) {
        fun formatFromRub(amountRub: Number): String {
            // A non-positive rate is replaced by 1.0 to avoid dividing by zero or flipping the
            // sign. For example, 900 ₽ at 90.0 per unit with 2 decimals gives "10.00 $".
            val rate = if (rubPerUnit > 0) rubPerUnit else 1.0
            val value = amountRub.toDouble() / rate
            // Zero or negative decimals round to a whole number, so 1000 ₽ at 0.6 per yen gives
            // "1667 ¥". Otherwise Locale.US keeps a dot as the separator.
            val text = if (decimals <= 0) {
                value.roundToLong().toString()
            } else {
                "%.${decimals}f".format(Locale.US, value)
            }
            return "$text $symbol"
        }
    }

    data class Option(
        val code: String,
        val name: String,
        val symbol: String,
        val flag: String,
        val decimals: Int,
        val rubPerUnit: Double
    )

    private val fallbackMenu = listOf(
        Option("USD", "US Dollar", "$", "🇺🇸", 2, 90.0),
        Option("EUR", "Euro", "€", "🇪🇺", 2, 98.0),
        Option("RUB", "Russian Ruble", "₽", "🇷🇺", 0, 1.0),
        Option("CNY", "Chinese Yuan", "¥", "🇨🇳", 2, 12.5),
        Option("GBP", "British Pound", "£", "🇬🇧", 2, 115.0),
        Option("JPY", "Japanese Yen", "¥", "🇯🇵", 0, 0.6),
        Option("KRW", "South Korean Won", "₩", "🇰🇷", 0, 0.065),
        Option("INR", "Indian Rupee", "₹", "🇮🇳", 2, 1.05),
        Option("BRL", "Brazilian Real", "R$", "🇧🇷", 2, 16.0),
        Option("IDR", "Indonesian Rupiah", "Rp", "🇮🇩", 0, 0.0055),
        Option("AED", "UAE Dirham", "د.إ", "🇦🇪", 2, 24.5)
    )

    fun normalize(code: String?): String {
        val c = code?.trim()?.uppercase(Locale.US) ?: ""
        /**
         * Anything but three letters after trimming becomes DEFAULT: " eur " gives "EUR", while
         * null or "EU" gives "USD".
         */
        return if (c.length == 3 && c.all { it.isLetter() }) c else DEFAULT
    }

    fun savedCode(
        context: Context,
        userId: Long? = AuthPreferences.getUserId(context)
    ): String {
        val prefs = prefs(context)
        // The per-user key, such as "code_42", wins when it is not blank. Otherwise the shared
        // legacy key is read.
        if (userId != null) {
            val perUser = prefs.getString("$KEY_PREFIX$userId", null)
            if (!perUser.isNullOrBlank()) return normalize(perUser)
        }
        return normalize(prefs.getString(KEY_LEGACY, DEFAULT))
    }

    fun apply(context: Context, code: String = savedCode(context)) {
        currentCode = normalize(code)
    }

    fun applyForUser(context: Context, userId: Long?) {
        apply(context, savedCode(context, userId))
    }

    fun save(context: Context, code: String, userId: Long? = AuthPreferences.getUserId(context)) {
        val normalized = normalize(code)
        // The legacy key is written on every save, so an account without its own entry inherits
        // the last code any account saved.
        val editor = prefs(context).edit()
            .putString(KEY_LEGACY, normalized)
        if (userId != null) {
            editor.putString("$KEY_PREFIX$userId", normalized)
        }
        // commit writes synchronously, so an immediate savedCode call sees the new value.
        editor.commit()
        currentCode = normalized
    }

    /** Значение с сервера переопределяет локальный выбор для аккаунта. */
    fun syncFromServer(context: Context, userId: Long, serverCode: String?) {
        // A blank server value keeps the stored choice and only re-applies it.
        if (!serverCode.isNullOrBlank()) {
            save(context, serverCode, userId)
        } else {
            applyForUser(context, userId)
        }
    }

    fun display(context: Context): Display {
        val code = savedCode(context)
        // A saved code that is missing from the menu, such as "CHF" with the fallback list, is
        // shown as the first fallback entry, USD.
        val opt = menu(context).find { it.code == code } ?: fallbackMenu.first()
        return Display(opt.code, opt.symbol, opt.decimals, opt.rubPerUnit)
    }

    fun displayFrom(statusCurrency: Display?, context: Context): Display =
        statusCurrency ?: display(context)

    fun menu(context: Context): List<Option> {
        val raw = prefs(context).getString(KEY_MENU, null)
        if (!raw.isNullOrBlank()) {
            // runCatching absorbs malformed JSON, so a bad cache falls through to fallbackMenu.
            // Non-object entries and codes that are not three characters long are skipped. A blank
            // name or symbol becomes the code, and missing decimals and rate default to 2 and 1.0.
            runCatching {
                val arr = JSONArray(raw)
                val list = mutableListOf<Option>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val code = o.optString("code").uppercase(Locale.US)
                    if (code.length != 3) continue
                    list.add(
                        Option(
                            code = code,
                            name = o.optString("name").ifBlank { code },
                            symbol = o.optString("symbol").ifBlank { code },
                            flag = o.optString("flag"),
                            decimals = o.optInt("decimals", 2),
                            rubPerUnit = o.optDouble("rub_per_unit", 1.0)
                        )
                    )
                }
                if (list.isNotEmpty()) return list
            }
        }
        return fallbackMenu
    }

    @Throws(JSONException::class)
    fun cacheMenu(context: Context, options: List<Option>) {
        // An empty list leaves the existing cache untouched. After the asynchronous write,
        // AppCurrency.apply reloads the saved code into currentCode.
        if (options.isEmpty()) return
        val arr = JSONArray()
        options.forEach { opt ->
            arr.put(
                JSONObject()
                    .put("code", opt.code)
                    .put("name", opt.name)
                    .put("symbol", opt.symbol)
                    .put("flag", opt.flag)
                    .put("decimals", opt.decimals)
                    .put("rub_per_unit", opt.rubPerUnit)
            )
        }
        prefs(context).edit().putString(KEY_MENU, arr.toString()).apply()
        apply(context)
    }

    @Throws(JSONException::class)
    fun cacheFromBilling(
        context: Context,
        currency: Display?,
        menuItems: List<Option>
    ) {
        if (menuItems.isNotEmpty()) {
            cacheMenu(context, menuItems)
        }
        val userId = AuthPreferences.getUserId(context)
        // The menu is cached before the currency is handled. With no signed-in user the code goes
        // only to the legacy key, and without a currency the stored choice is re-applied.
        if (currency != null && currency.code.isNotBlank()) {
            if (userId != null) {
                syncFromServer(context, userId, currency.code)
            } else {
                save(context, currency.code, null)
            }
        } else {
            applyForUser(context, userId)
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
