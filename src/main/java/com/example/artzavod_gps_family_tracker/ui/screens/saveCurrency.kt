/*
 * Saves a currency choice on the IO dispatcher, then reports the outcome through Compose state
 * objects that the caller owns and passes in.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.artzavod_gps_family_tracker.locale.AppCurrency

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCurrency(
    authToken: String,
    option: AppCurrency.Option,
    context: Context,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) {
        setCurrencyResult(authToken, option, context)
    }
    result.onFailure { error.value = it.message }
    // Runs after both success and failure, so saving always ends false once the call returns.
    saving.value = false
}
