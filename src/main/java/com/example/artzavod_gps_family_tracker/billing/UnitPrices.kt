/*
 * Prices a unit plan: each of groups, members and places is charged only for the count above its
 * free quota, and history is charged per billable day for every member.
 */
package com.example.artzavod_gps_family_tracker.billing

/**
 * Ценник юнит-тарифа. Поля [free*] — какая часть количества бесплатная.
 */
data class UnitPrices(
    val group: Int,
    val member: Int,
    val place: Int,
    val history: Int = 2,
    val freeGroups: Int = 1,
    val freeMembers: Int = 2,
    val freePlaces: Int = 1,
    val freeHistoryDays: Int = 0,
) {
    /** Сколько позиций сверх бесплатной квоты — именно за них берётся плата. */
    fun billable(count: Int, freeCount: Int): Int = (count - freeCount).coerceAtLeast(0)

    /** Сколько суток истории сверх бесплатных — именно за них берётся плата. */
    fun billableHistoryDays(historyDays: Int): Int = (historyDays.coerceAtLeast(0) - freeHistoryDays).coerceAtLeast(0)

    /**
     * Справочная стоимость. История = [historyDays] сутки × [members] чел.
     */
    fun quote(groups: Int, members: Int, places: Int, historyDays: Int = 0): Int {
        // Negative or below-quota counts bill as zero, so an axis never lowers the total.
        val groupAmt = billable(groups, freeGroups) * group
        val memberAmt = billable(members, freeMembers) * member
        val placeAmt = billable(places, freePlaces) * place
        // Uses all members, not just billable ones: with history 2, 3 days × 3 members costs 18.
        val historyAmt = billableHistoryDays(historyDays) * members.coerceAtLeast(0) * history
        // Example with default quotas: group 100, member 50, place 30 and quote(2, 3, 1, 3) gives
        // 100 + 50 + 0 + 18 = 168.
        return groupAmt + memberAmt + placeAmt + historyAmt
    }
}
