/*
 * Feeds premium requests into Compose counters: the launch intent is checked once, with a billing
 * return taking priority over a plain premium request. Then the channel is drained until
 * cancelled.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.watchPremiumReturn(
    premiumBillingReturn: MutableState<String?>,
    premiumRefreshTick: MutableIntState,
    openPremiumTick: MutableIntState,
) {
    val status = MainActivity.billingReturnStatus(intent)
    if (status != null) {
        // Only a billing return stores its status and bumps the refresh counter; both cases bump
        // the open counter.
        premiumBillingReturn.value = status
        premiumRefreshTick.intValue++
        MainActivity.clearBillingReturn(intent)
        openPremiumTick.intValue++
    } else if (MainActivity.intentWantsPremium(intent)) {
        openPremiumTick.intValue++
        MainActivity.clearPremiumExtras(intent)
    }
    while (currentCoroutineContext().isActive) {
        openPremiumChannel.receive()
        openPremiumTick.intValue++
    }
}
