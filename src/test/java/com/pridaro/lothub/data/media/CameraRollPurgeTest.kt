/*
 * Tests CameraRollPurgeReadiness and CameraRollPurge against TestMediaStore. Five media rows are
 * inserted, then one staged photo, one car still syncing and one unreviewed shoot are recorded, so
 * readiness reports three outstanding kinds of work. Until they are cleared the staged photo is
 * protected from the scan; afterwards it becomes a candidate, and all three candidates are
 * deleted. The 24-hour grace period and the restriction to DCIM/Camera/ show in which rows never
 * become candidates.
 */
package com.pridaro.lothub.data.media

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.video.StagedVideoClipStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The camera-roll purge's readiness check and scan, against a media store registered by the test. */
@RunWith(AndroidJUnit4::class)
class CameraRollPurgeTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test fun readinessReportsWhatIsOutstandingAndThenOldUnstagedCameraRollMediaAreTheCandidates() {
        // Does what TestMediaStore.register() does: puts the test provider behind MediaStore's
        // authority.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        val now = System.currentTimeMillis()
        // Three days ago, in seconds, since date_added is kept in seconds while datetaken is kept
        // in milliseconds.
        val old = now / 1000 - 3 * 24 * 3600
        // Inserts a row into the given collection and returns the id the provider appended to the
        // new uri.
        fun add(collection: Uri, addedSec: Long, path: String) = ContentUris.parseId(context.contentResolver.insert(collection, ContentValues().apply {
            put("date_added", addedSec); put("datetaken", addedSec * 1000); put("_size", 1000); put("relative_path", path)
        })!!)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val staged = add(images, old, "DCIM/Camera/")
        val loose = add(images, old, "DCIM/Camera/")
        add(images, now / 1000 - 3600, "DCIM/Camera/") // within the 24 h grace
        add(images, old, "Pictures/Screenshots/") // not the camera roll
        val clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, old, "DCIM/Camera/")

        val stagedPhotos = StagedPhotoStore(context)
        val photoStatus = CarSyncStatusStore(context)
        val captures = CaptureSessionStore(context)
        val readiness = CameraRollPurgeReadiness(
            stagedPhotos, StagedVideoClipStore(context), photoStatus, CarSyncStatusStore(context, "lothub_video_sync"), captures,
            CarSyncQueue(context, stagedPhotos, photoStatus),
        )
        // Attaching ties the media id to posting 700101, which both counts it as staged and
        // protects it from the scan.
        stagedPhotos.attach(700101, 1001, now, listOf(staged to ContentUris.withAppendedId(images, staged).toString()))
        // A car with photos queued and not yet synced, counted as "still syncing".
        photoStatus.markQueued(700102, "7", 1001)
        // An open shooting window that is not yet resolved, counted as a shoot not yet reviewed.
        captures.startShootingWindow(700103, now)

        val work = readiness.evaluate()
        assertFalse(work.isClear)
        assertEquals(
            "1 photo staged and not yet uploaded\n1 vehicle with photos still syncing\n1 shoot not yet reviewed",
            work.summary(),
        )
        // A staged photo is never a candidate.
        val scan = CameraRollPurge.scan(context, readiness.protectedPhotoMediaIds()!!, readiness.protectedVideoMediaIds()!!)
        // Only the old, loose camera-roll photo and the old clip qualify: the staged one is
        // protected, the recent one is inside the grace period and the screenshot is outside
        // DCIM/Camera/.
        assertEquals(listOf(loose) to listOf(clip), scan.photos.map { it.mediaId } to scan.videos.map { it.mediaId })

        stagedPhotos.remove(700101, staged)
        photoStatus.markSynced(700102, "7")
        captures.resolveWindow(700103)
        assertTrue(readiness.evaluate().isClear)
        val clear = CameraRollPurge.scan(context, readiness.protectedPhotoMediaIds()!!, readiness.protectedVideoMediaIds()!!)
        // With nothing outstanding the staged photo is no longer protected and joins the
        // candidates.
        assertEquals(listOf(staged, loose) to listOf(clip), clear.photos.map { it.mediaId } to clear.videos.map { it.mediaId })
        // Direct deletion removes all three rows; none needs the user's consent.
        assertEquals(PurgeResult(deleted = 3, needsConsent = 0, failed = 0), CameraRollPurge.deleteDirectly(context, clear.uris))
        // The rows are gone, so an unprotected scan finds nothing.
        assertEquals(0, CameraRollPurge.scan(context, emptySet(), emptySet()).count)
    }
}
