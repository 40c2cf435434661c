/*
 * Immutable currency description: code, display name, symbol, flag, decimal count and rouble rate
 * per unit.
 */
package com.example.artzavod_gps_family_tracker.billing

data class BillingCurrencyOption(
    val code: String,
    val name: String,
    val symbol: String,
    val flag: String,
    val decimals: Int,
    val rubPerUnit: Double
)
