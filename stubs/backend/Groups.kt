/*
 * STAND-IN backend: groups, members, invite codes, SOS and find-phone.
 *
 *   GET    /api/groups                              -> {"groups": [Group]} (the viewer's, oldest first)
 *   POST   /api/groups                              {name} -> {"group"}; name unique per owner; free plan: 1 owned group (402 limit_groups)
 *   POST   /api/groups/join                         {code} -> {"group"}; unknown -> 404 "Invalid invite code"; full -> 402 limit_members
 *   POST   /api/groups/invite-check                 {code} -> {"valid": bool}
 *   PUT    /api/groups/{id}                         {name} -> {"group"} (owner)
 *   DELETE /api/groups/{id}                         owner, once no other member is left
 *   POST   /api/groups/{id}/leave                   members; the owner cannot leave
 *   GET    /api/groups/{id}/members                 -> {"members": [Member]} with each one's last point
 *   DELETE /api/groups/{id}/members/{userId}        owner removes a member
 *   POST   /api/groups/{id}/members/{userId}/find   rings that member's phone (push, printed)
 *   POST   /api/groups/{id}/sos                     alerts the other members (push, printed)
 *
 * Push delivery is a stand-in: a user counts as reachable when they registered a push token
 * (POST /api/push/token), and each message that would go out is printed.
 */
package stub.backend

import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

internal fun role(group: Group, userId: Long) = if (group.ownerId == userId) "owner" else "member"

internal fun groupJson(group: Group, viewer: User): JSONObject = JSONObject()
    .put("id", group.id)
    .put("name", group.name)
    .put("invite_code", group.inviteCode)
    .put("owner_id", group.ownerId)
    .put("users_count", group.memberIds.size)
    .put("role", role(group, viewer.id))
    .put("view_allowed", true)
    .put("history_days", planOf(group.ownerId).historyDays)

private fun memberJson(group: Group, member: User, zone: ZoneId): JSONObject {
    val last = member.points.maxByOrNull { it.timestampMillis }
    val lastFix = member.points.filter { it.latitude != null && it.longitude != null }.maxByOrNull { it.timestampMillis }
    val today = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
    val todaysSteps = member.points
        .filter { it.steps != null && Instant.ofEpochMilli(it.timestampMillis).atZone(zone).toLocalDate() == today }
    return JSONObject()
        .put("id", member.id)
        .put("name", member.name)
        .put("email", member.email)
        .put("avatar_url", avatarUrl(member) ?: "")
        .put("role", role(group, member.id))
        .putNullable("last_latitude", lastFix?.latitude)
        .putNullable("last_longitude", lastFix?.longitude)
        .putNullable("last_battery_percent", last?.batteryPercent)
        .putNullable("last_timestamp_millis", last?.timestampMillis)
        .putNullable("last_is_charging", last?.isCharging)
        .putNullable("last_network_type", last?.networkType)
        .putNullable("last_vpn_active", last?.vpnActive)
        .putNullable("last_activity_type", last?.activityType)
        .putNullable("steps_today", if (todaysSteps.isEmpty()) null else todaysSteps.sumOf { it.steps ?: 0 })
        .put("presence", member.presence)
        .putNullable("last_seen_at_millis", member.lastSeenAt)
        .put("view_allowed", true)
}

/** The group, if the user belongs to it: 404 for an unknown group, 403 for a non-member. */
internal fun memberGroup(call: Call, user: User, index: Int = 0): Group {
    val group = Db.groups[call.id(index)] ?: throw ApiError(404, "Group not found")
    if (user.id !in group.memberIds) throw ApiError(403, "Access denied. Only group members can view this group.")
    return group
}

internal fun ownedGroup(call: Call, user: User): Group {
    val group = memberGroup(call, user)
    if (group.ownerId != user.id) throw ApiError(403, "Only the group owner can do this.")
    return group
}

private fun normalizeCode(code: String?) = code.orEmpty().uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

private fun groupByCode(code: String?): Group? {
    val wanted = normalizeCode(code)
    return Db.groups.values.firstOrNull { it.inviteCode == wanted && wanted.isNotEmpty() }
}

private fun newInviteCode(): String {
    val alphabet = ('A'..'Z') + ('0'..'9')
    while (true) {
        val code = (0 until 6).map { alphabet[random.nextInt(alphabet.size)] }.joinToString("")
        if (Db.groups.values.none { it.inviteCode == code }) return code
    }
}

private fun groupName(call: Call, owner: User, except: Group? = null): String {
    val name = call.json().str("name")?.trim().orEmpty()
    if (name.isEmpty()) throw ApiError(422, "Enter a name.")
    if (Db.groups.values.any { it !== except && it.ownerId == owner.id && it.name.equals(name, ignoreCase = true) }) {
        throw ApiError(422, "You already have a group with this name.")
    }
    return name
}

/** Stand-in push: prints the message that would go to the user's devices. */
internal fun push(to: User, data: Map<String, String>) {
    to.pushTokens.forEach { token -> println("[stub-backend] PUSH to user ${to.id} (token ${token.take(12)}…): $data") }
}

internal fun Router.groupRoutes() {
    on("GET", "/api/groups") { call ->
        val user = call.user()
        ok(JSONObject().put("groups", jsonArray(Db.groupsOf(user.id).map { groupJson(it, user) })))
    }

    on("POST", "/api/groups") { call ->
        val user = call.user()
        val name = groupName(call, user)
        val plan = planOf(user.id)
        if (Db.groups.values.count { it.ownerId == user.id } >= plan.groups) {
            throw limitError("limit_groups", "Your plan allows ${plan.groups} group(s). Upgrade to create more.", true)
        }
        val group = Group(Db.nextId("group"), name, user.id, newInviteCode())
        group.memberIds += user.id
        Db.groups[group.id] = group
        ok(JSONObject().put("group", groupJson(group, user)))
    }

    on("POST", "/api/groups/invite-check") { call ->
        call.user()
        ok(JSONObject().put("valid", groupByCode(call.json().str("code")) != null))
    }

    on("POST", "/api/groups/join") { call ->
        val user = call.user()
        val group = groupByCode(call.json().str("code")) ?: throw ApiError(404, "Invalid invite code")
        if (user.id !in group.memberIds) {
            val plan = planOf(group.ownerId)
            if (group.memberIds.size >= plan.membersPerGroup) {
                throw limitError("limit_members", "This group already has ${plan.membersPerGroup} members, the most its plan allows.", false)
            }
            group.memberIds += user.id
        }
        ok(JSONObject().put("group", groupJson(group, user)))
    }

    on("PUT", "/api/groups/{n}") { call ->
        val user = call.user()
        val group = ownedGroup(call, user)
        group.name = groupName(call, user, group)
        ok(JSONObject().put("group", groupJson(group, user)))
    }

    on("DELETE", "/api/groups/{n}") { call ->
        val user = call.user()
        val group = ownedGroup(call, user)
        if (group.memberIds.size > 1) throw ApiError(409, "To delete a group, you must first remove all members")
        Db.groups.remove(group.id)
        Db.places.values.forEach { it.groupIds.remove(group.id) }
        Db.places.values.removeIf { it.groupIds.isEmpty() }
        ok(JSONObject().put("message", "Group deleted"))
    }

    on("POST", "/api/groups/{n}/leave") { call ->
        val user = call.user()
        val group = memberGroup(call, user)
        if (group.ownerId == user.id) throw ApiError(409, "The owner cannot leave. Remove the other members, then delete the group.")
        group.memberIds.remove(user.id)
        ok(JSONObject().put("message", "You left the group"))
    }

    on("GET", "/api/groups/{n}/members") { call ->
        val user = call.user()
        val group = memberGroup(call, user)
        val members = group.memberIds.mapNotNull { Db.users[it] }.map { memberJson(group, it, call.zone) }
        ok(JSONObject().put("members", jsonArray(members)))
    }

    on("DELETE", "/api/groups/{n}/members/{n}") { call ->
        val user = call.user()
        val group = ownedGroup(call, user)
        val memberId = call.id(1)
        if (memberId !in group.memberIds) throw ApiError(404, "Member not found")
        if (memberId == group.ownerId) throw ApiError(422, "The owner cannot be removed from the group.")
        group.memberIds.remove(memberId)
        ok(JSONObject().put("message", "Member removed"))
    }

    on("POST", "/api/groups/{n}/members/{n}/find") { call ->
        val user = call.user()
        val group = memberGroup(call, user)
        val target = Db.users[call.id(1)]?.takeIf { it.id in group.memberIds } ?: throw ApiError(404, "Member not found")
        if (target.id == user.id) throw ApiError(422, "You cannot ring your own phone.")
        if (target.pushTokens.isEmpty()) throw ApiError(409, "This phone cannot be reached right now.")
        push(target, mapOf("type" to "find_phone", "seconds" to "10", "from_name" to user.name))
        ok(JSONObject().put("message", "The phone will ring for 10 seconds."))
    }

    on("POST", "/api/groups/{n}/sos") { call ->
        val user = call.user()
        val group = memberGroup(call, user)
        val others = group.memberIds.filter { it != user.id }.mapNotNull { Db.users[it] }
        if (others.isEmpty()) throw ApiError(422, "You are the only person in this group.")
        val reachable = others.filter { it.pushTokens.isNotEmpty() }
        if (reachable.isEmpty()) throw ApiError(409, "No one in the group can be reached right now.")
        reachable.forEach {
            push(it, mapOf("type" to "sos", "group_id" to group.id.toString(), "actor_user_id" to user.id.toString(), "from_name" to user.name))
        }
        ok(JSONObject().put("message", "The alert was sent."))
    }
}
