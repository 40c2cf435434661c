/*
 * Sends a place to the group repository. It creates the place when none is given and updates the
 * given place otherwise. The name and coordinates are read from the supplied Compose states. Any
 * thrown exception becomes a failed Result, so callers only need to inspect the returned Result.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.runtime.MutableState
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.groups.Place
import com.yandex.mapkit.geometry.Point

/**
 * Сохраняет место (создание или обновление). Возвращает сохранённое [com.example.artzavod_gps_family_tracker.groups.Place] или ошибку.
 */
internal suspend fun savePlaceResult(
    place: Place?,
    authToken: String,
    primaryGroupId: Long,
    radiusMeters: Int,
    ids: List<Long>,
    sourceGroupId: Long?,
    nameState: MutableState<String>,
    pointState: MutableState<Point?>,
): Result<Place> {
    return try {
        // A new place always goes to the primary group and always gets the icon name "place".
        if (place == null) {
            // The point state must hold a value here; a null point makes the !! throw, and the
            // catch returns that as a failure.
            GroupRepository.createPlace(
                token = authToken,
                groupId = primaryGroupId,
                name = nameState.value,
                latitude = pointState.value!!.latitude,
                longitude = pointState.value!!.longitude,
                radiusMeters = radiusMeters,
                iconName = "place",
                groupIds = ids,
            )
        } else {
            // The update targets the source group when it is known and falls back to the primary
            // group otherwise; a blank stored icon name is replaced by "place".
            GroupRepository.updatePlace(
                token = authToken,
                groupId = sourceGroupId ?: primaryGroupId,
                placeId = place.id,
                name = nameState.value,
                latitude = pointState.value!!.latitude,
                longitude = pointState.value!!.longitude,
                radiusMeters = radiusMeters,
                iconName = place.iconName.ifBlank { "place" },
                groupIds = ids,
            )
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
