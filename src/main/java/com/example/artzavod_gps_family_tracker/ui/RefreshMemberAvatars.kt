/*
 * Compares each member with its previous entry by id and evicts avatars cached under URLs that
 * changed.
 */
package com.example.artzavod_gps_family_tracker.ui

import android.content.Context
import com.example.artzavod_gps_family_tracker.groups.GroupMember
import com.example.artzavod_gps_family_tracker.ui.components.clearAvatarCache

suspend fun MainViewModel.refreshMemberAvatars(
    members: List<GroupMember>,
    oldMembersMap: Map<Long, GroupMember>,
    context: Context,
) {
    // Drop cached avatars of members whose avatar URL changed
    members.forEach { m ->
        val old = oldMembersMap[m.id]
        // Members absent from oldMembersMap are skipped; when a URL changed, both the old and the
        // new URL are evicted, and a null URL is passed over.
        if (old != null && old.avatarUrl != m.avatarUrl) {
            old.avatarUrl?.let { clearAvatarCache(context, it, authToken, m.id) }
            m.avatarUrl?.let { clearAvatarCache(context, it, authToken, m.id) }
        }
    }
}
