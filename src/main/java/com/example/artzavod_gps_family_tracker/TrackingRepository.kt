/*
 * Backend side of background tracking. resolveCurrentUserId reads the signed-in user's id from the
 * profile endpoint. uploadUnsynced sends a user's unsynced track points in batches to the track
 * endpoint, marks each accepted batch synced and, once everything is sent, prunes rows older than
 * the retention window. sharedTrackingRepository returns the one instance the app shares.
 */
package com.example.artzavod_gps_family_tracker

import com.example.artzavod_gps_family_tracker.network.HttpClient
import com.example.artzavod_gps_family_tracker.profile.ProfileRepository
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPoint
import com.example.artzavod_gps_family_tracker.tracking.storage.TrackPointDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val sharedRepository by lazy { TrackingRepository() }

fun sharedTrackingRepository(): TrackingRepository = sharedRepository

class TrackingRepository internal constructor() {

    /** The id of the token's user, or null when the profile cannot be loaded. */
    suspend fun resolveCurrentUserId(token: String): Long? = withContext(Dispatchers.IO) {
        ProfileRepository.getProfile(token).getOrNull()?.id?.takeIf { it > 0L }
    }

    /**
     * Blocking; run it off the main thread. Returns the number of points sent, or the first
     * failure. Rows of a failed batch stay unsynced and nothing is pruned, so they are sent again
     * next time.
     */
    fun uploadUnsynced(dao: TrackPointDao, token: String, userId: Long): Result<Int> {
        var sent = 0
        while (true) {
            val batch = dao.getUnsynced(userId, BATCH_SIZE)
            if (batch.isEmpty()) break
            val body = JSONObject().put("points", JSONArray().apply { batch.forEach { put(toJson(it)) } })
            val result = HttpClient.requestJson(
                url = TRACK_POINTS_URL,
                method = "POST",
                token = token,
                body = body,
                errorPrefix = "Track upload failed",
            )
            result.exceptionOrNull()?.let { return Result.failure(it) }
            dao.markSynced(batch.map { it.id })
            sent += batch.size
            if (batch.size < BATCH_SIZE) break
        }
        dao.deleteOlderThan(userId, System.currentTimeMillis() - RETENTION_MS)
        return Result.success(sent)
    }

    /** Keys are the TrackPoint field names; userId, synced and failReason stay local. */
    private fun toJson(point: TrackPoint): JSONObject = JSONObject()
        .put("syncClientId", point.syncClientId)
        .put("timestampMillis", point.timestampMillis)
        .put("latitude", point.latitude ?: JSONObject.NULL)
        .put("longitude", point.longitude ?: JSONObject.NULL)
        .put("accuracyMeters", point.accuracyMeters ?: JSONObject.NULL)
        .put("speedMps", point.speedMps ?: JSONObject.NULL)
        .put("bearingDegrees", point.bearingDegrees ?: JSONObject.NULL)
        .put("satellitesUsed", point.satellitesUsed ?: JSONObject.NULL)
        .put("isMock", point.isMock ?: JSONObject.NULL)
        .put("fastSampling", point.fastSampling ?: JSONObject.NULL)
        .put("sleepSampling", point.sleepSampling ?: JSONObject.NULL)
        .put("batteryPercent", point.batteryPercent ?: JSONObject.NULL)
        .put("isCharging", point.isCharging ?: JSONObject.NULL)
        .put("networkType", point.networkType ?: JSONObject.NULL)
        .put("vpnActive", point.vpnActive ?: JSONObject.NULL)
        .put("activityType", point.activityType ?: JSONObject.NULL)
        .put("activityConfidence", point.activityConfidence ?: JSONObject.NULL)
        .put("steps", point.steps ?: JSONObject.NULL)

    private companion object {
        const val TRACK_POINTS_URL = "https://api.service.example/api/track/points"
        const val BATCH_SIZE = 100
        /** Local rows are kept for a week; the server holds the history. */
        const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000
    }
}
