package com.pridaro.lothub.data.photos

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends a vehicle posting's photo arrangement as one whole: reserves signed upload
 * slots for the new photos, uploads each one resized, then commits the final order
 * in a single call.
 */
class SendListingPhotosSource(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
    private val vehicles: VehiclesRepository,
    private val contentResolver: ContentResolver,
) {

    /** Transport for the signed-URL PUTs, with timeouts sized for large photo uploads. */
    private val signedUploadClient: OkHttpClient by lazy {
        // Built on first upload and kept apart from hub.client so slow PUTs get longer timeouts.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    /**
     * One entry of the full arrangement, in displayed order. [Arranged.Existing] is
     * an already-attached photo (by image id) the seller kept; [Arranged.New] is a
     * fresh URI to upload.
     */
    sealed interface Arranged {
        data class Existing(val imageId: String) : Arranged
        data class New(
            val uri: String,
            val mediaId: Long? = null,
        ) : Arranged
    }

    /**
     * Send the full arrangement as one commit, reporting each [SendStep] via [onProgress]:
     * identify → reserve → upload → commit. [deleted] is the image ids removed this session.
     * [prepared] resumes a persisted send on retry — reserved/uploaded entries are reused, never
     * re-reserved/re-uploaded; [onUploadStarting] gets the plan once its slots are reserved, before
     * any upload. No retry around the commit.
     */
    suspend fun send(
        postingId: Long,
        arrangement: List<Arranged>,
        deleted: List<String> = emptyList(),
        prepared: PreparedSend? = null,
        onUploaded: ((internalId: String, contentKey: String) -> Unit)? = null,
        onUploadStarting: ((PreparedSend) -> Unit)? = null,
        onProgress: ((SendStep) -> Unit)? = null,
    ): SendAttempt = withContext(Dispatchers.IO) {
        // A persisted plan takes precedence, and arrangement is then ignored.
        val plan = prepared ?: prepare(arrangement)
        // A send that only deletes kept images is allowed.
        if (plan.entries.isEmpty() && deleted.isEmpty()) {
            return@withContext SendAttempt(SendResult.Error("no_photos", retryable = false), plan)
        }
        if (plan.entries.any { it is SendPlanEntry.Kept && it.imageId.isBlank() }) {
            return@withContext SendAttempt(SendResult.Error("not_keepable", retryable = false), plan)
        }

        // Callbacks are wrapped so a throwing listener cannot abort the send.
        runCatching { onProgress?.invoke(SendStep.CheckingSignIn) }
        val token = tokenStore.ensureFresh(hub)
        if (token.isNullOrBlank()) {
            return@withContext SendAttempt(SendResult.Error("auth", retryable = false), plan)
        }
        val vehicle = (vehicles.getVehicle(postingId) as? ApiResult.Success)?.data
            ?: return@withContext SendAttempt(SendResult.Error("unavailable", retryable = true), plan)
        val storeDealerId = vehicle.dealerId
            ?: return@withContext SendAttempt(SendResult.Error("unknown_dealer", retryable = false), plan)
        runCatching { onProgress?.invoke(SendStep.Identifying) }

        // Resume state: reserved/uploaded entries are reused as-is.
        val uploadedIds = plan.uploadedIds.toMutableSet()
        // fresh also matches entries that have no internal id yet. pending only matches entries that
        // have one.
        fun fresh(n: SendPlanEntry.New) = n.internalId == null || n.internalId !in uploadedIds
        fun pending(n: SendPlanEntry.New) = n.internalId != null && n.internalId !in uploadedIds

        // Reserve all fresh slots in a single call; already-uploaded internal ids are passed along
        // as the images to keep.
        var entries = plan.entries
        val reservedNow = entries.filterIsInstance<SendPlanEntry.New>().filter(::fresh)
        if (reservedNow.isNotEmpty()) {
            val keepImageIds = entries.filterIsInstance<SendPlanEntry.New>()
                .mapNotNull { it.internalId }
                .filter { it in uploadedIds }
            val slots = runCatching {
                reserveSlots(postingId, storeDealerId, reservedNow.size, keepImageIds, token)
            }.getOrNull()
            // A short or failed reservation returns the plan without the new slots, so the next
            // attempt reserves them again.
            if (slots == null || slots.size != reservedNow.size) {
                return@withContext SendAttempt(
                    SendResult.Error("unavailable", retryable = true),
                    plan.copy(uploadedIds = uploadedIds),
                )
            }
            // The slots are handed out in the same order reservedNow was filtered. The size check
            // above means next() always has a slot to return.
            val it = slots.iterator()
            entries = entries.map { e ->
                if (e is SendPlanEntry.New && fresh(e)) {
                    val slot = it.next()
                    e.copy(internalId = slot.imageId, signedUrl = slot.uploadUrl)
                } else {
                    e
                }
            }
            // Report the reservation before uploading so a resumed send reuses the stored slots.
            runCatching { onUploadStarting?.invoke(plan.copy(entries = entries, uploadedIds = uploadedIds)) }
        }
        val workingPlan = plan.copy(entries = entries, uploadedIds = uploadedIds)

        // Upload each pending new photo in turn; the content keys are collected and reported
        // via [onUploaded].
        val computedKeys = HashMap<String, String>()
        // The entries with the just-uploaded keys folded in. Only keys that are still missing are
        // filled in. Keys already in the plan stay as they are.
        fun withComputedKeys() = entries.map {
            if (it is SendPlanEntry.New && it.contentKey == null)
                it.internalId?.let(computedKeys::get)?.let { key -> it.copy(contentKey = key) } ?: it else it
        }
        val pendingUploads = entries.filterIsInstance<SendPlanEntry.New>().filter(::pending)
        var retryBudget = UPLOAD_RETRY_BUDGET
        pendingUploads.forEachIndexed { index, n ->
            runCatching { onProgress?.invoke(SendStep.Uploading(index + 1, pendingUploads.size)) }
            val url = n.signedUrl
                ?: return@withContext SendAttempt(
                    SendResult.Error("missing_files", retryable = true),
                    workingPlan.copy(uploadedIds = uploadedIds),
                )
            // Up to three attempts per photo, waiting UPLOAD_RETRY_BACKOFF_MS between them; the
            // shared retryBudget limits the retries of the whole upload phase.
            var contentKey: String? = null
            for (attempt in 1..UPLOAD_ATTEMPTS_PER_PHOTO) {
                contentKey = runCatching { uploadToSignedUrl(url, n.uri) }.getOrNull()
                // Stop without waiting once the photo has a key, it has had three attempts, or the
                // shared budget is spent. Each retry uses one unit of the budget of 12. Six photos
                // that each need two retries use it all up, and every later photo then gets a single
                // attempt.
                if (contentKey != null || attempt >= UPLOAD_ATTEMPTS_PER_PHOTO || retryBudget <= 0) break
                retryBudget--
                delay(UPLOAD_RETRY_BACKOFF_MS[attempt - 1])
            }
            if (contentKey == null) {
                return@withContext SendAttempt(
                    SendResult.Error("missing_files", retryable = true),
                    workingPlan.copy(entries = withComputedKeys(), uploadedIds = uploadedIds),
                )
            }
            // pending only matches entries with an internal id, so this cannot throw.
            val internalId = n.internalId!!
            computedKeys[internalId] = contentKey
            // Record the upload so a resumed send skips this photo.
            uploadedIds += internalId
            runCatching { onUploaded?.invoke(internalId, contentKey) }
        }

        // One commit: the final order (kept image id / new internal id), the removed kept images
        // and, for new photos, their content keys.
        runCatching { onProgress?.invoke(SendStep.SendingList) }
        val order = ArrayList<String>(entries.size)
        // keys runs parallel to order, with null at each kept image's position.
        val keys = ArrayList<String?>(entries.size)
        for (e in entries) {
            when (e) {
                is SendPlanEntry.Kept -> { order += e.imageId; keys += null }
                is SendPlanEntry.New -> {
                    val id = e.internalId ?: return@withContext SendAttempt(
                        SendResult.Error("missing_files", retryable = true),
                        workingPlan.copy(uploadedIds = uploadedIds),
                    )
                    order += id
                    // Prefer the key carried in the plan (resumed photos) over the fresh one.
                    keys += e.contentKey ?: computedKeys[id]
                }
            }
        }
        // Fold the just-uploaded keys back into the returned plan.
        val finalEntries = withComputedKeys()
        val finalPlan = workingPlan.copy(entries = finalEntries, uploadedIds = uploadedIds)
        // A throwing commit becomes a retryable error. finalPlan still records every upload, so a
        // retry only repeats the commit.
        val commitResult = runCatching {
            commitOrder(postingId, storeDealerId, order, keys, deleted, token)
        }.getOrElse { SendResult.Error("unavailable", retryable = true) }
        SendAttempt(commitResult, finalPlan)
    }

    /**
     * Builds a fresh [PreparedSend] for [arrangement]: a new send id and a 1-based
     * plan, with nothing uploaded yet. No I/O.
     */
    fun prepare(arrangement: List<Arranged>): PreparedSend {
        // Each call makes a new send id, so repeated prepares never share one.
        val sendId = "save-${UUID.randomUUID()}"
        val plan = arrangement.mapIndexed { index, item ->
            when (item) {
                is Arranged.Existing ->
                    SendPlanEntry.Kept(position = index + 1, imageId = item.imageId)
                is Arranged.New ->
                    SendPlanEntry.New(position = index + 1, uri = item.uri, mediaId = item.mediaId)
            }
        }
        return PreparedSend(sendId, plan, emptySet())
    }

    /** Reserve [count] signed slots; null unless every slot has an image id and upload URL. */
    private fun reserveSlots(
        postingId: Long,
        storeDealerId: Long,
        count: Int,
        keepImageIds: List<String>,
        token: String,
    ): List<ReserveSlot>? {
        val bodyJson = hub.json.encodeToString(
            ReserveRequest.serializer(),
            ReserveRequest(postingId, storeDealerId, count, keepImageIds),
        )
        val request = Request.Builder()
            .url("${hub.baseUrl}/functions/v1/vehicle-images-reserve")
            .post(bodyJson.toRequestBody(JSON_MEDIA))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .build()
        hub.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // A blank body decodes as {}, leaving ok null, so the reservation yields null.
            val text = response.body?.string().orEmpty().ifBlank { "{}" }
            val parsed = hub.json.decodeFromString(ReserveResponse.serializer(), text)
            if (parsed.ok != true) return null
            val slots = parsed.slots
            // all() is true on an empty list. A short or empty slot list is caught by the caller's
            // size check.
            return if (slots.all { it.imageId.isNotBlank() && it.uploadUrl.isNotBlank() }) slots else null
        }
    }

    /** PUT [uri] to [signedUrl], returning the bytes' content-key on 2xx. */
    private fun uploadToSignedUrl(signedUrl: String, uri: String): String? {
        val original = contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() } ?: return null
        if (original.isEmpty()) return null
        // The content key is the hash of the original bytes, before any resize.
        val contentKey = sha256Hex(original)
        // If resizing throws, the original bytes are sent unchanged under the same JPEG content
        // type.
        val bytes = runCatching { resizeForUpload(original) }.getOrElse { original }
        if (bytes.isEmpty()) return null
        val request = Request.Builder()
            .url(signedUrl)
            .put(bytes.toRequestBody(JPEG_MEDIA))
            .header("content-type", "image/jpeg")
            // Overwrite any object an earlier attempt left at this path.
            .header("x-upsert", "true")
            .build()
        signedUploadClient.newCall(request).execute().use { response ->
            return if (response.isSuccessful) contentKey else null
        }
    }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { b -> "%02x".format(b) }

    /**
     * Commit the final order. A 4xx means the arrangement is stale (not retryable);
     * any other failure is reported as retryable.
     */
    private fun commitOrder(
        postingId: Long,
        storeDealerId: Long,
        order: List<String>,
        keys: List<String?>,
        deleted: List<String>,
        token: String,
    ): SendResult {
        val bodyJson = hub.json.encodeToString(
            CommitRequest.serializer(),
            CommitRequest(postingId, storeDealerId, order, keys, deleted),
        )
        val request = Request.Builder()
            .url("${hub.baseUrl}/functions/v1/vehicle-images-commit")
            .post(bodyJson.toRequestBody(JSON_MEDIA))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .build()
        hub.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A 4xx is reported as not retryable. Any other non-2xx status counts as retryable
                // "unavailable".
                return if (response.code in 400..499) {
                    SendResult.Error("stale_arrangement", false)
                } else {
                    SendResult.Error("unavailable", true)
                }
            }
            val text = response.body?.string().orEmpty().ifBlank { "{}" }
            return mapResponse(hub.json.decodeFromString(CommitResponse.serializer(), text), order.size)
        }
    }

    private fun mapResponse(r: CommitResponse, committedCount: Int): SendResult =
        if (r.ok == true) {
            // Without a count from the server, the number of committed entries is reported
            // instead.
            SendResult.Sent(duplicate = false, count = r.count ?: committedCount)
        } else {
            // A missing or false ok is treated as not retryable.
            SendResult.Error("unexpected_response", false)
        }

    /** Downscale and EXIF-rotate [source] to fit 1600×1200 (either orientation), re-encoded as JPEG. */
    private fun resizeForUpload(source: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        val rawW = bounds.outWidth
        val rawH = bounds.outHeight
        // Bytes that cannot be decoded as an image are sent as they are.
        if (rawW <= 0 || rawH <= 0) return source

        // Missing or unreadable EXIF is treated as orientation 1.
        val orientation =
            runCatching { ExifInterface(source.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
                .getOrDefault(1)
        // Orientations 5–8 include a quarter turn, so the displayed width and height are the raw
        // ones swapped.
        val rotatesDims = orientation == 6 || orientation == 8 || orientation == 5 || orientation == 7
        val dispW = if (rotatesDims) rawH else rawW
        val dispH = if (rotatesDims) rawW else rawH

        val capW: Int
        val capH: Int
        // The cap box follows the displayed shape: landscape 1600×1200, portrait 1200×1600.
        if (dispW >= dispH) { capW = CAP_LONG; capH = CAP_SHORT } else { capW = CAP_SHORT; capH = CAP_LONG }
        // Capped at 1.0 so a photo is never upscaled.
        val scale = minOf(capW.toDouble() / dispW, capH.toDouble() / dispH, 1.0)
        // Already within the cap, the original bytes go out untouched: no EXIF rotation and no
        // re-encode.
        if (scale >= 1.0) return source

        val targetLongest = maxOf(dispW, dispH) * scale
        var sample = 1
        val longest = maxOf(rawW, rawH)
        // Halves the decode by powers of two while the sampled longest side stays at least twice
        // the target. For example, with 8000×6000 the scale is 0.2 and the target is 1600; 8000/2
        // = 4000 ≥ 3200 gives sample 2, and 8000/4 = 2000 stops the loop. That leaves a 4000×3000
        // decode for the exact scale below.
        while (longest / (sample * 2) >= targetLongest * 2) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, opts) ?: return source
        return try {
            val m = Matrix()
            when (orientation) {
                2 -> m.postScale(-1f, 1f)
                3 -> m.postRotate(180f)
                4 -> { m.postRotate(180f); m.postScale(-1f, 1f) }
                5 -> { m.postRotate(90f); m.postScale(-1f, 1f) }
                6 -> m.postRotate(90f)
                7 -> { m.postRotate(270f); m.postScale(-1f, 1f) }
                8 -> m.postRotate(270f)
            }
            if (!m.isIdentity) {
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                // createBitmap may return the same instance. Recycling only happens when a new
                // bitmap replaced it.
                if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated }
            }
            val w = bitmap.width
            val h = bitmap.height
            val postCapW: Int
            val postCapH: Int
            // Caps are chosen again from the rotated bitmap because sampling only gets near the
            // target. This pass brings it down to exactly 1600×1200 or 1200×1600 at most.
            if (w >= h) { postCapW = CAP_LONG; postCapH = CAP_SHORT } else { postCapW = CAP_SHORT; postCapH = CAP_LONG }
            val s2 = minOf(postCapW.toDouble() / w, postCapH.toDouble() / h, 1.0)
            if (s2 < 1.0) {
                // Keeps very thin images from rounding to zero pixels.
                val tw = (w * s2).roundToInt().coerceAtLeast(1)
                val th = (h * s2).roundToInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bitmap, tw, th, true)
                if (scaled != bitmap) { bitmap.recycle(); bitmap = scaled }
            }
            val out = ByteArrayOutputStream(source.size)
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            // An empty encode falls back to the original bytes.
            out.toByteArray().let { if (it.isEmpty()) source else it }
        } finally {
            // Frees whichever bitmap is current. The JPEG bytes were already copied out.
            bitmap.recycle()
        }
    }

    @Serializable
    private data class ReserveRequest(
        @SerialName("posting_id") val postingId: Long,
        @SerialName("store_dealer_id") val storeDealerId: Long,
        val count: Int,
        @SerialName("keep_image_ids") val keepImageIds: List<String>,
    )

    @Serializable
    private data class ReserveResponse(
        val ok: Boolean? = null,
        val slots: List<ReserveSlot> = emptyList(),
    )

    @Serializable
    private data class ReserveSlot(
        @SerialName("image_id") val imageId: String = "",
        @SerialName("storage_path") val storagePath: String = "",
        @SerialName("upload_url") val uploadUrl: String = "",
        val token: String = "",
    )

    @Serializable
    private data class CommitRequest(
        @SerialName("posting_id") val postingId: Long,
        @SerialName("store_dealer_id") val storeDealerId: Long,
        val order: List<String>,
        @SerialName("keys") val keys: List<String?> = emptyList(),
        @SerialName("deleted") val deleted: List<String> = emptyList(),
    )

    @Serializable
    private data class CommitResponse(
        val ok: Boolean? = null,
        val count: Int? = null,
    )

    private companion object {
        const val CAP_LONG = 1600
        const val CAP_SHORT = 1200
        const val JPEG_QUALITY = 85

        /** Upload attempts one photo gets within a send. */
        const val UPLOAD_ATTEMPTS_PER_PHOTO = 3

        /** Upload retries shared by all photos of one send. */
        const val UPLOAD_RETRY_BUDGET = 12

        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        val JPEG_MEDIA = "image/jpeg".toMediaType()

        val UPLOAD_RETRY_BACKOFF_MS = longArrayOf(1000L, 3000L)
    }
}
