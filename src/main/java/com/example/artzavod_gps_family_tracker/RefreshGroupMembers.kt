/*
 * Asks the main view model to reload the member list of the given group.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.ui.MainViewModel

internal suspend fun refreshGroupMembers(model: MainViewModel, context: Context, groupId: Long) {
    model.refreshMembers(context, groupId)
}
