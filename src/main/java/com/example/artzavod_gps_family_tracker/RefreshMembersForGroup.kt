/*
 * Delegates a member reload for one group to the view model, with the context.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.ui.MainViewModel

private suspend fun refreshMembersForGroup(
    model: MainViewModel,
    context: android.content.Context,
    bootstrapGroupId: Long,
) {
    model.refreshMembers(context, bootstrapGroupId)
}
