/*
 * Keeps three values in private preferences: the last fix time, the service start time and the
 * last failure reason. From them it decides whether tracking is on but silently getting no
 * locations. The service calls onServiceStarted, then onFixReceived or onFixFailed as results
 * arrive. isFixStale and the accessors read the stored values. A successful fix removes the stored
 * failure reason, so lastFailReason reports only failures since the latest fix.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.content.Context
import android.content.SharedPreferences

/**
 * Отслеживает успешные фиксы координат для обнаружения «молчащего» трекера:
 * сервис запущен, а GPS/провайдер по факту не отдаёт локации.
 */
object LocationFixMonitor {

    private const val PREFS_NAME = "location_fix_monitor"
    private const val KEY_LAST_FIX_AT = "last_fix_at"
    private const val KEY_SERVICE_STARTED_AT = "service_started_at"
    private const val KEY_LAST_FAIL_REASON = "last_fail_reason"

    /** После старта сервиса даём 5 минут на первый фикс. */
    private const val STARTUP_GRACE_MS = 5 * 60 * 1000L

    /** Окно без новых координат, после которого считаем трекер неполноценным. */
    const val DEFAULT_STALE_MS = 10 * 60 * 1000L

    /**
     * Held only in memory, so it returns to 10 minutes when the process restarts. It is volatile
     * so that a write on one thread is seen by readers on others.
     */
    @Volatile
    var staleAfterMs: Long = DEFAULT_STALE_MS

    fun onServiceStarted(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SERVICE_STARTED_AT, System.currentTimeMillis())
            .apply()
    }

    fun onFixReceived(context: Context, fixAtMillis: Long) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val previous = prefs.getLong(KEY_LAST_FIX_AT, 0L)
        // Older or equal fixes are ignored, unless the stored time lies in the future. Example: if
        // previous is an hour ahead of now, an earlier fix still replaces it.
        if (fixAtMillis <= previous && previous <= System.currentTimeMillis()) {
            return
        }
        prefs.edit()
            .putLong(KEY_LAST_FIX_AT, fixAtMillis)
            .remove(KEY_LAST_FAIL_REASON)
            .apply()
    }

    fun onFixFailed(context: Context, reason: LocationFailReason) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_FAIL_REASON, reason.code)
            .apply()
    }

    fun lastFailReason(context: Context): LocationFailReason? {
        val code = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_FAIL_REASON, null)
        return LocationFailReason.fromCode(code)
    }

    fun lastFixAt(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_FIX_AT, 0L)

    fun minutesSinceLastFix(context: Context): Int? {
        val lastFix = lastFixAt(context)
        if (lastFix <= 0L) return null
        val ageMs = System.currentTimeMillis() - lastFix
        // A last fix in the future gives negative age, which is clamped to 0. Example: 150000 ms
        // gives 2.
        return (ageMs / 60_000L).toInt().coerceAtLeast(0)
    }

    /**
     * true — трекинг включён, но свежих координат давно нет.
     */
    fun isFixStale(context: Context): Boolean {
        if (!TrackingPreferences.isTrackingEnabled(context)) return false

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastFix = prefs.getLong(KEY_LAST_FIX_AT, 0L)
        val serviceStartedAt = prefs.getLong(KEY_SERVICE_STARTED_AT, 0L)

        // In the first 5 minutes after start, having no fix is not stale. A fix stored before this
        // start still goes on to the age check below.
        if (serviceStartedAt > 0L && now - serviceStartedAt < STARTUP_GRACE_MS) {
            if (lastFix <= 0L) return false
        }

        if (lastFix <= 0L) {
            // With no fix ever, the result is stale only if a start time is recorded and the grace
            // period has passed. With neither value stored, it is false.
            return serviceStartedAt > 0L && now - serviceStartedAt >= STARTUP_GRACE_MS
        }

        // Example: with the default of 10 minutes, a fix 12 minutes old is stale.
        return now - lastFix >= staleAfterMs
    }
}
