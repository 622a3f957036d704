package com.pridaro.lothub.data.photolib

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import java.io.IOException

/**
 * Read-only access to the `vehicle_images` metadata table.
 *
 * Only active rows of the given dealer are requested (`status=eq.active`).
 *
 * Paginates with keyset pagination (`id=gt.<last page's final id>`, with
 * `order=id.asc&limit=PAGE_SIZE`) rather than `offset`. Requires `id` to be
 * stable and distinct per row.
 *
 * Pages until a short/empty page comes back, or until [MAX_PAGE_ITERATIONS]
 * pages have been fetched in one call.
 */
class VehicleImagesCatalogSource(private val hub: HubClient) {

    @Serializable
    private data class CatalogRow(
        val id: String = "",
        @SerialName("posting_id") val postingId: Long = 0,
        val position: Int = 0,
        @SerialName("storage_bucket") val storageBucket: String = DEFAULT_BUCKET,
        @SerialName("storage_path") val storagePath: String = "",
        val sha256: String? = null,
    ) {
        /**
         * Maps the row to a [CatalogPhoto] with the public URL of the image
         * (`{bucket}/{storage_path}`, falling back to [DEFAULT_BUCKET] for a
         * blank bucket) and of its thumbnail
         * (`vehicle-thumbs/{dealer_id}/{posting_id}/{id}.jpg`).
         */
        fun toCatalogPhoto(baseUrl: String, dealerId: Long): CatalogPhoto {
            // The constructor default only applies when the key is absent. An empty or whitespace
            // bucket sent by the server is replaced here.
            val bucket = storageBucket.ifBlank { DEFAULT_BUCKET }
            val publicUrl = "$baseUrl/storage/v1/object/public/$bucket/$storagePath"
            val thumbUrl = "$baseUrl/storage/v1/object/public/vehicle-thumbs/" +
                "$dealerId/$postingId/$id.jpg"
            return CatalogPhoto(id, postingId, position, bucket, storagePath, sha256, publicUrl, thumbUrl)
        }
    }

    /**
     * Returns the active `vehicle_images` rows of [dealerId] that have an id,
     * a storage path and a sha256, mapped to [CatalogPhoto]. Paginates in
     * [PAGE_SIZE]-row keyset steps (see class KDoc).
     */
    suspend fun listForStore(dealerId: Long): ApiResult<List<CatalogPhoto>> = withContext(Dispatchers.IO) {
        val select = "id,posting_id,position,storage_bucket,storage_path,sha256"
        val baseUrl = hub.baseUrl
        val filterQuery = "dealer_id=eq.$dealerId&status=eq.active&select=$select"

        try {
            val all = mutableListOf<CatalogRow>()
            var lastId: String? = null
            var pages = 0
            while (true) {
                // The counter is checked before each fetch, so one call makes at most 500 requests
                // (500,000 rows at 1000 per page). Hitting the cap still returns Success with only
                // the rows fetched so far.
                if (pages++ >= MAX_PAGE_ITERATIONS) break
                val url = buildString {
                    append("$baseUrl/rest/v1/vehicle_images?$filterQuery&order=id.asc&limit=$PAGE_SIZE")
                    if (lastId != null) append("&id=gt.$lastId")
                }
                val request = Request.Builder().url(url).get().build()
                val page: List<CatalogRow> = hub.client.newCall(request).execute().use { response ->
                    if (response.code != 200 && response.code != 206) {
                        // An error on any page discards the pages already collected.
                        return@withContext ApiResult.HttpError(
                            response.code,
                            "Server error (${response.code})",
                        )
                    }
                    // A missing or blank body counts as an empty page, which ends paging.
                    val body = response.body?.string().orEmpty().ifBlank { "[]" }
                    hub.json.decodeFromString(ListSerializer(CatalogRow.serializer()), body)
                }
                all += page
                // Only a full PAGE_SIZE-row page means more rows may follow;
                // anything shorter is the end of the result set.
                if (page.size < PAGE_SIZE) break
                // The cursor takes the last row's id as returned. It relies on `order=id.asc`, so
                // the next page starts strictly after everything already read.
                lastId = page.last().id
            }
            // Filtering happens after paging, so rows dropped here have still moved the cursor
            // forward.
            ApiResult.Success(
                all
                    .filter { it.id.isNotBlank() && it.storagePath.isNotBlank() && !it.sha256.isNullOrBlank() }
                    .map { it.toCatalogPhoto(baseUrl, dealerId) },
            )
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            // The -1 code marks failures without an HTTP status, such as a body that doesn't
            // decode.
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    private companion object {
        const val PAGE_SIZE = 1000
        // Upper bound on how many pages one listForStore call will fetch.
        const val MAX_PAGE_ITERATIONS = 500
        // Bucket used when a row has no storage bucket.
        const val DEFAULT_BUCKET = "vehicle-photos"
    }
}
