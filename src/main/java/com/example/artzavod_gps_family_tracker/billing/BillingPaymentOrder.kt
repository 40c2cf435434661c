/*
 * Immutable record of one payment order: plan quotas, months, rouble amount and status text. Its
 * timestamp, invoice, payment method, account and fee fields are nullable, so readers must handle
 * each being null.
 */
package com.example.artzavod_gps_family_tracker.billing

data class BillingPaymentOrder(
    val id: Long,
    val status: String,
    val isTest: Boolean,
    val groups: Int,
    val membersPerGroup: Int,
    val placesPerGroup: Int,
    val historyDays: Int,
    val months: Int,
    val amountRub: Int,
    val createdAt: String?,
    val paidAt: String?,
    val invoiceId: String?,
    val paymentMethod: String?,
    val incAccount: String?,
    val fee: String?
)
