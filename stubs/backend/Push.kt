/*
 * STAND-IN backend: push token registry and notification preferences (no FCM behind it:
 * fcm_configured is false and messages are only printed, see push() in Groups.kt).
 *
 *   POST   /api/push/token         {token, platform} -> registers the device token
 *   DELETE /api/push/token         {token} -> forgets it
 *   GET    /api/push/preferences   -> read shape: member lists built from the user's groups
 *   PUT    /api/push/preferences   write shape (id -> bool maps, places flattened) -> the read shape
 */
package stub.backend

import org.json.JSONObject

private fun coMembers(user: User, groups: List<Group>): List<User> =
    groups.flatMap { it.memberIds }.distinct().filter { it != user.id }.mapNotNull { Db.users[it] }

private fun memberPrefsJson(members: List<User>, enabled: Map<Long, Boolean>?) = jsonArray(members.map { m ->
    JSONObject().put("id", m.id).put("name", m.name).put("email", m.email).put("avatar_url", avatarUrl(m) ?: "")
        .put("enabled", enabled?.get(m.id) ?: false).put("presence", m.presence)
})

private fun preferencesJson(user: User): JSONObject {
    val prefs = user.prefs
    val groups = Db.groupsOf(user.id)
    val members = coMembers(user, groups)
    return JSONObject()
        .put("preferences", JSONObject().put("app_update", prefs.appUpdate).put("feedback_reply", prefs.feedbackReply).put("premium", prefs.premium))
        .put("battery_low_members", memberPrefsJson(members, prefs.batteryLow))
        .put("online_members", memberPrefsJson(members, prefs.online))
        .put("offline_members", memberPrefsJson(members, prefs.offline))
        .put("place_notifications", jsonArray(groups.map { group ->
            val groupMembers = coMembers(user, listOf(group))
            JSONObject().put("id", group.id).put("name", group.name).put("places", jsonArray(
                Db.places.values.filter { group.id in it.groupIds }.map { place ->
                    JSONObject().put("id", place.id).put("name", place.name)
                        .put("arrived_members", memberPrefsJson(groupMembers, prefs.placeEnter[place.id]))
                        .put("left_members", memberPrefsJson(groupMembers, prefs.placeLeave[place.id]))
                }
            ))
        }))
        .put("fcm_configured", false)
}

/** Copies an {"<id>": bool} map into target. */
private fun readToggles(json: JSONObject?, target: MutableMap<Long, Boolean>) {
    json ?: return
    for (key in json.keys()) key.toLongOrNull()?.let { target[it] = json.optBoolean(key) }
}

internal fun Router.pushRoutes() {
    on("POST", "/api/push/token") { call ->
        val user = call.user()
        val token = call.json().str("token")?.trim().orEmpty()
        if (token.isEmpty()) throw ApiError(422, "Check the entered data.")
        Db.users.values.forEach { it.pushTokens.remove(token) }
        user.pushTokens += token
        ok(JSONObject().put("message", "Token registered"))
    }

    on("DELETE", "/api/push/token") { call ->
        val user = call.user()
        user.pushTokens.remove(call.json().str("token")?.trim())
        ok(JSONObject().put("message", "Token removed"))
    }

    on("GET", "/api/push/preferences") { call -> ok(preferencesJson(call.user())) }

    on("PUT", "/api/push/preferences") { call ->
        val user = call.user()
        val body = call.json()
        val prefs = user.prefs
        body.optJSONObject("preferences")?.let { p ->
            p.bool("app_update")?.let { prefs.appUpdate = it }
            p.bool("feedback_reply")?.let { prefs.feedbackReply = it }
            (p.bool("premium") ?: p.bool("subscription_expiry"))?.let { prefs.premium = it }
        }
        readToggles(body.optJSONObject("battery_low_members"), prefs.batteryLow)
        readToggles(body.optJSONObject("online_members"), prefs.online)
        readToggles(body.optJSONObject("offline_members"), prefs.offline)
        body.optJSONObject("place_notifications")?.let { places ->
            for (key in places.keys()) {
                val placeId = key.toLongOrNull() ?: continue
                val place = places.optJSONObject(key) ?: continue
                readToggles(place.optJSONObject("place_enter"), prefs.placeEnter.getOrPut(placeId) { HashMap() })
                readToggles(place.optJSONObject("place_leave"), prefs.placeLeave.getOrPut(placeId) { HashMap() })
            }
        }
        ok(preferencesJson(user))
    }
}
