/*
 * Relays each billing result from the activity's channel into Compose state. Every result bumps
 * two counters, so observers reload premium data and open the premium screen.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun collectBillingReturns(
    mainScope: CoroutineScope,
    activity: MainActivity,
    premiumBillingReturn: MutableState<String?>,
    premiumRefreshTick: MutableIntState,
    openPremiumTick: MutableIntState
) {
    while (mainScope.isActive) {
        // Suspends until a status arrives, so each pass handles exactly one result.
        val status = activity.billingReturnChannel.receive()
        premiumBillingReturn.value = status
        // The counters rise even when the same status repeats, so every return is seen.
        premiumRefreshTick.intValue += 1
        openPremiumTick.intValue += 1
    }
}
