/*
 * Runs read-only GET requests through the shared HubClient's HTTP client and JSON decoder, inside
 * withContext(Dispatchers.IO). Every request goes through runRestList, which turns each response
 * into an ApiResult: Success, HttpError or NetworkError. fetchStores calls fetchAllStores first
 * and then queries AutoClip configs to filter that list. If the config query fails, it falls back
 * to the unfiltered list.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/**
 * Store reads against the PostgREST `rest/v1` endpoints.
 */
class StoresRepository(private val hub: HubClient) {

    /** The signed-in user's profile (first row), or null. Mirrors GET /rest/v1/profiles. */
    suspend fun fetchProfile(): ApiResult<Profile?> = withContext(Dispatchers.IO) {
        val url = hub.baseUrl + "/rest/v1/profiles?select=full_name,role&limit=1"
        // An empty result list gives Success(null). Errors pass through unchanged.
        when (val list = runRestList(url, Profile.serializer())) {
            is ApiResult.Success -> ApiResult.Success(list.data.firstOrNull())
            is ApiResult.HttpError -> list
            is ApiResult.NetworkError -> list
        }
    }

    /** All stores, ordered by dealer name. Mirrors GET /rest/v1/stores. */
    suspend fun fetchAllStores(): ApiResult<List<Store>> = withContext(Dispatchers.IO) {
        val url = hub.baseUrl +
            "/rest/v1/stores?select=dealer_id,dealer_name,dealer_type,inventory_source&order=dealer_name"
        runRestList(url, Store.serializer())
    }

    /**
     * Stores that have an enabled AutoClip config, or whose inventory source is "csv" or "lesa".
     * If the config lookup fails, all stores are returned unfiltered.
     */
    suspend fun fetchStores(): ApiResult<List<Store>> = withContext(Dispatchers.IO) {
        val storesResult = fetchAllStores()
        // A failed store read returns at once, so the config query is never sent.
        if (storesResult !is ApiResult.Success) return@withContext storesResult

        val configUrl = hub.baseUrl +
            "/rest/v1/store_autoclip_config?select=store_id&enabled=eq.true&autoclip_dealer_id=not.is.null"

        when (val configResult = runRestList(configUrl, AutoClipConfigRow.serializer())) {
            is ApiResult.Success -> {
                // For example, config rows with storeId 7 and 9 keep stores 7 and 9. Stores whose
                // inventorySource exactly equals "csv" or "lesa" are also kept, and the match is
                // case-sensitive.
                val connectedIds = configResult.data.map { it.storeId }.toSet()
                ApiResult.Success(
                    storesResult.data.filter { store ->
                        store.dealerId in connectedIds ||
                            store.inventorySource == "csv" ||
                            store.inventorySource == "lesa"
                    }
                )
            }
            is ApiResult.HttpError -> storesResult
            is ApiResult.NetworkError -> storesResult
        }
    }

    /**
     * This call blocks the calling thread. The public callers run it only inside the IO
     * dispatcher.
     */
    private fun <T> runRestList(url: String, elementSerializer: KSerializer<T>): ApiResult<List<T>> {
        return try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response once the body has been read, on both the success and error
            // branches.
            hub.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A blank successful body decodes as an empty list instead of throwing.
                    ApiResult.Success(hub.json.decodeFromString(ListSerializer(elementSerializer), body.ifBlank { "[]" }))
                } else {
                    ApiResult.HttpError(response.code, "Server error (${response.code})")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            // IOException is caught first. Any other exception, such as a JSON decoding failure,
            // becomes HttpError with code -1.
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }
}
