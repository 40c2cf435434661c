/*
 * Turns tracking-health problems into a single high-priority system notification and keeps the
 * same problems from being announced again too soon. checkAndNotifyIfNeeded gathers issues from
 * PermissionEnvironment and LocationFixMonitor and compares their signature with the one stored in
 * private shared preferences. Only on a change, or after the interval, does it call
 * showNotification, which gets labels from issueLabel and a tap target from systemSettingsIntent.
 * The stored signature and last alert time are the only state kept between calls.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.artzavod_gps_family_tracker.MainActivity
import com.example.artzavod_gps_family_tracker.R

/** System alerts when tracking permissions or location fixes break — rate-limited. */
object PermissionIssueNotifier {
    private const val CHANNEL_ID = "permission_issues"
    private const val NOTIFICATION_ID = 1002
    private const val PREFS_NAME = "permission_issue_notifier"
    private const val KEY_LAST_SIGNATURE = "last_signature"
    private const val KEY_LAST_ALERT_AT = "last_alert_at"
    /**
     * Thirty minutes: the same issue set is not announced again sooner than this.
     */
    private const val REPEAT_INTERVAL_MS = 30 * 60_000L

    fun checkAndNotifyIfNeeded(context: Context) {
        val app = context.applicationContext
        if (!TrackingPreferences.isTrackingEnabled(app)) return

        val issues = PermissionEnvironment.collectIssues(app).toMutableList()
        // The stale-fix issue is appended after the permission issues, so it becomes the primary
        // issue only when it is the only one.
        if (LocationFixMonitor.isFixStale(app)) {
            issues.add(PermissionIssueType.LOCATION_FIX_UNAVAILABLE)
        }

        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (issues.isEmpty()) {
            // With no issues, the stored signature is cleared and the notification is withdrawn,
            // so the next problem to appear is announced at once, whatever the last alert time.
            prefs.edit().putString(KEY_LAST_SIGNATURE, "").apply()
            NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
            return
        }

        // Names are sorted so the signature ignores discovery order, e.g. [LOCATION_DENIED,
        // BATTERY_OPTIMIZATION_ON] becomes "BATTERY_OPTIMIZATION_ON,LOCATION_DENIED".
        val signature = issues.map { it.name }.sorted().joinToString(",")
        val lastSignature = prefs.getString(KEY_LAST_SIGNATURE, "").orEmpty()
        val lastAlertAt = prefs.getLong(KEY_LAST_ALERT_AT, 0L)
        val now = System.currentTimeMillis()
        // Only a repeat of the same set is suppressed. If it was alerted at 0 min, the same set is
        // skipped at 20 min and shown again at 31 min, while any change in the set is shown
        // immediately.
        if (signature == lastSignature && now - lastAlertAt < REPEAT_INTERVAL_MS) {
            return
        }

        // State is saved before posting, so the interval counts from this attempt.
        prefs.edit()
            .putString(KEY_LAST_SIGNATURE, signature)
            .putLong(KEY_LAST_ALERT_AT, now)
            .apply()

        showNotification(app, issues)
    }

    private fun showNotification(context: Context, issues: List<PermissionIssueType>) {
        ensureChannel(context)
        val summaryLines = issues.map { issueLabel(context, it) }
        val body = summaryLines.joinToString("\n")
        // The first issue decides where a tap leads; the collapsed line shows only its label, and
        // the expanded text lists every issue.
        val primaryIssue = issues.first()

        val settingsIntent = systemSettingsIntent(context, primaryIssue)
            ?: Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("extra_open_permission_settings", true)
            }

        // Using NOTIFICATION_ID as the request code with FLAG_UPDATE_CURRENT makes each alert
        // replace the previous pending intent's contents.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            settingsIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(context.getColor(R.color.notification_accent))
            .setContentTitle(context.getString(R.string.permission_alert_title))
            .setContentText(summaryLines.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * The when is exhaustive over PermissionIssueType, so a new issue type will not compile until
     * it gets a label here.
     */
    private fun issueLabel(context: Context, type: PermissionIssueType): String = when (type) {
        PermissionIssueType.LOCATION_DENIED ->
            context.getString(R.string.permission_location_off)
        PermissionIssueType.APPROXIMATE_LOCATION_ONLY ->
            context.getString(R.string.permission_approximate)
        PermissionIssueType.BACKGROUND_RESTRICTED ->
            context.getString(R.string.permission_battery_restricted)
        PermissionIssueType.POWER_SAVE_LIMITS_LOCATION ->
            context.getString(R.string.permission_power_save)
        PermissionIssueType.BACKGROUND_LOCATION_DENIED ->
            context.getString(R.string.permission_background_while_in_use)
        PermissionIssueType.LOCATION_SERVICES_OFF ->
            context.getString(R.string.permission_gps_off)
        PermissionIssueType.BATTERY_OPTIMIZATION_ON ->
            context.getString(R.string.permission_battery_optimization_on)
        PermissionIssueType.POST_NOTIFICATIONS_DENIED ->
            context.getString(R.string.permission_notifications_off)
        PermissionIssueType.ACTIVITY_RECOGNITION_DENIED ->
            context.getString(R.string.permission_activity_off)
        // Example: five minutes since the last fix with TIMEOUT gives the minutes form with the
        // no-signal cause. Zero or unknown minutes use the shorter form, and null or ERROR leave
        // the cause empty.
        PermissionIssueType.LOCATION_FIX_UNAVAILABLE -> {
            val minutes = LocationFixMonitor.minutesSinceLastFix(context)
            val cause = when (LocationFixMonitor.lastFailReason(context)) {
                LocationFailReason.NO_PERMISSION,
                LocationFailReason.SECURITY_EXCEPTION,
                ->
                    context.getString(R.string.permission_cause_no_access)

                LocationFailReason.PROVIDERS_DISABLED ->
                    context.getString(R.string.permission_cause_off)

                LocationFailReason.POWER_SAVE ->
                    context.getString(R.string.permission_cause_power)

                LocationFailReason.TIMEOUT ->
                    context.getString(R.string.permission_cause_no_signal)

                null, LocationFailReason.ERROR -> ""
            }
            if (minutes != null && minutes > 0) {
                context.getString(R.string.permission_fix_unavailable_minutes, minutes, cause)
            } else {
                context.getString(R.string.permission_fix_unavailable, cause)
            }
        }
    }

    /**
     * Only approximate location, background restriction and power saving map to a system screen.
     * The intent is returned only if some activity resolves it; otherwise null sends the caller to
     * the in-app fallback.
     */
    private fun systemSettingsIntent(context: Context, issue: PermissionIssueType): Intent? {
        val intent = when (issue) {
            PermissionIssueType.APPROXIMATE_LOCATION_ONLY,
            PermissionIssueType.BACKGROUND_RESTRICTED,
            ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
            PermissionIssueType.POWER_SAVE_LIMITS_LOCATION ->
                Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
            else -> return null
        }
        return if (intent.resolveActivity(context.packageManager) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            null
        }
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so its name, description and importance are
        // applied only when it is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.permission_alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.permission_alert_channel_description)
        }
        manager.createNotificationChannel(channel)
    }
}
