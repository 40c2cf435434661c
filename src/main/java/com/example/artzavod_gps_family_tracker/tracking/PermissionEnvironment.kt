/*
 * Reads the device state that decides whether background tracking can work: location grants,
 * location services, battery optimisation and restrictions, power saving, notifications and
 * activity recognition. collectIssues lists what is wrong, in the order of PermissionIssueType.
 */
package com.example.artzavod_gps_family_tracker.tracking

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object PermissionEnvironment {

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFineOrCoarseLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun collectIssues(context: Context): List<PermissionIssueType> {
        val issues = mutableListOf<PermissionIssueType>()
        val fine = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!fine && !coarse) {
            issues.add(PermissionIssueType.LOCATION_DENIED)
        } else {
            if (!fine) issues.add(PermissionIssueType.APPROXIMATE_LOCATION_ONLY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            ) {
                issues.add(PermissionIssueType.BACKGROUND_LOCATION_DENIED)
            }
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
            issues.add(PermissionIssueType.LOCATION_SERVICES_OFF)
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            issues.add(PermissionIssueType.BATTERY_OPTIMIZATION_ON)
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager?.isBackgroundRestricted == true) {
            issues.add(PermissionIssueType.BACKGROUND_RESTRICTED)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && powerManager != null &&
            powerManager.isPowerSaveMode &&
            powerManager.locationPowerSaveMode != PowerManager.LOCATION_MODE_NO_CHANGE
        ) {
            issues.add(PermissionIssueType.POWER_SAVE_LIMITS_LOCATION)
        }

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            issues.add(PermissionIssueType.POST_NOTIFICATIONS_DENIED)
        }

        if (!MotionActivity.hasPermission(context)) {
            issues.add(PermissionIssueType.ACTIVITY_RECOGNITION_DENIED)
        }
        return issues
    }
}
