/*
 * Logs out by clearing all view model data, closing the menu and resetting its came-from-menu
 * flag.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.ui.MainViewModel

internal suspend fun logoutAndReset(
    viewModel: MainViewModel,
    context: Context,
    onLogoutClick: () -> Unit,
    showMenu: MutableState<Boolean>,
    cameFromMenu: MutableState<Boolean>
) {
    viewModel.clearAllData(context)
    showMenu.value = false
    cameFromMenu.value = false
    // The logout callback runs last, after data is cleared and both flags are reset.
    onLogoutClick()
}
