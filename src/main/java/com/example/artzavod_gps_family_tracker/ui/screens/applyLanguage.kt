/*
 * Saves the chosen language to the profile on the IO dispatcher, clears the saving flag, then
 * stores the same tag locally and applies it to the framework locales back on the caller's
 * dispatcher.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.ui.util.findActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyLanguage(
    context: Context,
    option: AppLanguage.Option,
    authToken: String,
    saving: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        setLanguageResult(authToken, option)
    }
    // Cleared before the locale step, because that step may recreate the activity.
    saving.value = false
    // Stored locally too, so attachBaseContext (AppLanguage.wrap) keeps the choice after a restart.
    AppLanguage.save(context, option.tag, syncFramework = false)
    val applied = AppLanguage.syncFrameworkLocales(context, option.tag)
    // Recreate the hosting activity when the locale change was not applied by the framework.
    if (!applied) {
        // When findActivity yields null, nothing is recreated.
        context.findActivity()?.recreate()
    }
}
