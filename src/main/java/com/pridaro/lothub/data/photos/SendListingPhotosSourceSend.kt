package com.pridaro.lothub.data.photos

import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/*
 * Send orchestration for [SendListingPhotosSource].
 */
// Identify → reserve → upload → commit: `deleted` removes kept images on the backend.
// `prepared` resumes a persisted send on retry — reserved/uploaded entries are reused, never
// re-reserved/re-uploaded. No retry around the commit.
internal suspend fun SendListingPhotosSource.send(
    prepared: PreparedSend?,
    arrangement: List<SendListingPhotosSource.Arranged>,
    deleted: List<String>,
    postingId: Long,
    onStep: ((SendStep) -> Unit)?,
    onReserved: ((PreparedSend) -> Unit)?,
    onUploaded: ((String, String) -> Unit)?,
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
    runCatching { onStep?.invoke(SendStep.CheckingSignIn) }
    val token = tokenStore.accessToken
    if (token.isNullOrBlank()) {
        return@withContext SendAttempt(SendResult.Error("auth", retryable = false), plan)
    }
    val vehicle = (vehicles.getVehicle(postingId) as? ApiResult.Success)?.data
        ?: return@withContext SendAttempt(SendResult.Error("unavailable", retryable = true), plan)
    val storeDealerId = vehicle.dealerId
        ?: return@withContext SendAttempt(SendResult.Error("unknown_dealer", retryable = false), plan)
    runCatching { onStep?.invoke(SendStep.Identifying) }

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
                e.copy(imageId = slot.imageId, uploadUrl = slot.uploadUrl, internalId = slot.imageId)
            } else {
                e
            }
        }
        // Report the reservation before uploading so a resumed send reuses the stored slots.
        runCatching { onReserved?.invoke(plan.copy(entries = entries, uploadedIds = uploadedIds)) }
    }
    val workingPlan = plan.copy(entries = entries, uploadedIds = uploadedIds)

    // Upload each pending new photo in turn; the content keys are collected and reported
    // via [onUploaded].
    val computedKeys = HashMap<String, String>()
    val pendingUploads = entries.filterIsInstance<SendPlanEntry.New>().filter(::pending)
    var retryBudget = 12
    pendingUploads.forEachIndexed { index, n ->
        runCatching { onStep?.invoke(SendStep.Uploading(index + 1, pendingUploads.size)) }
        val url = n.signedUrl
            ?: return@withContext SendAttempt(
                SendResult.Error("missing_files", retryable = true),
                workingPlan.copy(uploadedIds = uploadedIds),
            )
        // Up to three attempts per photo, waiting UPLOAD_RETRY_BACKOFF_MS between them; the
        // shared retryBudget limits the retries of the whole upload phase.
        var contentKey: String? = null
        for (attempt in 1..3) {
            contentKey = runCatching { uploadToSignedUrl(url, n.uri) }.getOrNull()
            // Stop without waiting once the photo has a key, it has had three attempts, or the
            // shared budget is spent. Each retry uses one unit of the budget of 12. Six photos
            // that each need two retries use it all up, and every later photo then gets a single
            // attempt.
            if (contentKey != null || attempt >= 3 || retryBudget <= 0) break
            retryBudget--
            delay(SendListingPhotosSource.Companion.UPLOAD_RETRY_BACKOFF_MS[attempt - 1])
        }
        if (contentKey == null) {
            return@withContext SendAttempt(
                SendResult.Error("missing_files", retryable = true),
                workingPlan.copy(uploadedIds = uploadedIds),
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
    runCatching { onStep?.invoke(SendStep.SendingList) }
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
    val finalEntries = entries.map {
        // Only keys that are still missing are filled in. Keys already in the plan stay as they
        // are.
        if (it is SendPlanEntry.New && it.contentKey == null)
            it.internalId?.let(computedKeys::get)?.let { key -> it.copy(contentKey = key) } ?: it else it
    }
    val finalPlan = workingPlan.copy(entries = finalEntries, uploadedIds = uploadedIds)
    // A throwing commit becomes a retryable error. finalPlan still records every upload, so a
    // retry only repeats the commit.
    val commitResult = runCatching {
        commitOrder(postingId, storeDealerId, order, keys, deleted, token)
    }.getOrElse { SendResult.Error("unavailable", retryable = true) }
    SendAttempt(commitResult, finalPlan)
}
