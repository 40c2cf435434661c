/*
 * Sets the account currency through the billing repository, sending only the option's code and
 * returning the repository's display form of the currency.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import com.example.artzavod_gps_family_tracker.billing.BillingRepository
import com.example.artzavod_gps_family_tracker.locale.AppCurrency

suspend fun setCurrencyResult(
    authToken: String,
    option: AppCurrency.Option,
    context: Context
): Result<AppCurrency.Display> =
    BillingRepository.setCurrency(
        authToken,
        option.code,
        context.applicationContext
    )
