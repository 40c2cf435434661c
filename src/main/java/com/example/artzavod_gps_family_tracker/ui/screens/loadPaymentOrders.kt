/*
 * Fetches the user's payment order history for the given token and hands the repository's Result
 * back unchanged, so callers handle failure.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.billing.BillingPaymentOrder
import com.example.artzavod_gps_family_tracker.billing.BillingRepository

// Загружаем историю заказов на оплату
internal fun loadPaymentOrders(authToken: String): Result<List<BillingPaymentOrder>> {
    return BillingRepository.orders(authToken)
}
