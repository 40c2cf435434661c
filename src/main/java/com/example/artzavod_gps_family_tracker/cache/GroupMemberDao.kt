/*
 * Room DAO for cached group memberships. It reads one group's members in memberId order and replaces
 * rows whose key already exists. Deletes clear one group or every group.
 */
package com.example.artzavod_gps_family_tracker.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupMemberDao {
    @Query("SELECT * FROM group_members WHERE groupId = :groupId ORDER BY memberId")
    fun getMembers(groupId: Long): List<CachedGroupMember>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(members: List<CachedGroupMember>)

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    fun clearGroup(groupId: Long)

    @Query("DELETE FROM group_members")
    fun clearAll()
}
