package com.pridaro.lothub.data.activity

import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reporta uma sessão de captura (`photographer_sessions`) ao hub.
 *
 * Best-effort: se não houver sessão registrada, não houver usuário logado, ou a rede falhar, a
 * sessão é descartada silenciosamente.
 * Roda no [scope] recebido (fire-and-forget).
 */
class SessionReporter(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val captureSessionStore: CaptureSessionStore,
    private val scope: CoroutineScope,
) {

    private val jsonMedia = "application/json".toMediaType()
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // The pattern writes a literal 'Z', so UTC is required: an openedAt of 1000 must format as
        // "1970-01-01T00:00:01.000Z" and not as local time.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** Finaliza e envia a sessão do [postingId] com a contagem de fotos/vídeos adicionados. */
    fun reportFinished(postingId: Long, dealerId: Long?, photosAdded: Int, videosAdded: Int) {
        val session = captureSessionStore.session(postingId) ?: return
        val openedAt = session.openedAt
        // A session without a positive start time is never sent.
        if (openedAt <= 0L) return
        if (sessionIdentity.userId == null) return // sem usuário, não há o que registrar

        // The end time is taken here, before launch, so waiting for an IO thread does not lengthen
        // the session.
        val finishedAt = System.currentTimeMillis()
        // If the clock went backwards, nothing is sent rather than a negative duration.
        if (finishedAt < openedAt) return
        scope.launch(Dispatchers.IO) {
            try {
                val payload = buildJsonObject {
                    // A null dealerId is sent as JSON null.
                    put("store_id", dealerId)
                    put("posting_id", postingId)
                    put("opened_at", synchronized(iso) { iso.format(Date(openedAt)) })
                    put("finished_at", synchronized(iso) { iso.format(Date(finishedAt)) })
                    put("photos_added", photosAdded)
                    put("videos_added", videosAdded)
                }.toString()
                val request = Request.Builder()
                    .url("${hub.baseUrl}/rest/v1/photographer_sessions")
                    .post(payload.toRequestBody(jsonMedia))
                    .header("Content-Type", "application/json")
                    .header("Prefer", "return=minimal")
                    .build()
                // use closes the response so the connection is released even though the body is
                // ignored.
                hub.client.newCall(request).execute().use { /* best-effort: a resposta não importa */ }
            } catch (e: Exception) {
                // best-effort: falhas são ignoradas
            }
        }
    }
}
