/*
 * Calls the billing endpoints through HttpClient.requestJson and turns their JSON replies into
 * billing models: plan status, payment orders, the result of a currency change and a checkout
 * link. Each public call passes the transport Result through mapCatching, so a malformed body or a
 * thrown error during parsing becomes a failed Result rather than an exception. When a Context is
 * given, status and setCurrency also persist currency data through AppCurrency, and only after
 * parsing has succeeded. The private parsers fill every missing or null field with fixed defaults,
 * so callers always get complete objects.
 */
package com.example.artzavod_gps_family_tracker.billing

import android.content.Context
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONArray
import org.json.JSONObject

object BillingRepository {
    private const val ordersUrl = "https://api.tracker.example/api/billing/orders"
    private const val statusUrl = "https://api.tracker.example/api/billing/status"
    private const val currencyUrl = "https://api.tracker.example/api/billing/currency"
    private const val checkoutUrl = "https://api.tracker.example/api/billing/checkout"

    /**
     * Sends a GET with the token and parses the body with parseStatus; the currency cache is
     * written only when a Context is passed, and an exception while caching also turns the whole
     * Result into a failure.
     */
    fun status(authToken: String, context: Context? = null): Result<BillingStatus> =
        HttpClient.requestJson(statusUrl, "GET", token = authToken, errorPrefix = "Billing status failed")
            .mapCatching { body ->
                parseStatus(body).also { status -> context?.cacheCurrency(status) }
            }

    fun orders(authToken: String): Result<List<BillingPaymentOrder>> =
        HttpClient.requestJson(ordersUrl, "GET", token = authToken, errorPrefix = "Billing orders failed")
            .mapCatching { body -> parseOrders(body) }

    /**
     * Sends the chosen code with PUT and builds the display currency from the reply's currency
     * object, falling back field by field to the requested code, 2 decimals and a rate of 1.0.
     */
    fun setCurrency(authToken: String, code: String, context: Context? = null): Result<AppCurrency.Display> =
        HttpClient.requestJson(
            url = currencyUrl,
            method = "PUT",
            token = authToken,
            body = JSONObject().put("code", code),
            errorPrefix = "Currency update failed"
        ).mapCatching { body ->
            val json = JSONObject(body)
            // With no currency object, every field takes its fallback; symbol falls back to the
            // requested code, not the returned one, so a request for eur answered with code EUR
            // and no symbol gives symbol eur.
            val cur = json.optJSONObject("currency")
            AppCurrency.Display(
                code = cur?.optString("code")?.ifBlank { code } ?: code,
                symbol = cur?.optString("symbol")?.ifBlank { code } ?: code,
                decimals = cur?.optInt("decimals", 2) ?: 2,
                rubPerUnit = cur?.optDouble("rub_per_unit", 1.0) ?: 1.0
            ).also { display ->
                context?.let { AppCurrency.save(it, display.code) }
            }
        }

    /**
     * Posts the chosen counts and month count; the reply must carry a non-blank payment_url,
     * otherwise the call fails.
     */
    fun checkout(
        authToken: String,
        groups: Int,
        members: Int,
        places: Int,
        history: Int,
        months: Int
    ): Result<BillingCheckout> =
        HttpClient.requestJson(
            url = checkoutUrl,
            method = "POST",
            token = authToken,
            body = JSONObject()
                .put("groups", groups)
                .put("members", members)
                .put("places", places)
                .put("history", history)
                .put("months", months),
            errorPrefix = "Checkout failed"
        ).mapCatching { body ->
            val json = JSONObject(body)
            val paymentUrl = json.optString("payment_url").trim()
            // error throws IllegalStateException, which mapCatching turns into a failed Result; a
            // missing order_id becomes 0 because optLong defaults to 0.
            if (paymentUrl.isEmpty()) error("Missing payment_url")
            BillingCheckout(
                orderId = json.optLong("order_id"),
                paymentUrl = paymentUrl,
                amountRub = json.optInt("amount_rub", 0),
                isTest = json.optBoolean("is_test", false)
            )
        }

    /**
     * Copies each BillingCurrencyOption field by field into AppCurrency.Option and hands them,
     * with the possibly null current currency, to AppCurrency.cacheFromBilling.
     */
    private fun Context.cacheCurrency(status: BillingStatus) {
        AppCurrency.cacheFromBilling(
            this,
            status.currency,
            status.currencies.map { option ->
                AppCurrency.Option(
                    code = option.code,
                    name = option.name,
                    symbol = option.symbol,
                    flag = option.flag,
                    decimals = option.decimals,
                    rubPerUnit = option.rubPerUnit
                )
            }
        )
    }

    /**
     * Builds BillingStatus from the status reply; each nested section may be absent, in which case
     * its fields take the literal defaults below.
     */
    private fun parseStatus(body: String): BillingStatus {
        val json = JSONObject(body)
        val prices = json.optJSONObject("unit_prices")
        val usage = json.optJSONObject("usage")
        val limits = json.optJSONObject("limits")
        val subs = json.optJSONObject("subscriptions")
        val bc = json.optJSONObject("currency")
        // currency stays null when the reply has no currency object; inside it, missing fields
        // default to USD, ₽, 0 decimals and a rate of 1.0.
        val currency = bc?.let {
            AppCurrency.Display(
                code = it.optString("code", "USD"),
                symbol = it.optString("symbol", "₽"),
                decimals = it.optInt("decimals", 0),
                rubPerUnit = it.optDouble("rub_per_unit", 1.0)
            )
        }
        val currencyMenu = parseCurrencyMenu(json.optJSONArray("currencies"), currency)
        // Prefers history_day_options and reads history_past_day_options only when the first key
        // is absent or not an array.
        val historyDayOptionsJson = json.optJSONArray("history_day_options")
            ?: json.optJSONArray("history_past_day_options")
        val historyPastDayOptions = parseHistoryPastDayOptions(historyDayOptionsJson)
        val paidMonthsOptions = parsePaidMonthsOptions(json.optJSONArray("paid_months_options"))
        // A negative history_free_days is clamped to 0.
        val historyFreeDays = json.optInt("history_free_days", 0).coerceAtLeast(0)
        val freeLimitsObj = json.optJSONObject("free_limits")
        // Free-tier limits default to 1 group, 2 members and 1 place per group; historyDays
        // defaults to historyFreeDays, so free_limits without history_days and history_free_days
        // of 3 gives 3.
        val freeLimits = PlanLimits(
            groups = freeLimitsObj?.optInt("groups", 1) ?: 1,
            membersPerGroup = freeLimitsObj?.optInt("members_per_group", 2) ?: 2,
            placesPerGroup = freeLimitsObj?.optInt("places_per_group", 1) ?: 1,
            historyDays = freeLimitsObj?.optInt("history_days", historyFreeDays)?.coerceAtLeast(0)
                ?: historyFreeDays
        )

        // The last four arguments are positional and must follow the price fields in this order;
        // missing prices default to 50, 15, 20 and 2.
        val unitPrices = UnitPrices(
            group = prices?.optInt("group", 50) ?: 50,
            member = prices?.optInt("member", 15) ?: 15,
            place = prices?.optInt("place", 20) ?: 20,
            history = prices?.optInt("history", 2) ?: 2,
            freeLimits.groups,
            freeLimits.membersPerGroup,
            freeLimits.placesPerGroup,
            freeLimits.historyDays
        )
        val scheduledSubs = parseSubs(subs?.optJSONArray("scheduled"), unitPrices)
        val activeRaw = parseSubs(subs?.optJSONArray("active"), unitPrices)
        val archiveSubs = parseSubs(subs?.optJSONArray("archive"), unitPrices)
        // Without a separate "scheduled" array, scheduled entries are split out of the active list.
        val scheduledFromActive = activeRaw.filter { it.status == "scheduled" }
        // has is true even when the key holds JSON null, in which case scheduledSubs is empty and
        // nothing is split out; without the key, an active list of two entries, one with status
        // scheduled, yields one scheduled and one active.
        val scheduled = if (subs?.has("scheduled") == true) scheduledSubs else scheduledFromActive
        val active = if (subs?.has("scheduled") == true) {
            activeRaw
        } else {
            activeRaw.filterNot { it.status == "scheduled" }
        }
        // The takeIf checks drop blank values and the literal text null, which optString returns
        // for a JSON null; trialDaysLeft is null when the key is missing or null, and when is_free
        // is absent isFree is true only if plan_code is literally free.
        return BillingStatus(
            planCode = json.optString("plan_code", "free"),
            type = json.optString("type").takeIf { it.isNotBlank() && it != "null" },
            status = json.optString("status", "free"),
            subscriptionId = if (json.has("subscription_id") && !json.isNull("subscription_id")) {
                // Reached only for a present, non-null key; a value that is not numeric still
                // reads as 0.
                json.optLong("subscription_id")
            } else null,
            startsAt = json.optString("starts_at").takeIf { it.isNotBlank() && it != "null" },
            endsAt = json.optString("ends_at").takeIf { it.isNotBlank() && it != "null" },
            trialDaysLeft = json.optInt("trial_days_left").takeIf { !json.isNull("trial_days_left") },
            isFree = json.optBoolean("is_free", json.optString("plan_code") == "free"),
            canPurchase = json.optBoolean("can_purchase", false),
            viewerRole = json.optString("viewer_role", "member"),
            pricingUrl = json.optString("pricing_url").takeIf { it.isNotBlank() && it != "null" },
            quoteRub = json.optInt("quote_rub", 0),
            quotaQuoteRub = json.optInt("quota_quote_rub", 0),
            overLimit = json.optBoolean("over_limit", false),
            currency = currency,
            currencies = currencyMenu,
            unitPrices = unitPrices,
            historyDayOptions = historyPastDayOptions,
            paidMonthsOptions = paidMonthsOptions,
            historyFreeDays = historyFreeDays,
            freeLimits = freeLimits,
            usage = UsageCounts(
                groups = usage?.optInt("groups", 0) ?: 0,
                members = usage?.optInt("members", 0) ?: 0,
                places = usage?.optInt("places", 0) ?: 0
            ),
            limits = PlanLimits(
                groups = limits?.optInt("groups", 1) ?: 1,
                membersPerGroup = limits?.optInt("members_per_group", 2) ?: 2,
                placesPerGroup = limits?.optInt("places_per_group", 1) ?: 1,
                historyDays = (limits?.optInt("history_days", 0) ?: 0).coerceAtLeast(0)
            ),
            activeSubscriptions = active,
            scheduledSubscriptions = scheduled,
            archiveSubscriptions = archiveSubs
        )
    }

    /**
     * A reply without an orders array yields an empty list, and entries that are not objects are
     * skipped, so the list can be shorter than the array.
     */
    private fun parseOrders(body: String): List<BillingPaymentOrder> {
        val json = JSONObject(body)
        val arr = json.optJSONArray("orders") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                add(
                    BillingPaymentOrder(
                        id = obj.optLong("id"),
                        status = obj.optString("status", ""),
                        isTest = obj.optBoolean("is_test", false),
                        groups = obj.optInt("groups", 0),
                        membersPerGroup = obj.optInt("members_per_group", 0),
                        placesPerGroup = obj.optInt("places_per_group", 0),
                        historyDays = obj.optInt("history_days", 0),
                        months = obj.optInt("months", 0),
                        amountRub = obj.optInt("amount_rub", 0),
                        createdAt = obj.optString("created_at").takeIf { it.isNotBlank() && it != "null" },
                        paidAt = obj.optString("paid_at").takeIf { it.isNotBlank() && it != "null" },
                        invoiceId = obj.optString("invoice_id").takeIf { it.isNotBlank() && it != "null" },
                        paymentMethod = obj.optString("payment_method").takeIf { it.isNotBlank() && it != "null" },
                        incAccount = obj.optString("inc_account").takeIf { it.isNotBlank() && it != "null" },
                        fee = obj.optString("fee").takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
        }
    }

    /**
     * Keeps non-negative integers in their given order and drops duplicates; a value that cannot
     * be read as an int becomes -1 and is dropped, so [7, 7, -1, 30] gives [7, 30], and an empty
     * result falls back to the default menu.
     */
    private fun parseHistoryPastDayOptions(arr: JSONArray?): List<Int> {
        if (arr == null || arr.length() == 0) return listOf(0, 1, 3, 7, 14, 30, 90)
        return buildList {
            for (i in 0 until arr.length()) {
                val v = arr.optInt(i, -1)
                if (v >= 0 && !contains(v)) add(v)
            }
        }.ifEmpty { listOf(0, 1, 3, 7, 14, 30, 90) }
    }

    /**
     * Same filtering as the history options except that 0 is excluded as well; the fallback menu
     * is 1, 3, 6 and 12 months.
     */
    private fun parsePaidMonthsOptions(arr: JSONArray?): List<Int> {
        if (arr == null || arr.length() == 0) return listOf(1, 3, 6, 12)
        return buildList {
            for (i in 0 until arr.length()) {
                val v = arr.optInt(i, -1)
                if (v > 0 && !contains(v)) add(v)
            }
        }.ifEmpty { listOf(1, 3, 6, 12) }
    }

    /**
     * Unlike the option lists, a missing array gives an empty menu with no defaults; duplicate
     * codes are kept.
     */
    private fun parseCurrencyMenu(
        arr: JSONArray?,
        fallbackCurrent: AppCurrency.Display?
    ): List<BillingCurrencyOption> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val code = obj.optString("code").uppercase()
                // Codes are upper-cased first, so usd passes while an empty or four-letter code is
                // skipped.
                if (code.length != 3) continue
                // An explicit rate wins; otherwise the current currency's rate is used only when
                // its code matches this entry, and any other entry gets 1.0.
                val rubPerUnit = when {
                    obj.has("rub_per_unit") && !obj.isNull("rub_per_unit") ->
                        obj.optDouble("rub_per_unit")
                    fallbackCurrent != null && fallbackCurrent.code == code -> fallbackCurrent.rubPerUnit
                    else -> 1.0
                }
                // Missing decimals take the current currency's decimals for every entry, not just
                // the matching one, so with a current currency of 0 decimals an entry without
                // decimals also gets 0.
                add(
                    BillingCurrencyOption(
                        code = code,
                        name = obj.optString("name").ifBlank { code },
                        symbol = obj.optString("symbol").ifBlank { code },
                        flag = obj.optString("flag"),
                        decimals = obj.optInt("decimals", fallbackCurrent?.decimals ?: 2),
                        rubPerUnit = rubPerUnit
                    )
                )
            }
        }
    }

    /**
     * A missing array gives no subscriptions and non-object entries are skipped; a missing limits
     * object leaves every limit at 0.
     */
    private fun parseSubs(arr: JSONArray?, prices: UnitPrices): List<BillingSubscription> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val lim = obj.optJSONObject("limits")
                val limits = PlanLimits(
                    groups = lim?.optInt("groups", 0) ?: 0,
                    membersPerGroup = lim?.optInt("members_per_group", 0) ?: 0,
                    placesPerGroup = lim?.optInt("places_per_group", 0) ?: 0,
                    historyDays = lim?.optInt("history_days", 0) ?: 0
                )
                // A present, non-null quote_rub is used as given; otherwise the quote is computed
                // from the entry's limits with the plan's unit prices.
                val quote = if (obj.has("quote_rub") && !obj.isNull("quote_rub")) {
                    obj.optInt("quote_rub")
                } else {
                    prices.quote(limits.groups, limits.membersPerGroup, limits.placesPerGroup, limits.historyDays)
                }
                add(
                    BillingSubscription(
                        id = obj.optLong("id"),
                        type = obj.optString("type"),
                        status = obj.optString("status"),
                        planCode = obj.optString("plan_code"),
                        startsAt = obj.optString("starts_at").takeIf { it.isNotBlank() && it != "null" },
                        endsAt = obj.optString("ends_at").takeIf { it.isNotBlank() && it != "null" },
                        autoRenew = obj.optBoolean("auto_renew", false),
                        limits = limits,
                        quoteRub = quote
                    )
                )
            }
        }
    }
}
