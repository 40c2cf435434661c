/*
 * Keeps the guest sign-in screens' unfinished input in a private SharedPreferences file, so the
 * draft can be restored later. Each save method writes its screen marker together with that
 * screen's fields in one synchronous commit. load rebuilds a Snapshot and uses defaults for any
 * key never written. A save leaves other screens' fields untouched, so earlier drafts stay until
 * clear wipes the whole file.
 */
package com.example.artzavod_gps_family_tracker.auth

import android.content.Context
import android.content.SharedPreferences

/** Сохранение черновика гостевого экрана авторизации */
object GuestAuthDraft {
    private const val PREFS = "guest_auth_draft"
    private const val KEY_SCREEN = "screen"
    private const val KEY_IS_REGISTER = "is_register"
    private const val KEY_NAME = "name"
    private const val KEY_EMAIL = "email"
    private const val KEY_PHONE = "phone"
    private const val KEY_PHONE_COUNTRY = "phone_country"
    private const val KEY_FORGOT_EMAIL = "forgot_email"
    private const val KEY_FORGOT_CODE_SENT = "forgot_code_sent"
    private const val KEY_FORGOT_CODE = "forgot_code"
    private const val KEY_START_GUEST_DOWNLOAD = "start_guest_download"

    /**
     * These values are stored under KEY_SCREEN. saveScreen accepts any string, and load returns
     * whatever is stored without checking it.
     */
    const val SCREEN_LOGIN = "login"
    const val SCREEN_FORGOT = "forgot"
    const val SCREEN_UPDATES = "updates"

    /**
     * The defaults equal what load returns from an empty file, so a fresh Snapshot and a cleared
     * draft look the same.
     */
    data class Snapshot(
        val screen: String = SCREEN_LOGIN,
        val isRegister: Boolean = false,
        val name: String = "",
        val email: String = "",
        val phone: String = "",
        val phoneCountryIso: String? = null,
        val forgotEmail: String = "",
        val forgotCodeSent: Boolean = false,
        val forgotCode: String = "",
        val startGuestDownload: Boolean = false,
    )

    fun load(context: Context): Snapshot {
        val prefs = prefs(context)
        /**
         * A blank stored country becomes null, so both "" and "  " load as null.
         */
        return Snapshot(
            screen = prefs.getString(KEY_SCREEN, SCREEN_LOGIN) ?: SCREEN_LOGIN,
            isRegister = prefs.getBoolean(KEY_IS_REGISTER, false),
            name = prefs.getString(KEY_NAME, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            phone = prefs.getString(KEY_PHONE, "") ?: "",
            phoneCountryIso = prefs.getString(KEY_PHONE_COUNTRY, null)?.takeIf { it.isNotBlank() },
            forgotEmail = prefs.getString(KEY_FORGOT_EMAIL, "") ?: "",
            forgotCodeSent = prefs.getBoolean(KEY_FORGOT_CODE_SENT, false),
            forgotCode = prefs.getString(KEY_FORGOT_CODE, "") ?: "",
            startGuestDownload = prefs.getBoolean(KEY_START_GUEST_DOWNLOAD, false),
        )
    }

    fun saveScreen(context: Context, screen: String) {
        // commit writes to disk on the calling thread before returning, so a load right after it
        // sees the new value.
        prefs(context).edit().putString(KEY_SCREEN, screen).commit()
    }

    fun saveLoginForm(
        context: Context,
        isRegister: Boolean,
        name: String,
        email: String,
        phone: String,
        phoneCountryIso: String?,
    ) {
        // When phoneCountryIso is null, putString removes the key, and load then returns null for
        // it.
        prefs(context).edit()
            .putString(KEY_SCREEN, SCREEN_LOGIN)
            .putBoolean(KEY_IS_REGISTER, isRegister)
            .putString(KEY_NAME, name)
            .putString(KEY_EMAIL, email)
            .putString(KEY_PHONE, phone)
            .putString(KEY_PHONE_COUNTRY, phoneCountryIso)
            .commit()
    }

    fun saveForgotForm(
        context: Context,
        email: String,
        codeSent: Boolean,
        code: String,
    ) {
        prefs(context).edit()
            .putString(KEY_SCREEN, SCREEN_FORGOT)
            .putString(KEY_FORGOT_EMAIL, email)
            .putBoolean(KEY_FORGOT_CODE_SENT, codeSent)
            .putString(KEY_FORGOT_CODE, code)
            .commit()
    }

    /**
     * Calling this without startDownload resets a previously stored true flag to false.
     */
    fun saveUpdates(context: Context, startDownload: Boolean = false) {
        prefs(context).edit()
            .putString(KEY_SCREEN, SCREEN_UPDATES)
            .putBoolean(KEY_START_GUEST_DOWNLOAD, startDownload)
            .commit()
    }

    fun clear(context: Context) {
        // This removes every key, including the screen marker, so the next load returns a default
        // Snapshot on SCREEN_LOGIN.
        prefs(context).edit().clear().commit()
    }

    /**
     * This falls back to the given context when applicationContext is null, and either one opens
     * the same file named PREFS.
     */
    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
