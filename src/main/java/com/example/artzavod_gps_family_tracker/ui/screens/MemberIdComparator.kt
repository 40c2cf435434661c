/*
 * Sorting group member lists with sortedWith or sortWith yields members ordered by their id.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import com.example.artzavod_gps_family_tracker.groups.GroupMember

/** Orders group members by ascending id. */
class MemberIdComparator<T> : Comparator<GroupMember> {

    override fun compare(a: GroupMember, b: GroupMember): Int {
        // Relies on compareValues, which treats a null as smaller than any non-null value.
        return compareValues(a.id, b.id)
    }
}
