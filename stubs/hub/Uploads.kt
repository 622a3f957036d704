// Part of the stand-in for the app's backend (hub) server, used by tests and the start script:
// the upload side's edge functions — a car's listing photos (vehicle-images, vehicle-images-reserve,
// vehicle-images-commit) and video clips (video-clips-reserve, video-clips-commit) — over the
// vehicle_images and vehicle_video_clips tables and the storage objects (Storage.kt).
package com.pridaro.lothub.hub

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Most clips one car may hold. */
private const val MAX_CLIPS = 20

val UPLOAD_FUNCTIONS: Map<String, HubHandler> = mapOf(
    "vehicle-images" to ::vehicleImages,
    "vehicle-images-reserve" to ::reserveImages,
    "vehicle-images-commit" to ::commitImages,
    "video-clips-reserve" to ::reserveClips,
    "video-clips-commit" to ::commitClips,
)

/** The car's active photos by position, with public photo and thumbnail URLs; `found:false` for an unknown car. */
private fun vehicleImages(call: HubCall): HubReply {
    val body = call.body()
    val car = findVehicle(call, body)
    val photos = car?.let { activeRows(call, "vehicle_images", it) }.orEmpty()
    return jsonReply(200, buildJsonObject {
        put("enabled", true)
        put("found", car != null)
        put("count", photos.size)
        putJsonArray("photos") {
            for (p in photos) addJsonObject {
                val path = p["storage_path"].text().orEmpty()
                put("image_id", p["id"].text())
                put("position", p["position"].text()?.toIntOrNull())
                put("filename", p["filename"].text())
                put("url", publicObjectUrl(call.request.baseUrl, p["storage_bucket"].text() ?: PHOTOS_BUCKET, path))
                put("thumb_url", publicObjectUrl(call.request.baseUrl, THUMBS_BUCKET, path))
            }
        }
    })
}

/**
 * Reserves `count` new photo slots for the car: rows `reserved` at `<dealer>/<posting>/<image_id>.jpg`,
 * each with a signed upload URL. `keep_image_ids` must all be the car's (active, or reserved earlier)
 * — else 409.
 */
private fun reserveImages(call: HubCall): HubReply {
    val body = call.body()
    val car = findVehicle(call, body) ?: functionError(404, "vehicle_not_found")
    val count = body["count"].text()?.toIntOrNull()?.takeIf { it in 1..100 } ?: functionError(400, "bad_request")
    val own = carRows(call, "vehicle_images", car).filter { it["status"].text() != "deleted" }.mapNotNull { it["id"].text() }.toSet()
    if (!own.containsAll(body.strings("keep_image_ids"))) functionError(409, "unknown_image")
    val slots = List(count) { newRow(call, "vehicle_images", car, PHOTOS_BUCKET, "jpg", JsonObject(emptyMap())) }
    return jsonReply(200, buildJsonObject {
        put("ok", true)
        putJsonArray("slots") {
            for ((row, url, token) in slots) addJsonObject {
                put("image_id", row["id"].text())
                put("storage_path", row["storage_path"].text())
                put("upload_url", url)
                put("token", token)
            }
        }
    })
}

/**
 * Commits the car's full photo order: every id in `order` must be the car's active photo or a
 * reserved one whose bytes arrived (else 409, a stale arrangement). They become active at positions
 * 1..n, a new photo keeps `keys[i]` as its sha256 and gets its thumbnail; ids in `deleted` are
 * deleted; active photos named in neither list follow, in their old order. The car's photo count,
 * photo date and cover thumbnail follow the result. Replaying a commit gives the same result.
 */
private fun commitImages(call: HubCall): HubReply {
    val body = call.body()
    val car = findVehicle(call, body) ?: functionError(404, "vehicle_not_found")
    val order = body.strings("order")
    val keys = (body["keys"] as? JsonArray)?.map { it.text() }.orEmpty()
    val deleted = body.strings("deleted").toSet()
    if (order.isEmpty() && deleted.isEmpty()) functionError(400, "bad_request")
    val rows = call.tables.rows("vehicle_images")
    val mine = carRows(call, "vehicle_images", car).associateBy { it["id"].text() }
    val committable = order.all { id ->
        val row = mine[id]
        row != null && id !in deleted &&
            (row["status"].text() == "active" || (row["status"].text() == "reserved" && row["uploaded"].text() == "true"))
    }
    if (!committable || order.toSet().size != order.size) functionError(409, "stale_arrangement")
    val untouched = activeRows(call, "vehicle_images", car).map { it["id"].text() }.filter { it !in order && it !in deleted }
    val positions = (order + untouched).withIndex().associate { (i, id) -> id to i + 1 }
    for (i in rows.indices) {
        val id = rows[i]["id"].text()
        val changes = when {
            id in deleted && mine.containsKey(id) -> mapOf<String, JsonElement>("status" to JsonPrimitive("deleted"), "position" to JsonNull)
            id in positions -> buildMap<String, JsonElement> {
                put("status", JsonPrimitive("active"))
                put("position", JsonPrimitive(positions[id]))
                keys.getOrNull(order.indexOf(id))?.let { put("sha256", JsonPrimitive(it)) }
            }
            else -> continue
        }
        rows[i] = JsonObject(rows[i] + changes)
    }
    // Each photo's thumbnail: a copy of the uploaded bytes (the stand-in does not resize).
    for (id in order) {
        val path = mine[id]?.get("storage_path").text() ?: continue
        if (call.tables.storedObject(THUMBS_BUCKET, path) != null) continue
        call.tables.storedObject(PHOTOS_BUCKET, path)?.let { call.tables.uploaded()["$THUMBS_BUCKET/$path"] = it }
    }
    val active = activeRows(call, "vehicle_images", car)
    val cover = active.firstOrNull()?.get("storage_path").text()
    updateVehicle(call, car, mapOf(
        "photo_count" to JsonPrimitive(active.size),
        "photo_date" to JsonPrimitive(nowIso()),
        "thumbnail_url" to (cover?.let { JsonPrimitive(publicObjectUrl(call.request.baseUrl, THUMBS_BUCKET, it)) } ?: JsonNull),
    ))
    return jsonReply(200, buildJsonObject { put("ok", true); put("count", active.size) })
}

/** Reserves one clip slot per `clips` entry (echoing its `client_ref`); 403 `video_not_enabled` for a store without video. */
private fun reserveClips(call: HubCall): HubReply {
    val body = call.body()
    val car = videoCar(call, body)
    val clips = (body["clips"] as? JsonArray)?.map { it as? JsonObject ?: functionError(400, "bad_request") }.orEmpty()
    if (clips.isEmpty() || clips.size > MAX_CLIPS) functionError(400, "bad_request")
    val slots = clips.map { clip ->
        val fields = JsonObject(mapOf(
            "content_type" to (clip["content_type"] ?: JsonPrimitive("video/mp4")),
            "size_bytes" to (clip["size_bytes"] ?: JsonNull),
            "client_ref" to (clip["client_ref"] ?: JsonNull),
        ))
        newRow(call, "vehicle_video_clips", car, VIDEOS_BUCKET, "mp4", fields)
    }
    return jsonReply(200, buildJsonObject {
        put("ok", true)
        putJsonArray("slots") {
            for ((row, url, token) in slots) addJsonObject {
                put("clip_id", row["id"].text())
                put("storage_path", row["storage_path"].text())
                put("upload_url", url)
                put("token", token)
                put("client_ref", row["client_ref"] ?: JsonNull)
            }
        }
    })
}

/**
 * Commits the car's clip order: each id must be the car's active clip or a reserved one whose bytes
 * arrived (else 409, a stale set). They become active at positions 1..n; with `replace` the car's
 * other active clips become `replaced`.
 */
private fun commitClips(call: HubCall): HubReply {
    val body = call.body()
    val car = videoCar(call, body)
    val order = body.strings("order")
    val replace = body["replace"].text() == "true"
    val mine = carRows(call, "vehicle_video_clips", car).associateBy { it["id"].text() }
    val committable = order.isNotEmpty() && order.toSet().size == order.size && order.all { id ->
        val row = mine[id]
        row != null && (row["status"].text() == "active" || (row["status"].text() == "reserved" && row["uploaded"].text() == "true"))
    }
    if (!committable) functionError(409, "stale_set")
    val rows = call.tables.rows("vehicle_video_clips")
    for (i in rows.indices) {
        val id = rows[i]["id"].text()
        rows[i] = when {
            id in order -> JsonObject(rows[i] + mapOf("status" to JsonPrimitive("active"), "position" to JsonPrimitive(order.indexOf(id) + 1)))
            replace && mine.containsKey(id) && rows[i]["status"].text() == "active" ->
                JsonObject(rows[i] + mapOf("status" to JsonPrimitive("replaced"), "position" to JsonNull))
            else -> continue
        }
    }
    return jsonReply(200, buildJsonObject { put("ok", true); put("count", order.size) })
}

// ---- helpers ----

private fun functionError(status: Int, error: String): Nothing =
    throw HubError(jsonReply(status, buildJsonObject { put("error", error) }))

private fun HubCall.body(): JsonObject = request.json() as? JsonObject ?: functionError(400, "bad_request")

private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.map { it.text() ?: functionError(400, "bad_request") }.orEmpty()

/** The car with `posting_id`, when it is in `store_dealer_id` (if given); null otherwise. */
private fun findVehicle(call: HubCall, body: JsonObject): JsonObject? {
    val postingId = body["posting_id"].text()?.toLongOrNull() ?: functionError(400, "bad_request")
    val dealerId = body["store_dealer_id"]?.takeUnless { it is JsonNull }?.let { it.text()?.toLongOrNull() ?: functionError(400, "bad_request") }
    return call.tables.rows("vehicles").firstOrNull {
        it["posting_id"].text()?.toLongOrNull() == postingId && (dealerId == null || it["dealer_id"].text()?.toLongOrNull() == dealerId)
    }
}

/** The car of a clip call; 403 `video_not_enabled` unless its store has video switched on. */
private fun videoCar(call: HubCall, body: JsonObject): JsonObject {
    val car = findVehicle(call, body) ?: functionError(404, "vehicle_not_found")
    val store = call.tables.rows("stores").firstOrNull { it["dealer_id"].text() == car["dealer_id"].text() }
    if (store?.get("video_enabled").text() != "true") functionError(403, "video_not_enabled")
    return car
}

private fun carRows(call: HubCall, table: String, car: JsonObject): List<JsonObject> =
    call.tables.rows(table).filter { it["posting_id"].text() == car["posting_id"].text() }

private fun activeRows(call: HubCall, table: String, car: JsonObject): List<JsonObject> =
    carRows(call, table, car).filter { it["status"].text() == "active" }
        .sortedBy { it["position"].text()?.toIntOrNull() ?: Int.MAX_VALUE }

/** Inserts a `reserved` row for the car at `<dealer>/<posting>/<id>.<ext>`; returns it with its signed upload URL and token. */
private fun newRow(call: HubCall, table: String, car: JsonObject, bucket: String, ext: String, fields: JsonObject): Triple<JsonObject, String, String> {
    val id = UUID.randomUUID().toString()
    val path = "${car["dealer_id"].text()}/${car["posting_id"].text()}/$id.$ext"
    val row = JsonObject(fields + mapOf(
        "id" to JsonPrimitive(id),
        "dealer_id" to car["dealer_id"]!!,
        "posting_id" to car["posting_id"]!!,
        "status" to JsonPrimitive("reserved"),
        "position" to JsonNull,
        "storage_bucket" to JsonPrimitive(bucket),
        "storage_path" to JsonPrimitive(path),
        "uploaded" to JsonPrimitive(false),
        "created_at" to JsonPrimitive(nowIso()),
    ))
    call.tables.rows(table) += row
    val (url, token) = signedUpload(call.request.baseUrl, bucket, path)
    return Triple(row, url, token)
}

private fun updateVehicle(call: HubCall, car: JsonObject, changes: Map<String, JsonElement>) {
    val rows = call.tables.rows("vehicles")
    val i = rows.indexOfFirst { it["posting_id"].text() == car["posting_id"].text() }
    if (i >= 0) rows[i] = JsonObject(rows[i] + changes)
}
