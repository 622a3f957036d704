package com.pridaro.lothub.data.video

import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import java.net.URLEncoder

/**
 * Resolves which of the given clip ids are still **active** on the server (REST poll).
 * Any request or parse failure yields an empty set.
 */
class VideoServerReconciler(private val hub: HubClient) {

    // Only the first MAX_IDS ids are sent in the PostgREST `in.(...)` filter.
    suspend fun activeClipIds(reservedClipIds: Set<String>): Set<String> = withContext(Dispatchers.IO) {
        if (reservedClipIds.isEmpty()) return@withContext emptySet()
        // Set iteration order decides which ids are sent; ids past MAX_IDS are never returned, so
        // they read as inactive.
        val ids = reservedClipIds.take(MAX_IDS)
        try {
            // Each id is URL-encoded, so a comma inside an id becomes %2C and cannot split the
            // in.(...) list.
            val inList = ids.joinToString(",") { id -> URLEncoder.encode(id, "UTF-8") }
            val url = "${hub.baseUrl}/rest/v1/vehicle_video_clips?id=in.($inList)&status=eq.active&select=id,status"
            val req = Request.Builder().url(url).get().build()
            hub.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptySet()
                // A missing or blank body parses as an empty list instead of throwing.
                val body = resp.body?.string().orEmpty().ifBlank { "[]" }
                val rows = hub.json.decodeFromString(ListSerializer(ClipRow.serializer()), body)
                rows.filter { row -> row.status == "active" }.map { row -> row.id }.toSet()
            }
        } catch (_: Exception) {
            emptySet()
        }
    }

    @Serializable
    private data class ClipRow(val id: String, val status: String)

    private companion object {
        // Upper bound on ids queried per call.
        const val MAX_IDS = 200
    }
}
