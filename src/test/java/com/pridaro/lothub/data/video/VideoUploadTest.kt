/*
 * Stages clips for a car in container.stagedVideoClipStore and runs the video-upload work. It then
 * checks the hub's vehicle_video_clips rows, the stored objects and videoStatusStore. Sent clips
 * become active in staging order and leave staging. For a store the hub refuses, the work still
 * succeeds, but the clips stay staged and the status records the wait.
 */
package com.pridaro.lothub.data.video

import androidx.work.WorkInfo
import com.pridaro.lothub.AppTest
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.hub.storedObject
import com.pridaro.lothub.hub.text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Staged clips of a car sent to the hub stand-in through the app's VideoSyncQueue, VideoSyncWorker and StagedVideoClipSyncSource. */
class VideoUploadTest : AppTest() {
    private val clips get() = container.stagedVideoClipStore

    @Before fun setUp() = signIn()

    /**
     * Attaches from an in-memory stream with a fresh client ref. size defaults to the byte count,
     * and the !! fails the test if attach returns null.
     */
    private fun stage(postingId: Long, dealerId: Long, bytes: ByteArray, type: String = "video/mp4", size: Long = bytes.size.toLong()) = clips.attach(
        postingId, dealerId, null, 1L, clips.newClientRef(), { bytes.inputStream() }, type, size,
    )!!

    private fun upload(postingId: Long, dealerId: Long): WorkInfo.State {
        container.videoSyncQueue.enqueue(postingId, dealerId)
        // Returns the run's state only: success here doesn't mean the clips were accepted.
        return runWork("video-upload")!!.state
    }

    @Test fun stagedClipsBecomeTheCarsActiveClipsInOrder() {
        val first = stage(700101, 1001, "first clip".toByteArray())
        val second = stage(700101, 1001, "second clip".toByteArray())

        assertEquals(WorkInfo.State.SUCCEEDED, upload(700101, 1001))
        val active = hub.server.rows("vehicle_video_clips").filter { it["status"].text() == "active" }
            .sortedBy { it["position"].text() }
        assertEquals(listOf(first.clientRef, second.clientRef), active.map { it["client_ref"].text() })
        assertEquals(SyncState.SYNCED, container.videoStatusStore.get(700101)!!.state)
        // The sent clips leave staging; storage holds the clip's own bytes (FULL quality: no transcode).
        assertEquals(emptyList<Any>(), clips[700101]?.clips.orEmpty())
        // The stored object for the second active clip holds exactly the staged bytes.
        assertArrayEquals("second clip".toByteArray(), hub.server.tables.storedObject("vehicle-videos", active[1]["storage_path"].text()!!)!!.bytes)
    }

    @Test fun aQuickTimeClipKeepsItsCopiedSizeAndIsStoredAsQuickTime() {
        // The size the camera roll reported is stale: the copy holds 13 bytes.
        val clip = stage(700101, 1001, "quicktime mov".toByteArray(), "video/quicktime", 7)
        // The staged clip records the 13 bytes actually copied, not the reported 7.
        assertEquals(13L, clip.sizeBytes)

        assertEquals(WorkInfo.State.SUCCEEDED, upload(700101, 1001))
        val row = hub.server.rows("vehicle_video_clips").single { it["client_ref"].text() == clip.clientRef }
        assertEquals("video/quicktime", hub.server.tables.storedObject("vehicle-videos", row["storage_path"].text()!!)!!.contentType)
    }

    @Test fun aStoreWithoutVideoIsRefusedAndItsClipsWait() {
        val clip = stage(700201, 1002, "lot clip".toByteArray())

        assertEquals(WorkInfo.State.SUCCEEDED, upload(700201, 1002))
        // The work still ends SUCCEEDED. The status is WAITING_NOT_SWITCHED_ON with not_enabled,
        // the clip stays staged, and the hub has no clip rows.
        assertEquals(SyncState.WAITING_NOT_SWITCHED_ON to "not_enabled", container.videoStatusStore.get(700201)!!.let { it.state to it.lastError })
        assertEquals(listOf(clip.clientRef), clips[700201]!!.clips.map { it.clientRef })
        assertEquals(emptyList<Any>(), hub.server.rows("vehicle_video_clips"))
    }
}
