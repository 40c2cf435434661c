/*
 * Suspending wrapper that asks the view model to reload members of the given group, passing only
 * its id.
 */
package com.example.artzavod_gps_family_tracker

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupInfo
import com.example.artzavod_gps_family_tracker.ui.MainViewModel

internal suspend fun refreshMembersCoroutine(
    viewModel: MainViewModel,
    context: Context,
    group: GroupInfo
) {
    viewModel.refreshMembers(context, group.id)
}
