package com.pridaro.lothub.data.sync

import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.ListingPhotos
import com.pridaro.lothub.data.photos.ListingSendArrangementStore
import com.pridaro.lothub.data.photos.PendingEntry
import com.pridaro.lothub.data.photos.PendingSend
import com.pridaro.lothub.data.photos.PendingSendStore
import com.pridaro.lothub.data.photos.PhotoPlacement
import com.pridaro.lothub.data.photos.PreparedSend
import com.pridaro.lothub.data.photos.SendArrangementEntry
import com.pridaro.lothub.data.photos.SendListingPhotosSource
import com.pridaro.lothub.data.photos.SendPlanEntry
import com.pridaro.lothub.data.photos.SendResult
import com.pridaro.lothub.data.photos.SendStep
import com.pridaro.lothub.data.staged.StagedPhotoStore

/**
 * Pushes a listing's photo set to Lot Hub on a car sync — the real [CarSyncSender].
 *
 * The **arrangement** sent is:
 *  - With a **saved arrangement** ([ListingSendArrangementStore]) whose signature still matches the
 *    listing: its kept photos are reused, its added photos are uploaded from staging, and its
 *    deletion markers are sent along.
 *  - With **no saved arrangement**: the staged photos plus the listing's safely keepable photos,
 *    ordered by the staged placement.
 * A half-done send is resumed from its pending plan ([PendingSendStore]) when it still describes the
 * same send; otherwise a fresh plan is prepared. Per-phase progress goes to the [SyncProgressSink].
 */
class PhotoSetCarSyncSender(
    private val stagedStore: StagedPhotoStore,
    private val existingPhotosSource: ExistingPhotosSource,
    private val sendSource: SendListingPhotosSource,
    private val arrangementStore: ListingSendArrangementStore,
    private val pendingSendStore: PendingSendStore,
    private val carSyncQueue: CarSyncQueue,
    private val progressSink: SyncProgressSink,
) : CarSyncSender {

    private companion object {
        /** How long a half-uploaded send stays resumable (90 minutes). */
        const val RESUME_MAX_AGE_MS = 90L * 60L * 1000L
    }

    override suspend fun sync(postingId: Long): SyncOutcome {
        // The saved arrangement for this listing — only when its signature is unchanged since it was saved.
        val saved = arrangementStore.get(postingId)
        // A signature that cannot be read counts as changed, so the saved arrangement is treated
        // as stale.
        val live = saved?.takeIf {
            val current = runCatching { carSyncQueue.signatureOf(postingId) }.getOrNull()
            current != null && current == it.localSignature
        }
        // A stale arrangement is dropped.
        if (saved != null && live == null) arrangementStore.clear(postingId)
        // Deletion markers only count under a live arrangement.
        val deleted = live?.deleted.orEmpty()
        val pending = pendingSendStore.get(postingId)

        // This only catches an arrangement that was saved empty. If every Added photo is missing
        // from staging, the check further down returns NotSetUp instead.
        if (live != null && live.entries.isEmpty() && deleted.isEmpty()) {
            // A saved arrangement with nothing to send and nothing to delete.
            arrangementStore.clear(postingId)
            return SyncOutcome.NotSetUp
        }

        // What to send, in arrangement order — kept photos are reused (Existing), added ones are
        // uploaded from staging by media id (New).
        val arranged: List<SendListingPhotosSource.Arranged>
        val newMediaIds: List<Long>
        if (live != null) {
            val staged = stagedStore.get(postingId)?.photos.orEmpty()
            // An Added entry whose media id is no longer staged is skipped, so later photos move
            // up a slot and the pending plan may no longer match.
            arranged = live.entries.mapNotNull { entry ->
                when (entry) {
                    is SendArrangementEntry.Kept ->
                        SendListingPhotosSource.Arranged.Existing(entry.imageId)
                    is SendArrangementEntry.Added -> staged.firstOrNull { it.mediaId == entry.mediaId }
                        ?.let { SendListingPhotosSource.Arranged.New(it.uri, entry.mediaId) }
                }
            }
            // The staged media ids this send uploads — removed from staging on success.
            newMediaIds = live.entries.filterIsInstance<SendArrangementEntry.Added>().mapNotNull { a ->
                staged.firstOrNull { it.mediaId == a.mediaId }?.mediaId
            }
        } else {
            // No saved arrangement: the whole staged set, in its staged order.
            val record = stagedStore.get(postingId)
            val staged = record?.photos.orEmpty()
            val newPhotos = staged.map { SendListingPhotosSource.Arranged.New(it.uri, it.mediaId) }
            newMediaIds = staged.map { it.mediaId }
            // The listing's safely keepable photos ride along — reused on Lot Hub, never re-uploaded.
            val kept = when (val lp = existingPhotosSource.listingPhotos(postingId)) {
                is ListingPhotos.Available -> lp.photos
                    .filter { it.safelyKeepable && !it.imageId.isNullOrBlank() }
                    .map { SendListingPhotosSource.Arranged.Existing(it.imageId!!) }
                else -> emptyList() // nothing to keep
            }
            // With LAST placement, kept photos come first. Any other placement puts the staged
            // photos first.
            arranged = if (PhotoPlacement.fromStored(record?.placement) == PhotoPlacement.LAST) {
                kept + newPhotos
            } else {
                newPhotos + kept
            }
        }
        // Deletion markers alone still go through, with an empty arrangement.
        if (arranged.isEmpty() && deleted.isEmpty()) {
            // Nothing to remove and nothing to send.
            if (live != null) arrangementStore.clear(postingId)
            return SyncOutcome.NotSetUp
        }

        // Per-phase progress keyed by the listing — every update is best-effort (a failed write
        // must never stall the send itself).
        val total = arranged.size
        val newCount = arranged.count { it is SendListingPhotosSource.Arranged.New }
        // Singular for a single photo.
        val s = if (total == 1) "" else "s"
        runCatching {
            progressSink.report(
                postingId,
                CarSyncProgress("Preparing $total photo$s", total, newCount, 0, System.currentTimeMillis()),
            )
        }
        val progress: (SendStep) -> Unit = { step ->
            runCatching {
                val (label, newlyUploaded) = when (step) {
                    SendStep.Identifying -> "Identifying the vehicle" to 0
                    SendStep.CheckingSignIn -> "Checking your sign-in" to 0
                    is SendStep.Uploading -> "Uploading photo ${step.index} of ${step.total}" to step.index - 1
                    // For example, "Uploading photo 3 of 5" reports 2 uploaded, and the final step
                    // reports all new photos as uploaded.
                    SendStep.SendingList -> "Saving to Lot Hub" to newCount
                }
                progressSink.report(
                    postingId,
                    CarSyncProgress(label, total, newCount, newlyUploaded, System.currentTimeMillis()),
                )
            }
        }
        // A failed signature lookup yields an empty signature rather than stopping the sync; both
        // the resume check and every plan saved below use this value.
        val signature = runCatching { carSyncQueue.signatureOf(postingId) }.getOrNull().orEmpty()
        // Resume the pending plan only when it is still fresh, was made under the same signature and
        // still matches this arrangement slot by slot; otherwise prepare a new one.
        val resume = pending
            ?.takeIf { pend ->
                pend.signature == signature &&
                    (pend.uploadedIds.isEmpty() ||
                        (pend.reservedAtMillis > 0 &&
                            System.currentTimeMillis() - pend.reservedAtMillis <= RESUME_MAX_AGE_MS)) &&
                    planConsistent(pend, arranged)
            }
        // The fresh plan is stored before anything is sent, with no reservation time, so a run
        // that stops part-way leaves a plan that the next run can resume.
        val plan = if (resume != null) resumePlan(resume, arranged) else {
            val fresh = sendSource.prepare(arranged)
            pendingSendStore.put(postingId, fresh.toPending(signature))
            fresh
        }
        // onUploadStarting replaces the stored plan with the upload intent stamped with the
        // current time, which starts the 90-minute window; onUploaded records each finished upload
        // so a resumed run can skip it.
        val attempt = sendSource.send(
            postingId, arranged, deleted, plan,
            onUploaded = { internalId, contentKey -> pendingSendStore.addUploaded(postingId, internalId, contentKey) },
            onUploadStarting = { intent ->
                pendingSendStore.put(postingId, intent.toPending(signature, System.currentTimeMillis()))
            },
            onProgress = progress,
        )
        return when (val r = attempt.result) {
            is SendResult.Sent -> {
                pendingSendStore.clear(postingId)
                // The send consumed the saved arrangement.
                arrangementStore.clear(postingId)
                // Only staged photos that took part in this send are removed. Under a live
                // arrangement, staged photos it leaves out stay staged.
                newMediaIds.forEach { stagedStore.remove(postingId, it) }
                // Only a send without a saved arrangement reports its change summary.
                val change = if (live == null) SyncChangeSummary(newCount, 0, 0) else null
                // The expected cover is the plan entry with the lowest position.
                val coverPosition = attempt.prepared.entries.minByOrNull { it.position }
                // The plan is empty when only deletions were sent, so there is no expected cover.
                val cover = when (coverPosition) {
                    is SendPlanEntry.Kept -> coverPosition.imageId
                    is SendPlanEntry.New -> coverPosition.internalId
                    null -> null
                }
                SyncOutcome.Synced(r.duplicate, change, cover)
            }
            // Both here and for NotSwitchedOn, the arrangement and the staged photos stay for a
            // later sync.
            SendResult.NotSetUp -> {
                pendingSendStore.clear(postingId)
                SyncOutcome.NotSetUp
            }
            is SendResult.NotSwitchedOn -> {
                pendingSendStore.clear(postingId)
                SyncOutcome.NotSwitchedOn(r.reason)
            }
            is SendResult.Error -> {
                // A retryable "missing_files" error leaves the stored plan untouched, neither
                // cleared nor rewritten. A permanent failure keeps staged photos but drops the
                // arrangement and the plan.
                if (!r.retryable) {
                    // A permanent failure: drop the arrangement and the plan.
                    arrangementStore.clear(postingId)
                    pendingSendStore.clear(postingId)
                } else if (r.reason != "missing_files") {
                    // Retryable: keep the plan for resuming, with the earlier reservation time if any.
                    val reservedAt = resume?.reservedAtMillis?.takeIf { it > 0 } ?: System.currentTimeMillis()
                    // The window keeps the first reservation time seen at the start of this run,
                    // so repeated retries never extend it. For example, a reservation at minute 0
                    // retried at minute 80 still expires after minute 90.
                    pendingSendStore.put(postingId, attempt.prepared.toPending(signature, reservedAt))
                }
                SyncOutcome.Failed(r.retryable, r.reason)
            }
        }
    }

    /**
     * True when the saved [pending] plan still describes exactly what this run would send: same length,
     * and each slot (by position) still keeps the same photo (by image id) or still uploads the same
     * staged photo (by media id).
     */
    private fun planConsistent(
        pending: PendingSend,
        arranged: List<SendListingPhotosSource.Arranged>,
    ): Boolean {
        if (pending.entries.size != arranged.size) return false
        // Slots are matched by sorted position against arrangement index, so a plan whose
        // positions follow a different order is never resumed.
        val entries = pending.entries.sortedBy { it.position }
        return arranged.indices.all { i ->
            val e = entries[i]
            // The slot kind must match too. A kept slot has no media id, so a New entry at that
            // index fails.
            when (val a = arranged[i]) {
                is SendListingPhotosSource.Arranged.Existing -> e.imageId != null && e.imageId == a.imageId
                is SendListingPhotosSource.Arranged.New -> e.mediaId != null && e.mediaId == a.mediaId
            }
        }
    }

    /** Rebuilds the saved plan's slots from the run's current arrangement, keeping the plan's positions,
     *  internal ids, content keys and uploaded ids. */
    private fun resumePlan(
        pending: PendingSend,
        arranged: List<SendListingPhotosSource.Arranged>,
    ): PreparedSend {
        // Called only after planConsistent, so both lists have the same length and entries[i]
        // always exists. Internal ids and content keys carry over so photos already uploaded keep
        // their ids, while URIs come from current staging.
        val entries = pending.entries.sortedBy { it.position }
        return PreparedSend(
            sendId = pending.sendId,
            entries = arranged.mapIndexed { i, a ->
                val e = entries[i]
                when (a) {
                    is SendListingPhotosSource.Arranged.Existing -> SendPlanEntry.Kept(e.position, a.imageId)
                    is SendListingPhotosSource.Arranged.New ->
                        SendPlanEntry.New(e.position, a.uri, a.mediaId, e.internalId, null, e.contentKey)
                }
            },
            uploadedIds = pending.uploadedIds,
        )
    }

    /**
     * A reservation time of 0 means the plan has no reservation. Once it has uploaded ids, the
     * resume check treats it as expired.
     */
    private fun PreparedSend.toPending(signature: String, reservedAtMillis: Long = 0): PendingSend = PendingSend(
        sendId = sendId,
        signature = signature,
        entries = entries.map { entry ->
            when (entry) {
                is SendPlanEntry.Kept -> PendingEntry(entry.position, entry.imageId, null, null)
                is SendPlanEntry.New ->
                    PendingEntry(entry.position, null, entry.internalId, entry.mediaId, entry.contentKey)
            }
        },
        uploadedIds = uploadedIds,
        reservedAtMillis = reservedAtMillis,
    )
}
