/*
 * Fetches the signed-in user's staged photo records and finished sessions since a given timestamp,
 * returning them as ApiResult lists. Both public methods take the user id from sessionIdentity and
 * build a filtered, newest-first URL capped at 2000 rows. They then hand that URL to runReadList
 * on the IO dispatcher. runReadList performs the blocking OkHttp call and maps the outcome to
 * Success, HttpError or NetworkError.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder

/**
 * Aggregate reads for the logged-in photographer's own stats over a window.
 *
 * Lists are full PostgREST arrays, read with a dedicated reader capped at
 * `limit=2000` rows per request.
 */
class MyStatsRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
) {
    suspend fun myCarsSince(sinceIso: String): ApiResult<List<MyCarRow>> = withContext(Dispatchers.IO) {
        // With no user id, no request is sent; the -1 code marks a local failure rather than a
        // real HTTP status.
        val me = sessionIdentity.userId
            ?: return@withContext ApiResult.HttpError(-1, "Not signed in")
        // Encoding keeps a '+' in an ISO offset such as +02:00 from being read as a space in the
        // query string.
        val since = URLEncoder.encode(sinceIso, "UTF-8")
        val url = "${hub.baseUrl}/rest/v1/staged_photo_records" +
            "?created_by=eq.$me&created_at=gte.$since" +
            "&select=id,store_id,photo_count,created_at" +
            "&order=created_at.desc&limit=2000"
        runReadList(url, MyCarRow.serializer())
    }

    suspend fun mySessionsSince(sinceIso: String): ApiResult<List<MySessionRow>> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.userId
            ?: return@withContext ApiResult.HttpError(-1, "Not signed in")
        val since = URLEncoder.encode(sinceIso, "UTF-8")
        val url = "${hub.baseUrl}/rest/v1/photographer_sessions" +
            "?rep_id=eq.$me&finished_at=gte.$since" +
            "&select=opened_at,finished_at&order=finished_at.desc&limit=2000"
        runReadList(url, MySessionRow.serializer())
    }

    /**
     * This function does not suspend; callers wrap it in withContext(Dispatchers.IO) because
     * execute() blocks the thread.
     */
    private fun <T> runReadList(url: String, serializer: KSerializer<T>): ApiResult<List<T>> = try {
        val request = Request.Builder().url(url).get().build()
        hub.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                ApiResult.HttpError(response.code, "Server error (${response.code})")
            } else {
                // An empty or whitespace-only body decodes as an empty list instead of throwing.
                val rows = hub.json.decodeFromString(ListSerializer(serializer), text.ifBlank { "[]" })
                ApiResult.Success(rows)
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // JSON decoding failures end up here with code -1, because IOException is caught first.
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }
}
