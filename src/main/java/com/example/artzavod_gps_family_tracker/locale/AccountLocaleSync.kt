/*
 * Applies an account's language and currency together, from server values or from per-user
 * storage. Language is always handled before currency, and the returned Boolean is whatever
 * AppLanguage.syncFromServer reports.
 */
package com.example.artzavod_gps_family_tracker.locale

import android.content.Context

/**
 * Синхронизация языка и валюты с аккаунтом (сервер → SharedPreferences).
 */
object AccountLocaleSync {

    fun applyFromServer(
        context: Context,
        userId: Long,
        language: String?,
        currency: String?
    ): Boolean {
        val languageChanged = AppLanguage.syncFromServer(context, userId, language)
        AppCurrency.syncFromServer(context, userId, currency)
        return languageChanged
    }

    fun applyStoredForUser(context: Context, userId: Long?) {
        AppLanguage.applyForUser(context, userId)
        AppCurrency.applyForUser(context, userId)
    }
}
