package com.example.artzavod_gps_family_tracker.billing

/**
 * Слепок текущей подписки.
 *
 * [startsAt]/[endsAt] могут быть null. [limits] — действующие лимиты; [quoteRub] — текущая цена в ₽.
 */
data class BillingSubscription(
    val id: Long,
    val type: String,
    val status: String,
    val planCode: String,
    val startsAt: String?,
    val endsAt: String?,
    val autoRenew: Boolean,
    val limits: PlanLimits,
    val quoteRub: Int,
)
