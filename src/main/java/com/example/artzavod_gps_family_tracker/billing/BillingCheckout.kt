/*
 * Immutable value pairing a payment order id with its payment link, rouble amount and test flag.
 */
package com.example.artzavod_gps_family_tracker.billing

data class BillingCheckout(
    val orderId: Long,
    val paymentUrl: String,
    val amountRub: Int,
    val isTest: Boolean
)
