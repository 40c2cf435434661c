package com.example.artzavod_gps_family_tracker.billing

import com.example.artzavod_gps_family_tracker.locale.AppCurrency

/** Статус биллинга: квота, цены и подписки аккаунта. */
data class BillingStatus(
    val planCode: String,
    val type: String?,
    val status: String,
    val subscriptionId: Long?,
    val startsAt: String?,
    val endsAt: String?,
    val trialDaysLeft: Int?,
    val isFree: Boolean,
    val canPurchase: Boolean,
    val viewerRole: String,
    val pricingUrl: String?,
    val quoteRub: Int,
    val quotaQuoteRub: Int,
    val overLimit: Boolean,
    val currency: AppCurrency.Display?,
    val currencies: List<BillingCurrencyOption>,
    val unitPrices: UnitPrices,
    val historyDayOptions: List<Int> = listOf(0, 1, 3, 7, 14, 30, 90),
    val paidMonthsOptions: List<Int> = listOf(1, 3, 6, 12),
    val historyFreeDays: Int = 0,
    val freeLimits: PlanLimits = PlanLimits(1, 2, 1, 0),
    val usage: UsageCounts,
    val limits: PlanLimits,
    val activeSubscriptions: List<BillingSubscription>,
    val scheduledSubscriptions: List<BillingSubscription>,
    val archiveSubscriptions: List<BillingSubscription>,
)
