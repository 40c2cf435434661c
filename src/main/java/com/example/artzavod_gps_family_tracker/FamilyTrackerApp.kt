/*
 * Applies the saved language and currency to the process, sets up the shared HTTP client and
 * records the installed version code at startup, with language applied at two points in the Android lifecycle.
 */
package com.example.artzavod_gps_family_tracker

import android.app.Application
import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.locale.AppLanguage
import com.example.artzavod_gps_family_tracker.network.HttpClient
import com.example.artzavod_gps_family_tracker.update.AppRelease

/**
 * Application class that installs the user's chosen locale as early as
 * possible — before any Activity is created.
 */
class FamilyTrackerApp : Application() {

    /**
     * Android calls this before onCreate, so the wrapped locale is already in place when onCreate
     * runs.
     */
    override fun attachBaseContext(base: Context) {
        // Wrap the base context so that resources inside it already reflect
        // the saved language when the Application / Activity reads its strings.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        // Enforce the persisted locale at process start.
        AppLanguage.syncFrameworkLocales(this, AppLanguage.savedTag(this))
        // Apply the persisted currency choice.
        AppCurrency.apply(this)
        // It receives the Application itself, a context that lives as long as the process.
        HttpClient.init(this)
        AppRelease.installedVersionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
    }
}
