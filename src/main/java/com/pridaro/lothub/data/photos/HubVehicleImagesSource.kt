/*
 * Fetches a vehicle's listing photos from a hub HTTP function and maps the reply to ListingPhotos
 * states. Both public methods go through fetchListing. It runs on the IO dispatcher and looks up
 * the vehicle row first, then the access token, then POSTs a JSON body and decodes the JSON reply.
 * Errors thrown along the way, including a malformed reply, are caught by the public methods.
 * Coroutine cancellation is rethrown so it still propagates.
 */
package com.pridaro.lothub.data.photos

import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Loads a vehicle's existing listing photos from the Hub `vehicle-images`
 * function, authenticated with the stored access token.
 *
 * The hub function is given the vehicle's store id, read from the Hub
 * `vehicles` row via [VehiclesRepository]; when it isn't known the request
 * omits `store_dealer_id`.
 *
 * Best-effort: on any failure [forVehicle] returns an empty list, while
 * [listingPhotos] distinguishes an empty listing from a hub failure.
 */
class HubVehicleImagesSource(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
    private val vehicles: VehiclesRepository,
) : ExistingPhotosSource {

    /**
     * Disabled, Empty and Unavailable all become an empty list here, and only Available yields
     * photos.
     */
    override suspend fun forVehicle(postingId: Long): List<VehiclePhoto> =
        (runCatching { fetchListing(postingId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() as? ListingPhotos.Available)
            ?.photos.orEmpty()

    /**
     * Exceptions from the lookup, the network call or the JSON decode map to Unavailable.
     * CancellationException is rethrown first, so cancelling the caller's coroutine is not
     * swallowed.
     */
    override suspend fun listingPhotos(postingId: Long): ListingPhotos =
        runCatching { fetchListing(postingId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse { ListingPhotos.Unavailable }

    // Reads the vehicle's Hub `vehicles` row to obtain its store id for the
    // vehicle-images call.
    private suspend fun fetchListing(postingId: Long): ListingPhotos = withContext(Dispatchers.IO) {
        // Any result other than ApiResult.Success ends the call as Unavailable before the token is
        // read or a request is sent.
        val vehicle = (vehicles.getVehicle(postingId) as? ApiResult.Success)?.data
            ?: return@withContext ListingPhotos.Unavailable
        val token = tokenStore.getAccessToken()
        // A null token and a blank token are both treated as missing.
        if (token.isNullOrBlank()) return@withContext ListingPhotos.Unavailable

        val body = hub.json.encodeToString(
            VehicleImagesRequest.serializer(),
            VehicleImagesRequest(postingId = postingId, storeDealerId = vehicle.dealerId),
        ).toRequestBody(JSON_MEDIA)

        val request = Request.Builder()
            .url("${hub.baseUrl}/functions/v1/vehicle-images")
            .post(body)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .build()

        // execute blocks the thread, which is why the body runs under Dispatchers.IO. use closes
        // the response on every return path, including the early Unavailable.
        hub.client.newCall(request)
            .execute()
            .use { resp ->
                if (!resp.isSuccessful) return@withContext ListingPhotos.Unavailable
                // A missing or blank body becomes "{}". That decodes to all defaults (enabled and
                // found true, no photos), so it ends as Empty rather than a parse error.
                val response = resp.body?.string().orEmpty().ifBlank { "{}" }

                val parsed = hub.json.decodeFromString(VehicleImagesResponse.serializer(), response)
                // enabled is checked before found, so a reply with both false is Disabled.
                when {
                    !parsed.enabled -> ListingPhotos.Disabled
                    !parsed.found -> ListingPhotos.Empty
                    else -> {
                        // Entries with a blank url or a missing or blank image id are dropped, and
                        // the rest are sorted by position, so positions 3, 0, 1 come out as 0, 1,
                        // 3. The thumbnail falls back to the full url when thumb_url is absent or
                        // blank.
                        val photos = parsed.photos
                            .filter { it.url.isNotBlank() && !it.imageId.isNullOrBlank() }
                            .sortedBy { it.position }
                            .map {
                                VehiclePhoto(
                                    it.filename?.takeIf(String::isNotBlank).orEmpty(),
                                    it.position,
                                    it.thumbUrl?.takeIf(String::isNotBlank) ?: it.url,
                                    it.url,
                                    PhotoOrigin.EXISTING,
                                    null,
                                    it.imageId,
                                )
                            }
                        // If every entry was filtered out, the result is Empty rather than an
                        // Available with no photos.
                        if (photos.isNotEmpty()) ListingPhotos.Available(photos) else ListingPhotos.Empty
                    }
                }
            }
    }

    @Serializable
    private data class VehicleImagesRequest(
        @SerialName("posting_id") val postingId: Long,
        @SerialName("store_dealer_id") val storeDealerId: Long? = null,
    )

    /**
     * Every field has a default, so a reply that omits any of them still decodes.
     */
    @Serializable
    private data class VehicleImagesResponse(
        val enabled: Boolean = true,
        val found: Boolean = true,
        val count: Int = 0,
        val photos: List<VehicleImagePhoto> = emptyList(),
    )

    @Serializable
    private data class VehicleImagePhoto(
        @SerialName("image_id") val imageId: String? = null,
        val position: Int = 0,
        val filename: String? = null,
        val url: String = "",
        @SerialName("thumb_url") val thumbUrl: String? = null,
    )

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
