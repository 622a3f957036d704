/*
 * Answers whether a dealer has video enabled by querying the stores endpoint on an IO thread,
 * reading the first row's video_enabled flag and keeping true answers in a shared per-dealer map.
 */
package com.pridaro.lothub.data.video

import com.pridaro.lothub.data.net.HubClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.Request

class VideoConfigRepository(private val hub: HubClient) {

    // Cache dealer_id -> whether video is enabled. Only caches positives so an enable
    // takes effect without needing to clear a negative.
    private val enabledCache = ConcurrentHashMap<Long, Boolean>()

    suspend fun isEnabled(dealerId: Long): Boolean = withContext(Dispatchers.IO) {
        enabledCache[dealerId]?.let { return@withContext it }

        val url = "${hub.baseUrl}/rest/v1/stores?dealer_id=eq.$dealerId&select=video_enabled&limit=1"
        val request = Request.Builder()
            .url(url).get()
            .build()
        try {
            hub.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                // A missing or blank body becomes an empty JSON array, so decoding yields no rows
                // and the result is false.
                val body = resp.body?.string().orEmpty().ifBlank { "[]" }
                val rows = hub.json.decodeFromString<List<StoreVideoRow>>(body)
                // No row and a null flag both count as false.
                val enabled = rows.firstOrNull()?.videoEnabled == true
                if (enabled) enabledCache[dealerId] = true
                enabled
            }
        } catch (_: Exception) {
            // Any failure reads as disabled and is not cached, so the next call asks again.
            false
        }
    }

    @Serializable
    private data class StoreVideoRow(
        @SerialName("video_enabled") val videoEnabled: Boolean? = null,
    )
}
