/*
 * STAND-IN backend: places, each linked to one or more groups.
 *
 *   GET    /api/groups/{id}/places                 -> {"places"} linked to the group (members)
 *   GET    /api/groups/{id}/places/attachable      -> {"places"} of the viewer's other groups not linked here
 *   POST   /api/groups/{id}/places                 {name,latitude,longitude,radius_meters,icon_name,group_ids} -> {"place"}
 *   POST   /api/groups/{id}/places/attach          {place_id} -> {"place"}
 *   PUT    /api/groups/{id}/places/{placeId}       partial {name,latitude,longitude,radius_meters,icon_name,group_ids} -> {"place"}
 *   DELETE /api/groups/{id}/places/{placeId}       unlinks it from the group (deleted when no group is left)
 *   DELETE /api/groups/{id}/places/{placeId}?purge=1   deletes it everywhere
 * Linking a place to a group takes owning that group, and the group owner's plan caps places per
 * group (402 limit_places). A place is edited or deleted by its creator or the group's owner.
 */
package stub.backend

import java.time.Instant
import org.json.JSONObject

private fun placeJson(place: Place, groupId: Long): JSONObject = JSONObject()
    .put("id", place.id)
    .put("group_ids", jsonArray(place.groupIds))
    .put("group_id", if (groupId in place.groupIds) groupId else place.groupIds.first())
    .put("name", place.name)
    .put("latitude", place.latitude)
    .put("longitude", place.longitude)
    .put("radius_meters", place.radiusMeters)
    .put("icon_name", place.iconName)
    .put("created_by", place.createdBy)
    .put("created_at", Instant.ofEpochMilli(place.createdAt).toString())
    .put("updated_at", Instant.ofEpochMilli(place.updatedAt).toString())
    .put("view_allowed", true)

private fun placesGroup(call: Call, user: User): Group {
    val group = Db.groups[call.id(0)] ?: throw ApiError(404, "Group not found or places endpoint not available.")
    if (user.id !in group.memberIds) throw ApiError(403, "Access denied. Only group members can view places.")
    return group
}

/** Checks the user may link a place to each of these groups: owner, and room under the owner's plan. */
private fun checkLinkable(user: User, groupIds: Collection<Long>) {
    for (id in groupIds) {
        val group = Db.groups[id] ?: throw ApiError(404, "Group not found")
        if (group.ownerId != user.id) throw ApiError(403, "Only the group owner can do this.")
        val limit = planOf(group.ownerId).placesPerGroup
        if (Db.places.values.count { id in it.groupIds } >= limit) {
            throw limitError("limit_places", "The plan of \"${group.name}\" allows $limit place(s) per group.", true)
        }
    }
}

private fun groupIdsOf(body: JSONObject): List<Long>? {
    val array = body.optJSONArray("group_ids") ?: return null
    return (0 until array.length()).map { array.optLong(it) }.distinct()
}

private fun checkedPlace(call: Call, user: User, group: Group): Place {
    val place = Db.places[call.id(1)]?.takeIf { group.id in it.groupIds } ?: throw ApiError(404, "Place not found")
    if (place.createdBy != user.id && group.ownerId != user.id) throw ApiError(403, "Only the group owner can do this.")
    return place
}

private fun checkCoordinates(latitude: Double?, longitude: Double?, radius: Int?) {
    if (latitude != null && latitude !in -90.0..90.0) throw ApiError(422, "Check the entered data.")
    if (longitude != null && longitude !in -180.0..180.0) throw ApiError(422, "Check the entered data.")
    if (radius != null && radius <= 0) throw ApiError(422, "Check the entered data.")
}

internal fun Router.placeRoutes() {
    on("GET", "/api/groups/{n}/places") { call ->
        val group = placesGroup(call, call.user())
        ok(JSONObject().put("places", jsonArray(Db.places.values.filter { group.id in it.groupIds }.map { placeJson(it, group.id) })))
    }

    on("GET", "/api/groups/{n}/places/attachable") { call ->
        val user = call.user()
        val group = placesGroup(call, user)
        val mine = Db.groupsOf(user.id).map { it.id }.toSet()
        val places = Db.places.values.filter { group.id !in it.groupIds && it.groupIds.any { id -> id in mine } }
        ok(JSONObject().put("places", jsonArray(places.map { placeJson(it, group.id) })))
    }

    on("POST", "/api/groups/{n}/places") { call ->
        val user = call.user()
        val group = placesGroup(call, user)
        val body = call.json()
        val name = body.str("name")?.trim().orEmpty()
        val latitude = body.dbl("latitude")
        val longitude = body.dbl("longitude")
        val radius = body.int("radius_meters") ?: 100
        if (name.isEmpty()) throw ApiError(422, "Enter a name.")
        if (latitude == null || longitude == null) throw ApiError(422, "Check the entered data.")
        checkCoordinates(latitude, longitude, radius)
        val groupIds = groupIdsOf(body)?.ifEmpty { null } ?: listOf(group.id)
        checkLinkable(user, groupIds)
        val place = Place(
            Db.nextId("place"), name, latitude, longitude, radius,
            body.str("icon_name")?.ifBlank { null } ?: "place", user.id, now()
        )
        place.groupIds += groupIds
        Db.places[place.id] = place
        ok(JSONObject().put("place", placeJson(place, group.id)))
    }

    on("POST", "/api/groups/{n}/places/attach") { call ->
        val user = call.user()
        val group = placesGroup(call, user)
        val mine = Db.groupsOf(user.id).map { it.id }.toSet()
        val place = Db.places[call.json().long("place_id") ?: 0L]?.takeIf { it.groupIds.any { id -> id in mine } }
            ?: throw ApiError(404, "Place not found")
        if (group.id !in place.groupIds) {
            checkLinkable(user, listOf(group.id))
            place.groupIds += group.id
            place.updatedAt = now()
        }
        ok(JSONObject().put("place", placeJson(place, group.id)))
    }

    on("PUT", "/api/groups/{n}/places/{n}") { call ->
        val user = call.user()
        val group = placesGroup(call, user)
        val place = checkedPlace(call, user, group)
        val body = call.json()
        val name = body.str("name")?.trim()
        if (name != null && name.isEmpty()) throw ApiError(422, "Enter a name.")
        checkCoordinates(body.dbl("latitude"), body.dbl("longitude"), body.int("radius_meters"))
        val groupIds = groupIdsOf(body)
        if (groupIds != null) {
            if (groupIds.isEmpty()) throw ApiError(422, "Check the entered data.")
            checkLinkable(user, groupIds.filter { it !in place.groupIds })
        }
        name?.let { place.name = it }
        body.dbl("latitude")?.let { place.latitude = it }
        body.dbl("longitude")?.let { place.longitude = it }
        body.int("radius_meters")?.let { place.radiusMeters = it }
        body.str("icon_name")?.takeIf { it.isNotBlank() }?.let { place.iconName = it }
        groupIds?.let {
            place.groupIds.clear()
            place.groupIds += it
        }
        place.updatedAt = now()
        ok(JSONObject().put("place", placeJson(place, group.id)))
    }

    on("DELETE", "/api/groups/{n}/places/{n}") { call ->
        val user = call.user()
        val group = placesGroup(call, user)
        val place = checkedPlace(call, user, group)
        if (call.query["purge"] == "1") place.groupIds.clear() else place.groupIds.remove(group.id)
        if (place.groupIds.isEmpty()) Db.places.remove(place.id)
        ok(JSONObject().put("message", "Place deleted"))
    }
}
