/*
 * STAND-IN backend: track upload and member history.
 *
 * Track upload (the first commit names no URL for it; this stand-in defines it):
 *   POST https://api.service.example/api/track/points
 *   Authorization: Bearer <token>        (the points belong to the token's user)
 *   Body: {"points": [ {
 *       "syncClientId": string (required; a point already received under the same id is not stored again),
 *       "timestampMillis": long epoch ms (required),
 *       "latitude": double|null, "longitude": double|null, "accuracyMeters": float|null,
 *       "speedMps": float|null, "bearingDegrees": float|null, "satellitesUsed": int|null,
 *       "isMock": bool|null, "fastSampling": bool|null, "sleepSampling": bool|null,
 *       "batteryPercent": int|null, "isCharging": bool|null, "networkType": string|null,
 *       "vpnActive": bool|null, "activityType": string|null, "activityConfidence": int|null,
 *       "steps": int|null } ]}
 *   The keys are the field names of tracking/storage/TrackPoint.kt (userId, synced and failReason
 *   are ignored). Reply {"accepted": N}: the number of points with a syncClientId and a
 *   timestampMillis, new or already received, so the client may mark them synced.
 *   The points feed the member's last_* fields in GET /api/groups/{id}/members and the history
 *   below; an upload also marks the user online.
 *
 * History:
 *   GET /api/groups/{id}/members/{userId}/history?date=YYYY-MM-DD
 *   -> {"points": [...]} of that day in the zone of the X-Timezone header, oldest first, points
 *   without coordinates left out. Days before today minus the group owner's history_days (0 on the
 *   free plan: today only) -> 402 {"code": "limit_history", "message", "can_purchase", "viewer_role"}.
 */
package stub.backend

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

internal fun Router.trackRoutes() {
    on("POST", "/api/track/points") { call ->
        val user = call.user()
        val points = call.json().optJSONArray("points") ?: throw ApiError(422, "Check the entered data.")
        var accepted = 0
        for (index in 0 until points.length()) {
            val p = points.optJSONObject(index) ?: continue
            val syncId = p.str("syncClientId")?.takeIf { it.isNotBlank() } ?: continue
            val timestamp = p.long("timestampMillis") ?: continue
            accepted++
            if (!user.syncIds.add(syncId)) continue
            user.points += Point(
                Db.nextId("point"), syncId, timestamp,
                p.dbl("latitude"), p.dbl("longitude"), p.dbl("accuracyMeters"), p.dbl("speedMps"),
                p.dbl("bearingDegrees"), p.int("satellitesUsed"), p.bool("isMock"), p.bool("fastSampling"),
                p.bool("sleepSampling"), p.int("batteryPercent"), p.bool("isCharging"), p.str("networkType"),
                p.bool("vpnActive"), p.str("activityType"), p.int("activityConfidence"), p.int("steps")
            )
        }
        if (accepted > 0) {
            user.presence = "online"
            user.lastSeenAt = now()
        }
        ok(JSONObject().put("accepted", accepted))
    }

    on("GET", "/api/groups/{n}/members/{n}/history") { call ->
        val user = call.user()
        val group = memberGroup(call, user)
        val member = Db.users[call.id(1)]?.takeIf { it.id in group.memberIds } ?: throw ApiError(404, "Member not found")
        val zone = call.zone
        val day = runCatching { LocalDate.parse(call.query["date"]) }.getOrElse { throw ApiError(422, "Check the entered data.") }
        val historyDays = planOf(group.ownerId).historyDays
        if (day.isBefore(Instant.ofEpochMilli(now()).atZone(zone).toLocalDate().minusDays(historyDays.toLong()))) {
            throw limitError(
                "limit_history",
                if (historyDays == 0) "Only today's history is included in this group's plan."
                else "Only the last $historyDays day(s) of history are included in this group's plan.",
                group.ownerId == user.id
            )
        }
        val from = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val to = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val points = member.points
            .filter { it.timestampMillis in from until to && it.latitude != null && it.longitude != null }
            .sortedWith(compareBy({ it.timestampMillis }, { it.id }))
            .map { p ->
                JSONObject()
                    .put("id", p.id)
                    .putNullable("latitude", p.latitude)
                    .putNullable("longitude", p.longitude)
                    .put("timestamp_millis", p.timestampMillis)
                    .putNullable("battery_percent", p.batteryPercent)
                    .putNullable("accuracy_meters", p.accuracyMeters)
                    .putNullable("speed_mps", p.speedMps)
                    .putNullable("bearing_degrees", p.bearingDegrees)
                    .putNullable("satellites_used", p.satellitesUsed)
                    .putNullable("is_mock", p.isMock)
                    .putNullable("fast_sampling", p.fastSampling)
                    .putNullable("sleep_sampling", p.sleepSampling)
                    .putNullable("is_charging", p.isCharging)
                    .putNullable("network_type", p.networkType)
                    .putNullable("vpn_active", p.vpnActive)
                    .putNullable("activity_type", p.activityType)
                    .putNullable("activity_confidence", p.activityConfidence)
                    .putNullable("steps", p.steps)
            }
        ok(JSONObject().put("points", jsonArray(points)))
    }
}
