package com.pridaro.lothub.data.video

import kotlin.coroutines.cancellation.CancellationException

/**
 * The "send the selected clips" block: reserve slots for a posting, upload
 * each clip, then commit the ordered clip ids.
 *
 * The flow:
 *
 * 1. reserve: asks the backend for one slot per clip, each with an upload URL
 *    and a clip id ([SendVideoClipsSource.reserveSlots]).
 * 2. upload the clips that are not uploaded yet, in list order, to their
 *    slot's upload URL ([SendVideoClipsSource.uploadClip]).
 * 3. commit the clip ids in the local clip order
 *    ([SendVideoClipsSource.commitOrder]).
 *
 * Each failure is mapped onto the [VideoSendResult.Error] vocabulary:
 *
 * 1. empty selection → `no_clips`; more than 20 clips → `too_many`
 * 2. no signed-in token → `auth`
 * 3. reserve forbidden → [VideoSendResult.NotEnabled]
 * 4. reserve failed, threw, or returned a slot count that does not match the
 *    clips → `unavailable` (retryable)
 * 5. a clip's upload failing → `upload_failed` + `offendingClientRef` (retryable),
 *    unless the clip's file is not readable, which is `clip_unreadable` +
 *    `offendingClientRef` (not retryable)
 * 6. commit throwing → `unavailable` (retryable)
 */
internal class SendClipsBlock(
    private val clips: List<AttachedVideoClip>,
    private val source: SendVideoClipsSource,
    private val onStep: ((VideoSendStep) -> Unit)?,
    private val postingId: Long,
    private val storeDealerId: Long,
    private val onReserved: ((clientRef: String, clipId: String) -> Unit)?,
    private val quality: VideoQuality,
    private val onUploaded: ((clientRef: String) -> Unit)?,
) {

    /**
     * Runs the three stages and returns exactly one [VideoSendResult].
     */
    suspend fun send(): VideoSendResult {
        // Both limits are checked before any token lookup or step event; 20 clips pass and 21
        // fail.
        if (clips.isEmpty()) {
            return VideoSendResult.Error(reason = "no_clips", retryable = false)
        }
        if (clips.size > 20) {
            return VideoSendResult.Error(reason = "too_many", retryable = false)
        }
        step(VideoSendStep.CheckingSignIn)
        val token = source.tokenStore.getAccessToken()
        if (token.isNullOrBlank()) {
            return VideoSendResult.Error(reason = "auth", retryable = false)
        }

        // ---- Reserve — clip order is the commit order.
        step(VideoSendStep.Reserving)
        // A thrown reserve becomes null here and is reported as `unavailable`.
        val slots = when (val outcome = runCatching {
            source.reserveSlots(postingId, storeDealerId, clips, token)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()) {
            null -> return VideoSendResult.Error(reason = "unavailable", retryable = true)
            is SendVideoClipsSource.ReserveOutcome.Forbidden -> return VideoSendResult.NotEnabled
            is SendVideoClipsSource.ReserveOutcome.Failed -> return VideoSendResult.Error(reason = "unavailable", retryable = true)
            is SendVideoClipsSource.ReserveOutcome.Ok -> outcome.slots
        }
        // This check also guards the positional fallback below: with equal sizes, slots[index]
        // cannot go out of bounds for any clip.
        if (slots.size != clips.size) {
            return VideoSendResult.Error(reason = "unavailable", retryable = true)
        }
        // Match slots to clips by client_ref so a reordered response cannot attach bytes to the
        // wrong slot, falling back to the slot at the same position; callOrder follows the local clip order.
        val slotByRef = slots.mapNotNull { slot -> slot.clientRef?.let { it to slot } }.toMap()
        val callOrder = ArrayList<String>(clips.size)
        clips.forEachIndexed { index, clip ->
            callOrder.add((slotByRef[clip.clientRef] ?: slots[index]).clipId)
            // Listener errors are swallowed so they cannot abort the reservation.
            runCatching { onReserved?.invoke(clip.clientRef, (slotByRef[clip.clientRef] ?: slots[index]).clipId) }
        }

        // ---- Upload each clip that is not uploaded yet, in the same order used for commit.
        for ((index, clip) in clips.withIndex()) {
            val clipNumber = index + 1
            // Emitted before the skip check, so already-uploaded clips still advance the count,
            // for example clip 2 of 3.
            step(VideoSendStep.Uploading(index = clipNumber, total = clips.size))
            // A clip already uploaded is skipped but its clip id stays in callOrder, so a retry
            // still commits every clip.
            if (clip.uploaded) {
                continue
            }
            val slot = slotByRef[clip.clientRef] ?: slots[index]
            // A thrown upload is treated the same as a false result.
            val uploaded = runCatching {
                source.uploadClip(
                    signedUrl = slot.uploadUrl,
                    clip = clip,
                    quality = quality,
                    onBytes = { bytesSent, totalBytes ->
                        runCatching {
                            // Guarded like step() so a failing progress listener cannot fail the
                            // upload.
                            onStep?.invoke(
                                VideoSendStep.Uploading(
                                    index = clipNumber,
                                    total = clips.size,
                                    bytesSent = bytesSent,
                                    bytesTotal = totalBytes,
                                ),
                            )
                        }
                    },
                )
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
            // The first failed clip ends the send; later clips are not tried and nothing is
            // committed.
            if (!uploaded) {
                // A readable file may succeed on a retry (`upload_failed`); an unreadable one
                // never can (`clip_unreadable`). Both name the clip so it can be dropped alone.
                return if (source.isReadableFile(clip.uri)) {
                    VideoSendResult.Error(
                        reason = "upload_failed",
                        retryable = true,
                        offendingClientRef = clip.clientRef,
                    )
                } else {
                    VideoSendResult.Error(
                        reason = "clip_unreadable",
                        retryable = false,
                        offendingClientRef = clip.clientRef,
                    )
                }
            }
            // Reported only after this clip's upload succeeded; listener errors are ignored.
            runCatching { onUploaded?.invoke(clip.clientRef) }
        }

        step(VideoSendStep.Committing)
        // commitOrder's own result is returned as is; only a thrown error becomes `unavailable`.
        return runCatching {
            source.commitOrder(postingId, storeDealerId, callOrder, token)
        }.getOrElse {
            if (it is CancellationException) throw it
            VideoSendResult.Error(reason = "unavailable", retryable = true)
        }
    }

    /**
     * A null listener is a no-op and listener errors never reach the send flow.
     */
    private fun step(step: VideoSendStep) {
        runCatching { onStep?.invoke(step) }
    }
}
