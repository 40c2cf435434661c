/*
 * Creates a payment order from the calculator's current choice. Each state holder is read once
 * through intValue, the plain numbers go to the repository checkout call, and its Result is
 * returned as is.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableIntState

import com.example.artzavod_gps_family_tracker.billing.BillingCheckout
import com.example.artzavod_gps_family_tracker.billing.BillingRepository

// Создаем платежный заказ по выбранным калькулятором параметрам
internal fun startCheckout(
    authToken: String,
    calcGroups: MutableIntState,
    calcMembers: MutableIntState,
    calcPlaces: MutableIntState,
    calcHistory: MutableIntState,
    calcMonths: MutableIntState
): Result<BillingCheckout> {
    // The values are taken at call time, so later calculator changes do not alter this request. No
    // range or zero checks happen here, so whatever the calculator holds is sent.
    return BillingRepository.checkout(
        authToken = authToken,
        // Запрашиваемые групп
        groups = calcGroups.intValue,
        // Запрашиваемый количество участников
        members = calcMembers.intValue,
        // Запрашиваемый количество мест
        places = calcPlaces.intValue,
        // Запрашиваемый количество дней истории
        history = calcHistory.intValue,
        // Запрашиваемый количество месяцев
        months = calcMonths.intValue
    )
}
