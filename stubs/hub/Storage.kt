// Part of the stand-in for the app's backend (hub) server, used by tests and the start script:
// storage at /storage/v1 — public GET of objects in the public buckets and the signed upload PUT
// behind the upload_url that vehicle-images-reserve / video-clips-reserve hand out.
// Uploaded objects live in memory per server; seeded ones are files under stubs/hub/storage/<bucket>/<path>.
package com.pridaro.lothub.hub

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val PHOTOS_BUCKET = "vehicle-photos"
const val THUMBS_BUCKET = "vehicle-thumbs"
const val VIDEOS_BUCKET = "vehicle-videos"

/** Buckets anyone may read through `object/public/` (videos are written, never read back by the app). */
private val PUBLIC_BUCKETS = setOf(PHOTOS_BUCKET, THUMBS_BUCKET, "shoot-guide-wireframes")

/** Seeded objects, beside the default seed. */
private val SEEDED_OBJECTS = File(File(DEFAULT_SEED).parentFile, "storage")

/** How long a signed upload URL stays valid. */
private const val UPLOAD_TTL = 2 * 3600L

class StoredObject(val bytes: ByteArray, val contentType: String)

/** Uploaded objects, `bucket/path` -> bytes, per server (keyed by its tables). */
private val UPLOADED = Collections.synchronizedMap(WeakHashMap<Tables, MutableMap<String, StoredObject>>())

private val uploadKey = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")

val STORAGE_ROUTES: Map<String, HubHandler> = mapOf(
    "object/public/" to ::publicGet,
    "object/upload/sign/" to ::signedPut,
)

fun Tables.uploaded(): MutableMap<String, StoredObject> = UPLOADED.getOrPut(this) { mutableMapOf() }

/** The object at [bucket]/[path]: uploaded, else seeded, else null. */
fun Tables.storedObject(bucket: String, path: String): StoredObject? =
    uploaded()["$bucket/$path"] ?: File(SEEDED_OBJECTS, "$bucket/$path").takeIf { it.isFile && !path.contains("..") }
        ?.let { StoredObject(it.readBytes(), contentTypeOf(path)) }

fun publicObjectUrl(baseUrl: String, bucket: String, path: String) = "$baseUrl/storage/v1/object/public/$bucket/$path"

/** A signed upload URL for [bucket]/[path] and its token. */
fun signedUpload(baseUrl: String, bucket: String, path: String): Pair<String, String> {
    val claim = "$bucket/$path:${Instant.now().epochSecond + UPLOAD_TTL}"
    val token = "${b64(claim.toByteArray())}.${b64(hmac(claim))}"
    return "$baseUrl/storage/v1/object/upload/sign/$bucket/$path?token=$token" to token
}

private fun publicGet(call: HubCall): HubReply {
    if (call.request.method != "GET" && call.request.method != "HEAD") storageError(405, "Method not allowed")
    val (bucket, path) = bucketAndPath(call.request.path.substringAfter("/object/public/"))
    if (bucket !in PUBLIC_BUCKETS) storageError(400, "Bucket not found")
    val obj = call.tables.storedObject(bucket, path) ?: storageError(404, "Object not found")
    return HubReply(200, obj.bytes, obj.contentType)
}

/**
 * `PUT object/upload/sign/<bucket>/<path>?token=…`: the token must be ours, unexpired and for this
 * very path. An existing object is only replaced with `x-upsert: true`. The reserved image or clip
 * row stored at that path is marked uploaded.
 */
private fun signedPut(call: HubCall): HubReply {
    val req = call.request
    if (req.method != "PUT" && req.method != "POST") storageError(405, "Method not allowed")
    val key = req.path.substringAfter("/object/upload/sign/")
    val (bucket, path) = bucketAndPath(key)
    val parts = req.param("token")?.split('.')
    val claim = parts?.takeIf { it.size == 2 }?.let { runCatching { String(Base64.getUrlDecoder().decode(it[0])) }.getOrNull() }
    if (claim == null || !MessageDigest.isEqual(b64(hmac(claim)).toByteArray(), parts[1].toByteArray())) {
        storageError(400, "invalid signature", "InvalidSignature")
    }
    if (claim.substringBeforeLast(':') != key) storageError(400, "token is for another object", "InvalidSignature")
    if ((claim.substringAfterLast(':').toLongOrNull() ?: 0) <= Instant.now().epochSecond) storageError(400, "jwt expired", "InvalidJWT")
    val objects = call.tables.uploaded()
    if (call.tables.storedObject(bucket, path) != null && req.header("x-upsert") != "true") {
        storageError(409, "The resource already exists", "Duplicate")
    }
    objects[key] = StoredObject(req.body, req.header("Content-Type") ?: contentTypeOf(path))
    val table = when (bucket) {
        PHOTOS_BUCKET -> "vehicle_images"
        VIDEOS_BUCKET -> "vehicle_video_clips"
        else -> null
    }
    if (table != null) {
        val rows = call.tables.rows(table)
        rows.indices.filter { rows[it]["storage_path"].text() == path }
            .forEach { rows[it] = JsonObject(rows[it] + ("uploaded" to JsonPrimitive(true))) }
    }
    return jsonReply(200, buildJsonObject { put("Key", key) })
}

private fun bucketAndPath(key: String): Pair<String, String> {
    val bucket = key.substringBefore('/')
    val path = key.substringAfter('/', "")
    if (bucket.isEmpty() || path.isEmpty()) storageError(400, "Invalid key: $key")
    return bucket to path
}

private fun storageError(status: Int, message: String, error: String = if (status == 404) "not_found" else "Error"): Nothing =
    throw HubError(jsonReply(status, buildJsonObject {
        put("statusCode", status.toString())
        put("error", error)
        put("message", message)
    }))

private fun contentTypeOf(path: String) = when (path.substringAfterLast('.').lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "mp4" -> "video/mp4"
    else -> "application/octet-stream"
}

private fun hmac(s: String): ByteArray = Mac.getInstance("HmacSHA256").apply { init(uploadKey) }.doFinal(s.toByteArray())

private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
