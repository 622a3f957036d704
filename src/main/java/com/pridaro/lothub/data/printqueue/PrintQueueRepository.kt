package com.pridaro.lothub.data.printqueue

import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The print queue's hub side, through the sticker-api Edge Function: a vehicle's printable
 * documents (window sticker, Buyers Guide, addendum) and their options go into [store]; each
 * document is rendered to HTML by the hub and kept in [stickerCache] under the hub's decode
 * version, so a document rendered once still prints when the hub can't be reached.
 */
class PrintQueueRepository(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
    private val store: PrintQueueStore,
    private val activityTracker: ActivityTracker,
    private val uiPrefs: UiPrefs,
    private val stickerCache: StickerDocumentCache,
    private val scope: CoroutineScope,
) {
    /** Fetches [postingId]'s documents and options and queues the car, or updates its queued entry. */
    suspend fun enqueue(postingId: Long): ApiResult<EnqueueResult> {
        val r = call(
            buildJsonObject { put("action", "enqueue_vehicle"); put("posting_id", postingId) },
            EnqueueResult.serializer(),
        )
        if (r is ApiResult.Success) remember(r.data)
        return r
    }

    /** [enqueue] for several cars of one store in one request. */
    suspend fun requestTickets(dealerId: Long, postingIds: List<Long>): ApiResult<List<EnqueueResult>> {
        val r = call(
            buildJsonObject {
                put("action", "request_tickets")
                put("store_id", dealerId)
                putJsonArray("posting_ids") { postingIds.forEach { add(it) } }
            },
            ListSerializer(EnqueueResult.serializer()),
        )
        if (r is ApiResult.Success) r.data.forEach { remember(it) }
        return r
    }

    /**
     * One document as HTML, rendered by the hub with the background the user's print switch
     * asks for. Hub refusals (e.g. `msrp_changed` for an addendum) come back as the error's
     * message; without a connection the last cached copy is used.
     */
    suspend fun renderDocumentHtml(
        templateId: String,
        postingId: Long,
        buyersGuideOverrideId: String?,
        docType: String,
    ): ApiResult<String> {
        val backgroundOff = when (docType) {
            PrintQueueStore.WINDOW_STICKER_TYPE -> !uiPrefs.printWindowStickerBackground
            PrintQueueStore.BUYERS_GUIDE_TYPE -> !uiPrefs.printBuyersGuideBackground
            PrintQueueStore.ADDENDUM_TYPE -> !uiPrefs.printAddendumBackground
            else -> false
        }
        val key = StickerDocumentCache.Key(postingId, templateId, buyersGuideOverrideId, backgroundOff)
        val r = call(
            buildJsonObject {
                put("action", "render_document")
                put("posting_id", postingId)
                put("template_id", templateId)
                put("doc_type", docType)
                put("buyers_guide_template_id", buyersGuideOverrideId)
                put("background", !backgroundOff)
            },
            RenderedDocument.serializer(),
        )
        return when (r) {
            is ApiResult.Success -> {
                if (r.data.html.isBlank()) return ApiResult.HttpError(-1, "blank_document")
                withContext(Dispatchers.IO) {
                    stickerCache.write(key.copy(decodeVersion = r.data.decodeVersion), r.data.html)
                    stickerCache.sweep()
                }
                ApiResult.Success(r.data.html)
            }
            is ApiResult.NetworkError ->
                withContext(Dispatchers.IO) { stickerCache.readAnyVersion(key) }?.let { ApiResult.Success(it) } ?: r
            is ApiResult.HttpError -> r
        }
    }

    /** Drops the cached copies, fetches the car's documents again and renders every one; the count on success. */
    suspend fun redownloadDocuments(postingId: Long): ApiResult<Int> {
        forgetDocuments(postingId)
        return when (val r = enqueue(postingId)) {
            is ApiResult.Success -> renderAll(postingId)
            is ApiResult.HttpError -> r
            is ApiResult.NetworkError -> r
        }
    }

    /** Renders a queued car's documents into the cache again (fetching them first when it has none). */
    suspend fun refreshDocuments(postingId: Long) {
        val item = store.items.value[postingId] ?: return
        if (item.documents.isEmpty() && enqueue(postingId) !is ApiResult.Success) return
        renderAll(postingId)
    }

    /** Leaving a car: if it is queued, its documents are refreshed in the background. */
    fun prefetchOnLeave(postingId: Long) {
        scope.launch { refreshDocuments(postingId) }
    }

    /** Drops the car's cached documents (they no longer match what the hub would render). */
    fun forgetDocuments(postingId: Long) = stickerCache.invalidate(postingId)

    fun forgetAllDocuments() = stickerCache.clear()

    /** Renders every document of the queued car as it would print (window-sticker and guide overrides). */
    private suspend fun renderAll(postingId: Long): ApiResult<Int> {
        val item = store.items.value[postingId]
        val docs = item?.documents.orEmpty()
        if (docs.isEmpty()) return ApiResult.HttpError(-1, "no_documents")
        for (doc in docs) {
            val templateId = if (doc.docType == PrintQueueStore.WINDOW_STICKER_TYPE) {
                item?.windowStickerOverrideId ?: doc.templateId
            } else {
                doc.templateId
            }
            when (val r = renderDocumentHtml(templateId, postingId, item?.buyersGuideOverrideId, doc.docType)) {
                is ApiResult.Success -> Unit
                is ApiResult.HttpError -> return r
                is ApiResult.NetworkError -> return r
            }
        }
        return ApiResult.Success(docs.size)
    }

    /** Queues the car or updates its entry; the first documents a car gets count as a print-queue add. */
    private fun remember(r: EnqueueResult) {
        val before = store.items.value[r.postingId]
        if (before == null) {
            store.add(
                PrintQueueItem(
                    postingId = r.postingId,
                    vin = r.vin,
                    title = r.title,
                    addedAt = System.currentTimeMillis(),
                    documents = r.documents,
                    miles = r.miles,
                    buyersGuideOptions = r.buyersGuideOptions,
                    autoResolvedGuideName = r.autoResolvedGuide?.name,
                    windowStickerOptions = r.windowStickerOptions,
                ),
            )
        } else {
            store.setDocuments(
                r.postingId, r.documents, r.miles, r.buyersGuideOptions, r.autoResolvedGuide?.name, r.windowStickerOptions,
            )
        }
        if (before?.documents.isNullOrEmpty()) {
            activityTracker.track("print_enqueue", before?.dealerId, r.postingId.toString())
        }
    }

    /**
     * Posts [body] to sticker-api with the caller's token. The reply is `{ok:true, data}`;
     * an `error` field or a non-2xx status becomes an [ApiResult.HttpError] carrying the code.
     */
    private suspend fun <T> call(body: JsonObject, serializer: KSerializer<T>): ApiResult<T> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/sticker-api")
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val parsed = runCatching { hub.json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject }.getOrNull()
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
                if (!resp.isSuccessful || errField != null) {
                    return@withContext ApiResult.HttpError(resp.code, errField ?: "server_error")
                }
                val ok = (parsed?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                val dataEl = parsed?.get("data")
                if (!ok || dataEl == null) return@withContext ApiResult.HttpError(resp.code, "server_error")
                try {
                    ApiResult.Success(hub.json.decodeFromJsonElement(serializer, dataEl))
                } catch (e: Exception) {
                    ApiResult.HttpError(-1, "bad_response")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /** sticker-api's `render_document` reply. */
    @Serializable
    private data class RenderedDocument(
        val html: String,
        @SerialName("decode_version") val decodeVersion: String = StickerDocumentCache.UNKNOWN_VERSION,
    )

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
