/*
 * Fetches the billing status for an auth token, giving the repository the application context
 * rather than whatever context the caller holds.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.billing.BillingRepository
import com.example.artzavod_gps_family_tracker.billing.BillingStatus

suspend fun fetchBillingStatus(authToken: String, context: Context): Result<BillingStatus> =
    BillingRepository.status(authToken, context.applicationContext)
