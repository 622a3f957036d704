/*
 * Drives a car's photo send end to end and checks the hub's vehicle_images and vehicles rows
 * afterwards. The first test uses the car-sync work; the second calls container.carSyncSender
 * directly. A failed run leaves the photos staged, sets the status to QUEUED with a reason and
 * keeps a pending send. A later enqueueNow sends the staged photos ahead of the car's existing
 * ones. Saved arrangements reorder and delete existing images, and an arrangement that names an
 * unknown image is dropped.
 */
package com.pridaro.lothub.data.sync

import android.net.Uri
import androidx.work.WorkInfo
import com.pridaro.lothub.AppTest
import com.pridaro.lothub.data.photos.SendArrangementEntry
import com.pridaro.lothub.hub.text
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test

/** A car's photo set sent to the hub stand-in through the app's CarSyncQueue, CarSyncWorker and PhotoSetCarSyncSender. */
class PhotoSetUploadTest : AppTest() {
    private val staged get() = container.stagedPhotoStore
    private val status get() = container.carSyncStatusStore

    @Before fun setUp() = signIn()

    /**
     * Keeps only active images, sorted by position parsed as Int, so position 10 sorts after 9.
     */
    private fun images(postingId: Long) = hub.server.rows("vehicle_images")
        .filter { it["posting_id"].text() == "$postingId" && it["status"].text() == "active" }.sortedBy { it["position"].text()!!.toInt() }

    private fun vehicle(postingId: Long) = hub.server.rows("vehicles").first { it["posting_id"].text() == "$postingId" }

    private fun photoFile(name: String) = File(app.cacheDir, name)

    /**
     * Lower-case hex of the file's SHA-256, the same form as the hub's sha256 column.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test fun stagedPhotosGoUpThroughTheWorkerInTheArrangedOrderAndAFailedUploadWaitsForRetry() {
        // 700201 has 8 photos on the hub; the staged ones go first (the default placement).
        val kept = images(700201).map { it["id"].text() }
        val a = photoFile("a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // No file is written yet, so the first run fails with missing_files.
        val b = photoFile("b.jpg") // not readable yet
        staged.attach(700201, 1002, 1L, listOf(11L to Uri.fromFile(a).toString(), 12L to Uri.fromFile(b).toString()))
        container.carSyncQueue.enqueue(700201, 1002)

        val failed = runWork("car-sync-700201")!!
        // The worker asked for a retry, so the work is ENQUEUED again after one attempt.
        assertEquals(WorkInfo.State.ENQUEUED to 1, failed.state to failed.runAttemptCount)
        assertEquals(SyncState.QUEUED to "missing_files", status.get(700201)!!.let { it.state to it.lastError })
        // The count stays at 8: readable photo a is not sent on its own either.
        assertEquals(8, vehicle(700201)["photo_count"].text()!!.toInt())
        assertEquals(listOf(11L, 12L), staged.get(700201)!!.photos.map { it.mediaId })
        assertNotNull(container.pendingSendStore.get(700201))

        b.writeBytes(byteArrayOf(4, 5))
        // enqueueNow suspends, so it runs inside runBlocking in this non-suspending test.
        runBlocking { container.carSyncQueue.enqueueNow(700201, 1002) }
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("car-sync-700201")!!.state)
        val now = images(700201)
        // 8 existing photos plus the 2 staged makes 10. The new two take the first positions, and
        // the old ids follow in their old order.
        assertEquals(10, vehicle(700201)["photo_count"].text()!!.toInt())
        assertEquals(listOf(sha256(a), sha256(b)), now.take(2).map { it["sha256"].text() })
        assertEquals(kept, now.drop(2).map { it["id"].text() })
        assertEquals(SyncState.SYNCED, status.get(700201)!!.state)
        // The expected cover is the new first image.
        assertEquals(now[0]["id"].text(), container.staleCoversStore.expectedCoverImageId(1002, 700201))
        assertEquals(emptyList<Any>(), staged.get(700201)!!.photos)
    }

    @Test fun aSavedArrangementReordersAndDeletesAndAStaleOneIsDropped() = runBlocking {
        val sender = container.carSyncSender
        val arrangements = container.listingSendArrangementStore
        val ids = images(700201).map { it["id"].text()!! }
        // A kept id the hub doesn't have makes the send fail as not retryable, and the saved
        // arrangement is removed.
        arrangements.put(700201, listOf(SendArrangementEntry.Kept("no-such-image")), localSignature = "")
        assertEquals(SyncOutcome.Failed(retryable = false, reason = "stale_arrangement"), sender.sync(700201))
        assertEquals(null, arrangements.get(700201))

        arrangements.put(700201, listOf(SendArrangementEntry.Kept(ids[2]), SendArrangementEntry.Kept(ids[0])), "", deleted = listOf(ids[1]))
        // Keeping ids[2] then ids[0] makes ids[2] the expected cover.
        assertEquals(SyncOutcome.Synced(duplicate = false, expectedCoverImageId = ids[2]), sender.sync(700201))
        // The two arranged come first, the deleted one is gone, the ones not named keep their order.
        assertEquals(listOf(ids[2], ids[0]) + ids.drop(3), images(700201).map { it["id"].text() })
        // Deleting ids[1] from 8 images leaves 7.
        assertEquals(7, vehicle(700201)["photo_count"].text()!!.toInt())
    }
}
