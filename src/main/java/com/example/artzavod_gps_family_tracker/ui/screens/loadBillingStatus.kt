/*
 * Fetches the user's current billing status for the given token and returns the repository's
 * Result unchanged.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.billing.BillingRepository
import com.example.artzavod_gps_family_tracker.billing.BillingStatus

// Загружаем текущий биллинг-статус пользователя
internal fun loadBillingStatus(authToken: String, context: Context): Result<BillingStatus> {
    // The application context is passed on instead of the caller's own, so the repository never
    // receives a screen-bound context.
    return BillingRepository.status(authToken, context.applicationContext)
}
