// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the public `app-updates` storage bucket — manifest.json describes the newest row of the
// stub-only table app_releases (seed-print.json), and each release's APK is served by its file name.
package com.pridaro.lothub.hub

import java.util.Base64
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val UPDATES = "object/public/app-updates/"

val UPDATE_STORAGE: Map<String, HubHandler> = mapOf(UPDATES to ::appUpdates)

private fun appUpdates(call: HubCall): HubReply {
    val name = call.request.path.substringAfter("/storage/v1/$UPDATES")
    val releases = call.tables.rows("app_releases")
    if (name == "manifest.json") {
        val latest = releases.maxByOrNull { it["version_code"].text()!!.toInt() } ?: notFound()
        return jsonReply(200, buildJsonObject {
            put("versionCode", latest["version_code"]!!)
            put("versionName", latest["version_name"]!!)
            put("apkUrl", "${call.request.baseUrl}/storage/v1/$UPDATES${latest["file"].text()}")
            put("notes", latest["notes"] ?: JsonNull)
            put("sizeBytes", apkBytes(latest).size)
        })
    }
    val release = releases.firstOrNull { it["file"].text() == name } ?: notFound()
    return HubReply(200, apkBytes(release), "application/vnd.android.package-archive")
}

/** The release's APK, kept in the row as base64 (`apk_base64`). */
private fun apkBytes(release: JsonObject): ByteArray = Base64.getDecoder().decode(release["apk_base64"].text().orEmpty())

private fun notFound(): Nothing =
    throw HubError(jsonReply(404, buildJsonObject { put("statusCode", "404"); put("error", "not_found"); put("message", "Object not found") }))
