/*
 * BILLING STAND-IN: no payment is ever taken or settled, so every user stays on the free plan and
 * its limits are enforced (402 with code limit_groups / limit_members / limit_places / limit_history,
 * plus can_purchase and viewer_role). Checkout records an order and hands out a payment URL whose
 * page says that nothing is charged; the order stays "pending".
 *
 *   GET  /api/billing/status     -> the free plan, its limits, the user's usage, currencies
 *   GET  /api/billing/orders     -> {"orders"} of the user, newest first
 *   PUT  /api/billing/currency   {code} -> {"currency"}; stored as the user's preferred_currency
 *   POST /api/billing/checkout   {groups,members,places,history,months} -> {payment_url,order_id,amount_rub,is_test}
 *   GET  /api/billing/pay/{id}   the (stand-in) payment page, no auth
 */
package stub.backend

import java.time.Instant
import org.json.JSONObject

internal class Plan(val groups: Int, val membersPerGroup: Int, val placesPerGroup: Int, val historyDays: Int)

internal val FREE_PLAN = Plan(groups = 2, membersPerGroup = 2, placesPerGroup = 2, historyDays = 0)

/** Nothing is ever paid here, so every user's plan is the free one. */
internal fun planOf(@Suppress("UNUSED_PARAMETER") userId: Long): Plan = FREE_PLAN

internal fun limitError(code: String, message: String, viewerIsOwner: Boolean) = ApiError(
    402, message, code,
    mapOf("can_purchase" to viewerIsOwner, "viewer_role" to if (viewerIsOwner) "owner" else "member")
)

private class Currency(val code: String, val name: String, val symbol: String, val flag: String, val decimals: Int, val rubPerUnit: Double)

/** Fixed stand-in exchange rates (roubles per unit). */
private val CURRENCIES = listOf(
    Currency("USD", "US Dollar", "$", "🇺🇸", 2, 90.0),
    Currency("EUR", "Euro", "€", "🇪🇺", 2, 98.0),
    Currency("RUB", "Russian Ruble", "₽", "🇷🇺", 0, 1.0),
    Currency("CNY", "Chinese Yuan", "¥", "🇨🇳", 2, 12.5),
    Currency("GBP", "British Pound", "£", "🇬🇧", 2, 115.0),
    Currency("JPY", "Japanese Yen", "¥", "🇯🇵", 0, 0.6),
    Currency("KRW", "South Korean Won", "₩", "🇰🇷", 0, 0.065),
    Currency("INR", "Indian Rupee", "₹", "🇮🇳", 2, 1.08),
    Currency("BRL", "Brazilian Real", "R$", "🇧🇷", 2, 16.0),
    Currency("IDR", "Indonesian Rupiah", "Rp", "🇮🇩", 0, 0.0056),
    Currency("AED", "UAE Dirham", "د.إ", "🇦🇪", 2, 24.5)
)

private val UNIT_PRICES = mapOf("group" to 50, "member" to 15, "place" to 20, "history" to 2)
private val MONTHS_OPTIONS = listOf(1, 3, 6, 12)

private fun currencyJson(currency: Currency) = JSONObject()
    .put("code", currency.code).put("name", currency.name).put("symbol", currency.symbol)
    .put("flag", currency.flag).put("decimals", currency.decimals).put("rub_per_unit", currency.rubPerUnit)

private fun currencyOf(call: Call, user: User): Currency {
    val code = user.preferredCurrency ?: call.header("X-App-Currency")?.uppercase()
    return CURRENCIES.firstOrNull { it.code == code } ?: CURRENCIES.first()
}

private fun limitsJson(plan: Plan) = JSONObject()
    .put("groups", plan.groups).put("members_per_group", plan.membersPerGroup)
    .put("places_per_group", plan.placesPerGroup).put("history_days", plan.historyDays)

/** What a plan of these limits costs per month, in roubles, above the free plan. */
private fun quote(groups: Int, members: Int, places: Int, history: Int): Int =
    maxOf(0, groups - FREE_PLAN.groups) * UNIT_PRICES.getValue("group") +
        maxOf(0, members - FREE_PLAN.membersPerGroup) * UNIT_PRICES.getValue("member") +
        maxOf(0, places - FREE_PLAN.placesPerGroup) * UNIT_PRICES.getValue("place") +
        maxOf(0, history - FREE_PLAN.historyDays) * members * UNIT_PRICES.getValue("history")

private fun orderJson(order: Order) = JSONObject()
    .put("id", order.id).put("status", "pending").put("is_test", true)
    .put("groups", order.groups).put("members_per_group", order.membersPerGroup)
    .put("places_per_group", order.placesPerGroup).put("history_days", order.historyDays)
    .put("months", order.months).put("amount_rub", order.amountRub)
    .put("created_at", Instant.ofEpochMilli(order.createdAt).toString())

internal fun Router.billingRoutes() {
    on("GET", "/api/billing/status") { call ->
        val user = call.user()
        val plan = planOf(user.id)
        val owned = Db.groups.values.filter { it.ownerId == user.id }
        val viewerIsOwner = owned.isNotEmpty() || Db.groupsOf(user.id).isEmpty()
        val members = owned.maxOfOrNull { it.memberIds.size } ?: 0
        val places = owned.maxOfOrNull { group -> Db.places.values.count { group.id in it.groupIds } } ?: 0
        val currency = currencyOf(call, user)
        ok(
            JSONObject()
                .put("plan_code", "free")
                .put("status", "free")
                .put("is_free", true)
                .put("can_purchase", viewerIsOwner)
                .put("viewer_role", if (viewerIsOwner) "owner" else "member")
                .put("quote_rub", 0)
                .put("quota_quote_rub", 0)
                .put("over_limit", owned.size > plan.groups || members > plan.membersPerGroup || places > plan.placesPerGroup)
                .put("currency", currencyJson(currency))
                .put("currencies", jsonArray(CURRENCIES.map { currencyJson(it) }))
                .put("history_day_options", jsonArray(listOf(0, 1, 3, 7, 14, 30, 90)))
                .put("paid_months_options", jsonArray(MONTHS_OPTIONS))
                .put("history_free_days", FREE_PLAN.historyDays)
                .put("free_limits", limitsJson(FREE_PLAN))
                .put("unit_prices", JSONObject(UNIT_PRICES))
                .put("usage", JSONObject().put("groups", owned.size).put("members", members).put("places", places))
                .put("limits", limitsJson(plan))
                .put("subscriptions", JSONObject().put("active", jsonArray(emptyList())).put("scheduled", jsonArray(emptyList())).put("archive", jsonArray(emptyList())))
        )
    }

    on("GET", "/api/billing/orders") { call ->
        val user = call.user()
        ok(JSONObject().put("orders", jsonArray(Db.orders.values.filter { it.userId == user.id }.reversed().map { orderJson(it) })))
    }

    on("PUT", "/api/billing/currency") { call ->
        val user = call.user()
        val code = call.json().str("code")?.trim()?.uppercase()
        val currency = CURRENCIES.firstOrNull { it.code == code } ?: throw ApiError(422, "Check the entered data.")
        user.preferredCurrency = currency.code
        ok(JSONObject().put("currency", currencyJson(currency)))
    }

    on("POST", "/api/billing/checkout") { call ->
        val user = call.user()
        val body = call.json()
        val groups = body.int("groups") ?: -1
        val members = body.int("members") ?: -1
        val places = body.int("places") ?: -1
        val history = body.int("history") ?: -1
        val months = body.int("months") ?: 0
        if (groups < 1 || members < 1 || places < 0 || history < 0 || months !in MONTHS_OPTIONS) {
            throw ApiError(422, "Check the entered data.")
        }
        val amount = quote(groups, members, places, history) * months
        if (amount <= 0) throw ApiError(422, "The free plan already covers this. Choose more to buy.")
        val order = Order(Db.nextId("order"), user.id, groups, members, places, history, months, amount, now())
        Db.orders[order.id] = order
        ok(
            JSONObject()
                .put("payment_url", "https://api.tracker.example/api/billing/pay/${order.id}")
                .put("order_id", order.id)
                .put("amount_rub", amount)
                .put("is_test", true)
        )
    }

    on("GET", "/api/billing/pay/{n}") { call ->
        val order = Db.orders[call.id(0)] ?: throw ApiError(404, "Not found")
        val page = "<html><body><h1>Billing stand-in</h1><p>Order ${order.id}: ${order.amountRub} RUB. " +
            "This test backend takes no payments; the order stays unpaid.</p></body></html>"
        Reply(200, page.toByteArray(), "text/html; charset=utf-8")
    }
}
