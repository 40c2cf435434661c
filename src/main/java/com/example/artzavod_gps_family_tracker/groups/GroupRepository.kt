/*
 * Wraps the group, member, location-history and place endpoints of one REST API: each public
 * method builds a URL and optional JSON body, passes them with the bearer token to
 * HttpClient.requestJson, and maps a successful response body into model objects through the
 * private parse helpers. The object keeps no mutable state, so calls are independent and need no
 * set order beyond having a token. A failed request passes through `map` untouched, while an
 * exception thrown inside a mapping lambda (for example a missing required key) is rethrown by
 * `Result.map` rather than wrapped as a failure.
 */
package com.example.artzavod_gps_family_tracker.groups

import com.example.artzavod_gps_family_tracker.network.HttpClient
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object GroupRepository {
    /**
     * Every endpoint URL below is built from this base, so changing it moves all requests
     * together.
     */
    private const val apiBaseUrl = "https://api.service.example/api"
    private const val groupsUrl = "$apiBaseUrl/groups"

    /**
     * Returns an empty list when the response has no "groups" array, instead of failing.
     */
    fun listGroups(token: String): Result<List<GroupInfo>> {
        return HttpClient.requestJson(
            url = groupsUrl,
            method = "GET",
            token = token,
            body = null,
            errorPrefix = "List groups failed"
        ).map { responseBody ->
            parseGroups(JSONObject(responseBody).optJSONArray("groups") ?: JSONArray())
        }
    }

    /**
     * `getJSONObject("group")` throws if the key is absent, and `map` rethrows it, so callers get
     * an exception rather than a failed Result in that case; the same holds for joinGroupByCode
     * and updateGroup.
     */
    fun createGroup(token: String, name: String): Result<GroupInfo> {
        return HttpClient.requestJson(
            url = groupsUrl,
            method = "POST",
            token = token,
            body = JSONObject().put("name", name),
            errorPrefix = "Create group failed"
        ).map { responseBody ->
            parseGroup(JSONObject(responseBody).getJSONObject("group"))
        }
    }

    fun joinGroupByCode(token: String, codeValue: String): Result<GroupInfo> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/join",
            method = "POST",
            token = token,
            body = JSONObject().put("code", codeValue),
            errorPrefix = "Join group failed"
        ).map { responseBody ->
            parseGroup(JSONObject(responseBody).getJSONObject("group"))
        }
    }

    /**
     * Treats a missing or non-boolean "valid" field as false, so only an explicit true reports the
     * code as usable.
     */
    fun checkInviteCode(token: String, codeValue: String): Result<Boolean> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/invite-check",
            method = "POST",
            token = token,
            body = JSONObject().put("code", codeValue),
            errorPrefix = "Invite check failed"
        ).map { responseBody ->
            JSONObject(responseBody).optBoolean("valid", false)
        }
    }

    /**
     * groupId is interpolated straight into the path, and a missing "members" array yields an
     * empty list.
     */
    fun listMembers(token: String, groupId: Long): Result<List<GroupMember>> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/members",
            method = "GET",
            token = token,
            body = null,
            errorPrefix = "Load members failed"
        ).map { responseBody ->
            parseMembers(JSONObject(responseBody).optJSONArray("members") ?: JSONArray())
        }
    }

    /**
     * Entries that are not JSON objects (numbers, nulls) are skipped rather than failing the whole
     * list, so the output may be shorter than the array.
     */
    private fun parseGroups(groups: JSONArray): List<GroupInfo> {
        val parsed = mutableListOf<GroupInfo>()
        for (index in 0 until groups.length()) {
            val group = groups.optJSONObject(index) ?: continue
            parsed += parseGroup(group)
        }
        return parsed
    }

    /**
     * Builds each member with lenient defaults: an absent id becomes 0, an absent name or email
     * becomes "", a blank avatar URL becomes null and an absent role becomes "member".
     */
    private fun parseMembers(members: JSONArray): List<GroupMember> {
        val parsedMembers = mutableListOf<GroupMember>()
        for (index in 0 until members.length()) {
            val member = members.optJSONObject(index) ?: continue
            parsedMembers += GroupMember(
                id = member.optLong("id"),
                name = member.optString("name"),
                email = member.optString("email"),
                avatarUrl = member.optString("avatar_url").ifBlank { null },
                role = member.optString("role", "member"),
                lastLatitude = if (member.has("last_latitude") && !member.isNull("last_latitude")) {
                    member.optDouble("last_latitude")
                } else {
                    null
                },
                lastLongitude = if (member.has("last_longitude") && !member.isNull("last_longitude")) {
                    member.optDouble("last_longitude")
                } else {
                    null
                },
                lastBatteryPercent = if (member.has("last_battery_percent") && !member.isNull("last_battery_percent")) {
                    member.optInt("last_battery_percent")
                } else {
                    null
                },
                lastTimestampMillis = if (member.has("last_timestamp_millis") && !member.isNull("last_timestamp_millis")) {
                    member.optLong("last_timestamp_millis")
                } else {
                    null
                },
                lastIsCharging = if (member.isNull("last_is_charging")) null else member.optBoolean("last_is_charging"),
                lastNetworkType = if (member.isNull("last_network_type")) null else member.optString("last_network_type"),
                lastVpnActive = if (member.isNull("last_vpn_active")) null else member.optBoolean("last_vpn_active"),
                lastActivityType = if (member.isNull("last_activity_type")) null else member.optString("last_activity_type"),
                stepsToday = if (member.isNull("steps_today")) null else member.optInt("steps_today"),
                isOnline = member.optString("presence", "online") == "online",
                lastSeenAtMillis = if (member.isNull("last_seen_at_millis")) null else member.optLong("last_seen_at_millis"),
                viewAllowed = !member.has("view_allowed") || member.isNull("view_allowed") || member.optBoolean("view_allowed", true)
            )
        }
        return parsedMembers
    }

    /**
     * Shared by list, create, join and update so every group response is read the same way.
     */
    private fun parseGroup(obj: JSONObject): GroupInfo {
        // `optLong` gives 0 for a missing owner, which is mapped to null below, as is any negative
        // id.
        val ownerId = obj.optLong("owner_id")
        return GroupInfo(
            id = obj.optLong("id"),
            name = obj.optString("name"),
            inviteCode = obj.optString("invite_code"),
            ownerId = if (ownerId > 0L) ownerId else null,
            memberCount = obj.optInt("users_count", obj.optInt("member_count", 0)),
            role = obj.optString("role", "member"),
            viewAllowed = !obj.has("view_allowed") || obj.isNull("view_allowed") || obj.optBoolean("view_allowed", true),
            historyDays = obj.optInt("history_days", 0).coerceAtLeast(0)
        )
    }
    /**
     * Sends an empty JSON object as the body and returns the server's "message", or "" if there is
     * none; sendSos below works the same way.
     */
    fun ringMember(token: String, groupId: Long, userId: Long): Result<String> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/members/$userId/find",
            method = "POST",
            token = token,
            body = JSONObject(),
            errorPrefix = "Find phone failed"
        ).map { responseBody ->
            JSONObject(responseBody).optString("message")
        }
    }

    fun sendSos(token: String, groupId: Long): Result<String> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/sos",
            method = "POST",
            token = token,
            body = JSONObject(),
            errorPrefix = "SOS failed"
        ).map { responseBody ->
            JSONObject(responseBody).optString("message")
        }
    }

    /**
     * dateMillis selects a whole calendar day, not an instant; only its local date reaches the
     * server.
     */
    fun loadMemberHistory(
        token: String,
        groupId: Long,
        userId: Long,
        dateMillis: Long
    ): Result<List<MemberTrackPoint>> {
        // Uses the device's default zone, so the same millis can name different days: 0 gives
        // "1970-01-01" in UTC but "1969-12-31" in a zone west of UTC. `LocalDate.toString` yields
        // ISO yyyy-MM-dd.
        val day = Instant.ofEpochMilli(dateMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .toString()

        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/members/$userId/history?date=$day",
            method = "GET",
            token = token,
            body = null,
            errorPrefix = "Load history failed"
        ).map { responseBody ->
            val points = JSONObject(responseBody).optJSONArray("points") ?: JSONArray()
            val parsed = mutableListOf<MemberTrackPoint>()
            for (index in 0 until points.length()) {
                val point = points.optJSONObject(index) ?: continue
                // These reads happen before the null check but are only used after it, so a
                // skipped point never stores the NaN `optDouble` returns for a missing value.
                val latitude = point.optDouble("latitude")
                val longitude = point.optDouble("longitude")
                // Points without both coordinates are dropped, so the list may be shorter than the
                // server's "points" array.
                if (point.isNull("latitude") || point.isNull("longitude")) {
                    continue
                }
                // Every optional sensor field becomes null when absent or JSON null; id and
                // timestampMillis instead fall back to 0.
                parsed += MemberTrackPoint(
                    id = point.optLong("id"),
                    latitude = latitude,
                    longitude = longitude,
                    batteryPercent = if (point.isNull("battery_percent")) null else point.optInt("battery_percent"),
                    timestampMillis = point.optLong("timestamp_millis"),
                    accuracyMeters = point.optNullableFloat("accuracy_meters"),
                    speedMps = point.optNullableFloat("speed_mps"),
                    bearingDegrees = point.optNullableFloat("bearing_degrees"),
                    satellitesUsed = if (point.isNull("satellites_used")) null else point.optInt("satellites_used"),
                    isMock = if (point.isNull("is_mock")) null else point.optBoolean("is_mock"),
                    fastSampling = if (point.isNull("fast_sampling")) null else point.optBoolean("fast_sampling"),
                    sleepSampling = if (point.isNull("sleep_sampling")) null else point.optBoolean("sleep_sampling"),
                    activityType = if (point.isNull("activity_type")) null else point.optString("activity_type"),
                    activityConfidence = if (point.isNull("activity_confidence")) null else point.optInt("activity_confidence"),
                    steps = if (point.isNull("steps")) null else point.optInt("steps")
                )
            }
            parsed
        }
    }

    /**
     * The response body is ignored; success means only that requestJson returned a success.
     */
    fun removeMember(token: String, groupId: Long, userId: Long): Result<Unit> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/members/$userId",
            method = "DELETE",
            token = token,
            body = null,
            errorPrefix = "Remove member failed"
        ).map {
            Unit
        }
    }

    /**
     * Sends no body, unlike ringMember and sendSos, which send an empty object.
     */
    fun leaveGroup(token: String, groupId: Long): Result<Unit> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/leave",
            method = "POST",
            token = token,
            body = null,
            errorPrefix = "Leave group failed"
        ).map {
            Unit
        }
    }

    /**
     * Only the name is sent; the returned group is parsed as the server now describes it.
     */
    fun updateGroup(token: String, groupId: Long, name: String): Result<GroupInfo> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId",
            method = "PUT",
            token = token,
            body = JSONObject().put("name", name),
            errorPrefix = "Update group failed"
        ).map { responseBody ->
            parseGroup(JSONObject(responseBody).getJSONObject("group"))
        }
    }

    fun deleteGroup(token: String, groupId: Long): Result<Unit> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId",
            method = "DELETE",
            token = token,
            body = null,
            errorPrefix = "Delete group failed"
        ).map { Unit }
    }

    /**
     * listPlaces and listAttachablePlaces share parsePlaces and differ only in the path.
     */
    fun listPlaces(token: String, groupId: Long): Result<List<Place>> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places",
            method = "GET",
            token = token,
            body = null,
            errorPrefix = "Load places failed"
        ).map { responseBody ->
            parsePlaces(JSONObject(responseBody).optJSONArray("places") ?: JSONArray())
        }
    }

    fun listAttachablePlaces(token: String, groupId: Long): Result<List<Place>> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places/attachable",
            method = "GET",
            token = token,
            body = null,
            errorPrefix = "Load attachable places failed"
        ).map { responseBody ->
            parsePlaces(JSONObject(responseBody).optJSONArray("places") ?: JSONArray())
        }
    }

    /**
     * groupIds defaults to the single path group, so a place is linked to at least that group
     * unless the caller passes another list.
     */
    fun createPlace(
        token: String,
        groupId: Long,
        name: String,
        latitude: Double,
        longitude: Double,
        radiusMeters: Int,
        iconName: String,
        groupIds: List<Long> = listOf(groupId)
    ): Result<Place> {
        val groupIdsArray = JSONArray()
        // Duplicates are removed in first-seen order before sending, e.g. [5, 5, 7] becomes [5,
        // 7].
        groupIds.distinct().forEach { groupIdsArray.put(it) }
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("name", name)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius_meters", radiusMeters)
                .put("icon_name", iconName)
                .put("group_ids", groupIdsArray),
            errorPrefix = "Create place failed"
        ).map { responseBody ->
            parsePlace(JSONObject(responseBody).getJSONObject("place"))
        }
    }

    /**
     * Links an existing place to this group by id and returns the place as it stands afterwards.
     */
    fun attachPlace(token: String, groupId: Long, placeId: Long): Result<Place> {
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places/attach",
            method = "POST",
            token = token,
            body = JSONObject().put("place_id", placeId),
            errorPrefix = "Attach place failed"
        ).map { responseBody ->
            parsePlace(JSONObject(responseBody).getJSONObject("place"))
        }
    }

    /**
     * Partial update: each argument left null is omitted from the body, so the server receives
     * only the fields being changed.
     */
    fun updatePlace(
        token: String,
        groupId: Long,
        placeId: Long,
        name: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        radiusMeters: Int? = null,
        iconName: String? = null,
        groupIds: List<Long>? = null
    ): Result<Place> {
        val body = JSONObject()
        name?.let { body.put("name", it) }
        latitude?.let { body.put("latitude", it) }
        longitude?.let { body.put("longitude", it) }
        radiusMeters?.let { body.put("radius_meters", it) }
        iconName?.let { body.put("icon_name", it) }
        // A non-null empty list is still sent as "group_ids": [], which differs from passing null,
        // where the key is left out.
        groupIds?.let {
            val groupIdsArray = JSONArray()
            groupIds.distinct().forEach { groupIdsArray.put(it) }
            body.put("group_ids", groupIdsArray)
        }

        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places/$placeId",
            method = "PUT",
            token = token,
            body = body,
            errorPrefix = "Update place failed"
        ).map { responseBody ->
            parsePlace(JSONObject(responseBody).getJSONObject("place"))
        }
    }

    fun deletePlace(
        token: String,
        groupId: Long,
        placeId: Long,
        purge: Boolean = false
    ): Result<Unit> {
        // Deletion without the query parameter is the default; purge adds "?purge=1".
        val suffix = if (purge) "?purge=1" else ""
        return HttpClient.requestJson(
            url = "$apiBaseUrl/groups/$groupId/places/$placeId$suffix",
            method = "DELETE",
            token = token,
            body = null,
            errorPrefix = "Delete place failed"
        ).map { Unit }
    }

    /**
     * Like parseGroups, entries that are not objects are skipped silently.
     */
    private fun parsePlaces(places: JSONArray): List<Place> {
        val parsed = mutableListOf<Place>()
        for (index in 0 until places.length()) {
            val place = places.optJSONObject(index) ?: continue
            parsed += parsePlace(place)
        }
        return parsed
    }

    /**
     * Timestamps are optional ISO-8601 instants; a missing, null or unparseable value becomes null
     * instead of throwing.
     */
    private fun parsePlace(obj: JSONObject): Place {
        val createdAt = if (obj.has("created_at") && !obj.isNull("created_at")) {
            // `Instant.parse` needs a zone designator, so text like "2020-01-01T00:00:00Z" parses
            // but a bare local date-time yields null through runCatching.
            runCatching { Instant.parse(obj.optString("created_at")).toEpochMilli() }.getOrNull()
        } else {
            null
        }
        val updatedAt = if (obj.has("updated_at") && !obj.isNull("updated_at")) {
            runCatching { Instant.parse(obj.optString("updated_at")).toEpochMilli() }.getOrNull()
        } else {
            null
        }
        // Kept as read, even 0, for the groupId field, and also used as the fallback membership
        // below.
        val legacyGroupId = obj.optLong("group_id")
        val groupIds = mutableListOf<Long>()
        val groupIdsArray = obj.optJSONArray("group_ids")
        if (groupIdsArray != null) {
            for (i in 0 until groupIdsArray.length()) {
                // `optLong` turns a non-numeric array entry into 0, which is then kept in the
                // list.
                groupIds += groupIdsArray.optLong(i)
            }
        }
        // The single legacy id is used only when no "group_ids" were given: {"group_id": 12} gives
        // [12], while {"group_ids": [3], "group_id": 12} gives [3].
        if (groupIds.isEmpty() && legacyGroupId > 0L) {
            groupIds += legacyGroupId
        }
        return Place(
            id = obj.optLong("id"),
            groupId = legacyGroupId,
            groupIds = groupIds.distinct(),
            name = obj.optString("name"),
            latitude = obj.optDouble("latitude"),
            longitude = obj.optDouble("longitude"),
            radiusMeters = obj.optInt("radius_meters"),
            iconName = obj.optString("icon_name", "place"),
            createdBy = obj.optLong("created_by"),
            createdAt = createdAt,
            updatedAt = updatedAt,
            viewAllowed = !obj.has("view_allowed") || obj.isNull("view_allowed") || obj.optBoolean("view_allowed", true)
        )
    }

    /**
     * Narrows the JSON number to Float, so precision beyond float range is lost; absent or
     * JSON-null keys return null.
     */
    private fun JSONObject.optNullableFloat(name: String): Float? {
        if (!has(name) || isNull(name)) return null
        return optDouble(name).toFloat()
    }
}
