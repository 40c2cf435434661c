/*
 * Stores the signed-in session and per-user choices in one private SharedPreferences file. The
 * token and user id come from setSession or the single setters. The selected group and the set of
 * unfollowed members are keyed by that user id when one is stored, and otherwise use a shared key
 * that is also mirrored on every per-user write. Until a user id is saved, every read and write
 * lands on the shared keys.
 */
package com.example.artzavod_gps_family_tracker.auth

import android.content.Context
import android.content.SharedPreferences

object AuthPreferences {
    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_USER_ID = "auth_user_id"
    private const val KEY_SELECTED_GROUP_ID = "selected_group_id"
    /**
     * Per-user keys are this prefix plus the decimal user id, so user 42 gives
     * "selected_group_id_42".
     */
    private const val KEY_SELECTED_GROUP_PREFIX = "selected_group_id_"
    private const val KEY_FOLLOW_DISABLED_MEMBERS = "follow_disabled_members"
    private const val KEY_FOLLOW_DISABLED_PREFIX = "follow_disabled_members_"

    fun getToken(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_AUTH_TOKEN, null)
    }

    fun setToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_AUTH_TOKEN, token)
            .apply()
    }

    /** Сохранить токен и user_id одной записью. */
    fun setSession(context: Context, token: String, userId: Long?) {
        val edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_AUTH_TOKEN, token)
        // A null userId leaves any previously stored id untouched rather than removing it.
        if (userId != null) edit.putLong(KEY_USER_ID, userId)
        edit.apply()
    }

    fun getUserId(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Checking contains first makes a missing id read as null, while a stored 0 still reads as
        // 0.
        return if (prefs.contains(KEY_USER_ID)) prefs.getLong(KEY_USER_ID, 0L) else null
    }

    fun setUserId(context: Context, userId: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_USER_ID, userId)
            .apply()
    }

    fun clearToken(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_AUTH_TOKEN)
            .apply()
    }

    fun clearUserId(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_USER_ID)
            .apply()
    }

    /** Активная группа. Хранится per user — у каждого пользователя свой выбор. */
    fun getSelectedGroupId(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val userId = getUserId(context)
        // The per-user key wins whenever it exists, even when it holds 0, which yields null. Only
        // when that key is absent does the shared key apply, where 0 also means no selection.
        if (userId != null) {
            val key = KEY_SELECTED_GROUP_PREFIX + userId
            if (prefs.contains(key)) {
                val id = prefs.getLong(key, 0L)
                return if (id != 0L) id else null
            }
        }
        if (prefs.contains(KEY_SELECTED_GROUP_ID)) {
            val id = prefs.getLong(KEY_SELECTED_GROUP_ID, 0L)
            return if (id != 0L) id else null
        }
        return null
    }

    fun setSelectedGroupId(context: Context, groupId: Long?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val userId = getUserId(context)
        val edit = prefs.edit()
        // With a known user, the per-user key and the shared key are written or removed together,
        // so the shared key tracks the latest choice.
        if (userId != null) {
            val key = KEY_SELECTED_GROUP_PREFIX + userId
            if (groupId != null) {
                edit.putLong(key, groupId)
                edit.putLong(KEY_SELECTED_GROUP_ID, groupId)
            } else {
                edit.remove(key)
                edit.remove(KEY_SELECTED_GROUP_ID)
            }
        } else {
            if (groupId != null) edit.putLong(KEY_SELECTED_GROUP_ID, groupId)
            else edit.remove(KEY_SELECTED_GROUP_ID)
        }
        edit.apply()
    }

    fun clearSelectedGroupId(context: Context) {
        // Null removes the keys instead of storing 0.
        setSelectedGroupId(context, null)
    }

    /** Локально выбрано следовать за участником или нет. */
    fun isMemberFollowEnabled(context: Context, memberId: Long): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val disabled = followDisabledSet(prefs, getUserId(context))
        // Following is on by default, and only ids found in the disabled set, stored as decimal
        // strings, are off.
        return memberId.toString() !in disabled
    }

    fun setMemberFollowEnabled(context: Context, memberId: Long, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val userId = getUserId(context)
        val key = followDisabledKey(userId)
        // Edits go to a copy, so the set returned by getStringSet is never changed in place.
        val disabled = followDisabledSet(prefs, userId).toMutableSet()
        if (enabled) disabled.remove(memberId.toString()) else disabled.add(memberId.toString())

        val edit = prefs.edit().putStringSet(key, disabled)
        // The shared copy is written only for a known user, because without one the key above
        // already is the shared key.
        if (userId != null) edit.putStringSet(KEY_FOLLOW_DISABLED_MEMBERS, disabled)
        edit.apply()
    }

    private fun followDisabledKey(userId: Long?): String =
        if (userId != null) KEY_FOLLOW_DISABLED_PREFIX + userId else KEY_FOLLOW_DISABLED_MEMBERS

    private fun followDisabledSet(prefs: SharedPreferences, userId: Long?): Set<String> {
        val key = followDisabledKey(userId)
        // A user with no own set yet inherits the shared set, which holds whatever was last
        // written there.
        val fromKey = if (userId != null) prefs.getStringSet(key, null) else null
        return fromKey ?: prefs.getStringSet(KEY_FOLLOW_DISABLED_MEMBERS, emptySet()) ?: emptySet()
    }
}
