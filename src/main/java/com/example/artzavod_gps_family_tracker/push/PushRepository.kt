/*
 * Client for the push endpoints: it registers and unregisters the FCM token and loads and saves
 * notification preferences. Every call goes through HttpClient.requestJson and returns a Result.
 * The token calls throw away the response body. The preference calls parse it inside mapCatching,
 * so malformed JSON becomes a failed Result instead of an exception. The write and read shapes
 * differ: saves send member toggles as id-to-enabled maps with places flattened by place id, while
 * responses carry arrays of member objects nested in place groups.
 */
package com.example.artzavod_gps_family_tracker.push

import com.example.artzavod_gps_family_tracker.network.HttpClient
import org.json.JSONArray
import org.json.JSONObject

object PushRepository {
    private const val baseUrl = "https://api.app-backend.example/api/push"

    fun registerToken(authToken: String, fcmToken: String): Result<Unit> {
        // The platform field tags the token as coming from an Android device.
        val body = JSONObject().put("token", fcmToken).put("platform", "android")
        // map { } discards the response body, so callers learn only whether the request succeeded.
        return HttpClient.requestJson(
            url = "$baseUrl/token",
            method = "POST",
            token = authToken,
            body = body,
            errorPrefix = "Register push token failed"
        ).map { }
    }

    fun unregisterToken(authToken: String, fcmToken: String): Result<Unit> {
        val body = JSONObject().put("token", fcmToken)
        return HttpClient.requestJson(
            url = "$baseUrl/token",
            method = "DELETE",
            token = authToken,
            body = body,
            errorPrefix = "Unregister push token failed"
        ).map { }
    }

    /**
     * The result is the parsed server state, which includes fcmConfigured, a value no request
     * sends.
     */
    fun fetchPreferences(authToken: String): Result<NotificationPreferences> {
        return HttpClient.requestJson(
            url = "$baseUrl/preferences",
            method = "GET",
            token = authToken,
            body = null,
            errorPrefix = "Load notification preferences failed"
        ).mapCatching { body -> parsePreferencesResponse(body) }
    }

    /**
     * The preferences are built in the write shape, which differs from the response shape that
     * parsePreferencesResponse reads.
     */
    fun updatePreferences(authToken: String, preferences: NotificationPreferences): Result<NotificationPreferences> {
        val body = JSONObject()
            .put(
                "preferences",
                JSONObject()
                    .put("app_update", preferences.appUpdate)
                    .put("feedback_reply", preferences.feedbackReply)
                    .put("premium", preferences.premium)
            )
            .put("battery_low_members", membersToJson(preferences.batteryLowMembers))
            .put("online_members", membersToJson(preferences.onlineMembers))
            .put("offline_members", membersToJson(preferences.offlineMembers))
            .put("place_notifications", placesToJson(preferences.placeGroups))

        // A blank response body makes the call echo back the preferences that were sent. Any other
        // body is parsed, and a parse failure turns into a failed Result.
        return HttpClient.requestJson(
            url = "$baseUrl/preferences",
            method = "PUT",
            token = authToken,
            body = body,
            errorPrefix = "Save notification preferences failed"
        ).mapCatching { raw ->
            if (raw.isBlank()) preferences else parsePreferencesResponse(raw)
        }
    }

    /**
     * Builds a map from member id to flag, e.g. [id 7 on, id 9 off] gives {"7":true,"9":false}.
     * With duplicate ids the last entry wins, because put overwrites.
     */
    private fun membersToJson(items: List<MemberNotificationPreference>): JSONObject {
        val out = JSONObject()
        items.forEach { out.put(it.id.toString(), it.enabled) }
        return out
    }

    /**
     * Group structure is dropped and places are keyed by id alone. If two groups hold the same
     * place id, the later group's entry overwrites the earlier one.
     */
    private fun placesToJson(groups: List<PlaceNotificationGroup>): JSONObject {
        val out = JSONObject()
        groups.forEach { group: PlaceNotificationGroup ->
            group.places.forEach { place: PlaceNotificationPlace ->
                out.put(
                    place.id.toString(),
                    JSONObject()
                        .put("place_enter", membersToJson(place.arrivedMembers))
                        .put("place_leave", membersToJson(place.leftMembers))
                )
            }
        }
        return out
    }

    /**
     * Non-object entries are skipped. A missing id becomes 0. An avatar that is blank or the
     * literal text "null" becomes null. Only a presence of exactly "offline" marks a member
     * offline, and a missing presence counts as online.
     */
    private fun parseMembers(array: JSONArray): List<MemberNotificationPreference> {
        val out = mutableListOf<MemberNotificationPreference>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            out.add(
                MemberNotificationPreference(
                    id = item.optLong("id"),
                    name = item.optString("name"),
                    email = item.optString("email"),
                    avatarUrl = item.optString("avatar_url").ifBlank { null }.takeUnless { it == "null" },
                    enabled = item.optBoolean("enabled", false),
                    online = item.optString("presence", "online") != "offline"
                )
            )
        }
        return out
    }

    private fun parseMembers(root: JSONObject, key: String): List<MemberNotificationPreference> {
        // A missing or non-array key yields an empty list rather than an error.
        return parseMembers(root.optJSONArray(key) ?: JSONArray())
    }

    /**
     * Missing group or place arrays give empty lists. Entries that are not objects are skipped,
     * and a group with no usable places is still kept.
     */
    private fun parsePlaceGroups(root: JSONObject): List<PlaceNotificationGroup> {
        val groups = root.optJSONArray("place_notifications") ?: JSONArray()
        val out = mutableListOf<PlaceNotificationGroup>()
        for (i in 0 until groups.length()) {
            val group = groups.optJSONObject(i) ?: continue
            val placesArray = group.optJSONArray("places") ?: JSONArray()
            val places = mutableListOf<PlaceNotificationPlace>()
            for (j in 0 until placesArray.length()) {
                val place = placesArray.optJSONObject(j) ?: continue
                places.add(
                    PlaceNotificationPlace(
                        id = place.optLong("id"),
                        name = place.optString("name"),
                        arrivedMembers = parseMembers(place.optJSONArray("arrived_members") ?: JSONArray()),
                        leftMembers = parseMembers(place.optJSONArray("left_members") ?: JSONArray())
                    )
                )
            }
            out.add(PlaceNotificationGroup(id = group.optLong("id"), name = group.optString("name"), places = places))
        }
        return out
    }

    private fun parsePreferencesResponse(body: String): NotificationPreferences {
        val root = JSONObject(body)
        // getJSONObject throws when "preferences" is absent; mapCatching in the callers turns that
        // into a failed Result.
        val prefs = root.getJSONObject("preferences")
        return NotificationPreferences(
            appUpdate = prefs.optBoolean("app_update", true),
            feedbackReply = prefs.optBoolean("feedback_reply", true),
            premium = if (prefs.has("premium")) {
                prefs.optBoolean("premium", true)
            } else {
                prefs.optBoolean("subscription_expiry", true)
            },
            batteryLowMembers = parseMembers(root, "battery_low_members"),
            onlineMembers = parseMembers(root, "online_members"),
            offlineMembers = parseMembers(root, "offline_members"),
            placeGroups = parsePlaceGroups(root),
            fcmConfigured = root.optBoolean("fcm_configured", false)
        )
    }
}
