/*
 * Each resume of the owner starts checkForUpdates, and each pause cancels it.
 */
package com.example.artzavod_gps_family_tracker

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.example.artzavod_gps_family_tracker.update.AppRelease

private suspend fun observeUpdates(
    owner: LifecycleOwner,
    guestLatestRelease: MutableState<AppRelease?>,
    guestUpdateChecked: MutableState<Boolean>,
    activity: MainActivity
) {
    // Выполняем проверку только когда экран активен.
    owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Passing the block's scope ties the loop's isActive test to that cancellation, and every
        // resume begins with a fresh fetch.
        checkForUpdates(
            scope = this,
            guestLatestRelease = guestLatestRelease,
            guestUpdateChecked = guestUpdateChecked,
            activity = activity
        )
    }
}
