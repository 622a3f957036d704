package com.pridaro.lothub.data.video

import android.content.ContentResolver
import android.net.Uri
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.HubClient
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a lot's attached video clips through the hub:
 *
 *  1. calls the edge function `video-clips-reserve` to reserve the ordered set and
 *     get a signed upload URL per clip;
 *  2. uploads each clip's file to its signed URL with a plain PUT. The first failed
 *     clip ends the send;
 *  3. calls `video-clips-commit` with the order of the clips.
 */
class SendVideoClipsSource(
    private val hub: HubClient,
    internal val tokenStore: TokenStore,
    /** Compresses a clip on device when the chosen quality asks for it. */
    private val transcoder: VideoTranscoder,
    /** Resolves a `content://` clip URI to its bytes. */
    private val contentResolver: ContentResolver,
    /** App cache root — temp copies of clips are written under it. */
    private val cacheDir: File,
) {
    /** Separate client for the signed uploads, with a long write timeout for large files. */
    private val signedUploadClient: OkHttpClient by lazy {
        // The client is built lazily on first upload. The 300-second write timeout is there for
        // large clip bodies.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Runs [SendClipsBlock]: clips already uploaded are skipped, and each reserved clip id is
     * reported per client ref through [onClipReserved].
     *
     * @param dealerId the dealer that owns the lot; sent explicitly in the
     *   reserve and commit bodies.
     */
    suspend fun send(
        postingId: Long,
        dealerId: Long,
        clips: List<AttachedVideoClip>,
        quality: VideoQuality,
        onProgress: ((VideoSendStep) -> Unit)? = null,
        // Fired with (clientRef, clipId) once a clip is reserved, before its bytes upload.
        onClipReserved: ((clientRef: String, clipId: String) -> Unit)? = null,
        // Fired with the clientRef once a clip has uploaded.
        onClipUploaded: ((clientRef: String) -> Unit)? = null,
    ): VideoSendResult = withContext(Dispatchers.IO) {
        SendClipsBlock(clips, this@SendVideoClipsSource, onProgress, postingId, dealerId, onClipReserved, quality, onClipUploaded).send()
    }

    /** Calls video-clips-reserve; returns a slot per clip, or why there are none. */
    internal fun reserveSlots(
        postingId: Long,
        storeDealerId: Long,
        clips: List<AttachedVideoClip>,
        token: String,
    ): ReserveOutcome {
        val body = ReserveRequest(
            storeDealerId = storeDealerId,
            postingId = postingId,
            clips = clips.map {
                ReserveClip(
                    contentType = it.contentType,
                    sizeBytes = it.sizeBytes,
                    clientRef = it.clientRef,
                )
            },
        )
        val url = hub.baseUrl + "/functions/v1/video-clips-reserve"
        val json = hub.json.encodeToString(ReserveRequest.serializer(), body).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url(url).post(json)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .build()
        // An IOException from the call, or a decode error on a malformed body, is not caught here
        // and leaves send.
        return hub.client.newCall(request).execute().use { response ->
            when {
                // 403 is checked before isSuccessful so it maps to NotEnabled rather than a
                // generic failure.
                response.code == 403 -> ReserveOutcome.Forbidden
                !response.isSuccessful -> ReserveOutcome.Failed
                else -> {
                    // A blank body becomes "{}". It decodes with ok = null and is treated as a
                    // failure.
                    val text = response.body?.string().orEmpty().ifBlank { "{}" }
                    val parsed = hub.json.decodeFromString(ReserveResponse.serializer(), text)
                    // One slot without a clip_id or upload_url rejects the whole reservation. A
                    // reply with ok = true and no slots passes this check and ends as
                    // all_uploads_failed.
                    if (parsed.ok != true || parsed.slots.any { it.clipId.isBlank() || it.uploadUrl.isBlank() }) {
                        ReserveOutcome.Failed
                    } else ReserveOutcome.Ok(parsed.slots)
                }
            }
        }
    }

    /**
     * Uploads ONE clip's bytes to its reserved signed `upload_url`.
     *
     * When the quality asks for it the clip is transcoded on device first and the
     * re-encoded file uploads; otherwise, or if transcoding yields nothing, a cache
     * copy of the original uploads. Plain PUT with the clip's content type and an
     * upsert header. Returns true when the upload response is successful.
     */
    internal suspend fun uploadClip(
        signedUrl: String,
        clip: AttachedVideoClip,
        quality: VideoQuality,
        onBytes: ((sent: Long, total: Long) -> Unit)? = null,
    ): Boolean {
        // Both files are declared outside the try so the finally block can delete whichever was
        // created.
        var transcode: File? = null
        var copied: File? = null
        try {
            if (quality.transcodes) {
                transcode = transcoder.transcodeOrNull(clip.uri, quality)
            }
            // The transcoded file wins when there is one. Otherwise the URI is copied into the
            // cache, and copied records that copy so the finally block removes it.
            val srcFile = transcode ?: (copyUriToTemp(clip.uri) ?: return false).also { copied = it }
            // A missing or zero-length source is never uploaded.
            if (!srcFile.exists() || srcFile.length() <= 0L) return false
            val contentType = clip.contentType.ifBlank { "video/mp4" }
            val media = contentType.toMediaTypeOrNull() ?: VIDEO_MEDIA
            // Progress-reporting body when asked for; a plain file body if that can't be built.
            val body = runCatching<RequestBody> {
                if (onBytes == null) srcFile.asRequestBody(media)
                else ProgressRequestBody(srcFile, media, onBytes)
            }.getOrElse { srcFile.asRequestBody(media) }
            val request = Request.Builder()
                .url(signedUrl).put(body)
                .header("content-type", contentType)
                .header("x-upsert", "true")
                .build()
            // Any 2xx response counts as uploaded.
            return signedUploadClient.newCall(request).execute().use { it.isSuccessful }
        } finally {
            // Drop the temp files whatever the outcome.
            runCatching { transcode?.delete() }
            runCatching { copied?.delete() }
        }
    }

    /** True when the clip URI resolves to a non-empty readable file. */
    internal fun isReadableFile(uri: String): Boolean = runCatching {
        val parsed = Uri.parse(uri)
        // A URI with no scheme is treated as a plain file path. Every other scheme goes through
        // the ContentResolver.
        if (parsed.scheme == null || parsed.scheme == "file") {
            val path = parsed.path ?: return@runCatching false
            val f = File(path)
            f.exists() && f.length() > 0 && f.canRead()
        } else {
            val stream = contentResolver.openInputStream(parsed) ?: return@runCatching false
            // Reading a single byte is enough to prove the stream is non-empty.
            stream.use { it.read() != -1 }
        }
    }.getOrDefault(false)

    /** Copies a clip URI into the app cache for upload; null when it can't be read or is empty. */
    private fun copyUriToTemp(uri: String): File? {
        val dir = File(cacheDir, "videoclips").apply { mkdirs() }
        // A random name keeps concurrent uploads from overwriting each other's temp copy.
        val out = File(dir, "upload-${UUID.randomUUID()}.mp4")
        return try {
            // A null stream returns null. Open or copy errors are caught below, and any partial
            // file is deleted.
            val parsed = Uri.parse(uri).let { if (it.scheme == null) Uri.fromFile(File(it.path ?: uri)) else it }
            contentResolver.openInputStream(parsed)?.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            } ?: return null
            // An empty copy is deleted rather than returned.
            if (out.length() > 0) out else { out.delete(); null }
        } catch (e: Exception) { runCatching { out.delete() }; null }
    }

    internal fun commitOrder(
        postingId: Long,
        storeDealerId: Long,
        order: List<String>,
        token: String,
    ): VideoSendResult {
        val body = CommitRequest(
            storeDealerId = storeDealerId,
            postingId = postingId,
            order = order,
            replace = true,
        )
        val url = hub.baseUrl + "/functions/v1/video-clips-commit"
        val json = hub.json.encodeToString(CommitRequest.serializer(), body).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url(url).post(json)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .build()
        return hub.client.newCall(request).execute().use { response ->
            when {
                response.code == 403 -> VideoSendResult.NotEnabled
                // 403 never reaches this branch. For example, 409 gives a non-retryable stale_set
                // and 503 gives a retryable unavailable.
                !response.isSuccessful -> {
                    // 4xx is terminal for this attempt; any other failure is retryable.
                    VideoSendResult.Error(
                        if (response.code in 400..499) "stale_set" else "unavailable",
                        retryable = response.code !in 400..499,
                    )
                }
                else -> {
                    val text = response.body?.string().orEmpty().ifBlank { "{}" }
                    val parsed = hub.json.decodeFromString(CommitResponse.serializer(), text)
                    if (parsed.ok == true) {
                        // When the reply omits count, the number of committed clip_ids is used.
                        VideoSendResult.Sent(count = parsed.count ?: order.size)
                    } else {
                        VideoSendResult.Error("unexpected_response", retryable = false)
                    }
                }
            }
        }
    }

    internal sealed interface ReserveOutcome {
        data class Ok(val slots: List<ReserveSlot>) : ReserveOutcome
        data object Forbidden : ReserveOutcome
        data object Failed : ReserveOutcome
    }

    @Serializable
    private data class ReserveRequest(
        @SerialName("store_dealer_id") val storeDealerId: Long,
        @SerialName("posting_id") val postingId: Long,
        val clips: List<ReserveClip>,
    )

    @Serializable
    private data class ReserveClip(
        @SerialName("content_type") val contentType: String,
        @SerialName("size_bytes") val sizeBytes: Long? = null,
        @SerialName("client_ref") val clientRef: String? = null,
    )

    /**
     * ok is nullable so an absent flag counts as not ok.
     */
    @Serializable
    private data class ReserveResponse(
        val ok: Boolean? = null,
        val slots: List<ReserveSlot> = emptyList(),
    )

    /**
     * Missing fields decode to blank strings, which reserveSlots rejects.
     */
    @Serializable
    internal data class ReserveSlot(
        @SerialName("clip_id") val clipId: String = "",
        @SerialName("storage_path") val storagePath: String = "",
        @SerialName("upload_url") val uploadUrl: String = "",
        val token: String = "",
        @SerialName("client_ref") val clientRef: String? = null,
    )

    @Serializable
    private data class CommitRequest(
        @SerialName("store_dealer_id") val storeDealerId: Long,
        @SerialName("posting_id") val postingId: Long,
        val order: List<String>,
        val replace: Boolean,
    )

    @Serializable
    private data class CommitResponse(
        val ok: Boolean? = null,
        val count: Int? = null,
    )

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        val VIDEO_MEDIA = "video/mp4".toMediaType()
    }

}
