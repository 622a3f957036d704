/*
 * Drives the session review screen end to end under Robolectric against the hub server in the test
 * container. Each test seeds the test media store with images and videos timed around the shooting
 * window, then calls review. That helper opens a session and its window, builds
 * SessionReviewViewModel from the container, and renders SessionReviewScreen through the shared
 * ScreenTest harness. The tests then check the screen text, the staged photo and video stores,
 * whether the window is still unresolved, and the rows that reach the hub's tables. review must
 * run before any UI step, because it grants media access and opens the window that later media is
 * timed against.
 */
package com.pridaro.lothub.ui.review

import android.Manifest
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridaro.lothub.data.media.TestMediaStore
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.ScreenTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The session review screen and its ViewModel, built as ui/nav builds them, against the hub stand-in. */
class SessionReviewScreenTest : ScreenTest() {
    /**
     * The image collection URI that TestMediaStore.add writes into in every test here.
     */
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    /**
     * start is in milliseconds and is the instant both the session and the shooting window open.
     */
    private val start = System.currentTimeMillis()
    /**
     * The same instant in whole seconds, the unit passed to TestMediaStore.add, so sec + 1 is one
     * second after the window opens and sec - 60 is a minute before.
     */
    private val sec = start / 1000

    /** A shoot of [postingId] opened at [start] and the review screen on it. */
    private fun review(postingId: Long, dealerId: Long, grant: Boolean = true, pick: Any? = null, onBack: () -> Unit = {}, onAttach: (Int, Boolean) -> Unit = { _, _ -> }) {
        // Grants image and video read access only when grant is true, so the no-access test can
        // see the access prompts first.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The session is opened before the shooting window is started on the same posting, both at
        // start.
        container.captureSessionStore.openSession(postingId, dealerId, start)
        container.captureSessionStore.startShootingWindow(postingId, start)
        // The arguments are positional, in the order the ViewModel's constructor takes them.
        val vm = SessionReviewViewModel(
            app, postingId, dealerId, start, container.stagedPhotoStore, container.captureSessionStore, container.overlayController,
            container.stagedRecordRepository, container.existingPhotosSource, container.videoConfigRepository, container.stagedVideoClipStore,
            container.videoSyncQueue, container.videoSessionImporter, container.uiPrefs, container.sessionReporter,
        )
        // pick is given to show as a lambda; the gallery test passes a one-item list, and tapping
        // Add from gallery then stages that URI.
        show({ pick }) { SessionReviewScreen(vm, onBack, onAttach) }
    }

    @Test fun theShootsPhotosAreChosenOrderedPlacedAndAttachedThenTheCarGoesToItsPhotos() {
        TestMediaStore.add(app, images, sec - 60) // shot before the window opened
        val a = TestMediaStore.add(app, images, sec + 1)
        TestMediaStore.add(app, images, sec + 2)
        val c = TestMediaStore.add(app, images, sec + 3)
        TestMediaStore.add(app, images, sec + 4, "Pictures/Screenshots/") // not the camera roll
        // Stays null until the screen calls onAttach, which the wait below polls for.
        var attached: Pair<Int, Boolean>? = null
        // 700201 has 8 photos on its listing.
        review(700201, 1002) { n, existing -> attached = n to existing }
        waitFor("This car already has 8 photos. Put these:")
        // Only three items qualify: one was shot before the window and one sits under Screenshots,
        // so there is no fourth tile.
        compose.onNodeWithContentDescription("Photo 4").assertDoesNotExist()
        // Tapping Photo 2 unselects it, which leaves a and c chosen.
        compose.onNodeWithContentDescription("Photo 2").performClick()
        compose.onNodeWithContentDescription("Photo 2").assertIsOff()
        // Moves c ahead of the unselected photo, so the chosen photos stay in the order a then c.
        compose.onNodeWithContentDescription("Move Photo 3 earlier").performClick()
        tap(hasText("Last"))
        tap(hasText("Attach 2 photos"))
        until { attached != null }

        // 2 photos were attached, and the flag is true because the listing already has photos.
        assertEquals(2 to true, attached)
        val staged = container.stagedPhotoStore.get(700201)!!
        // The staged record keeps the chosen URIs in the chosen order, plus the placement picked
        // with Last.
        assertEquals(listOf(a, c).map { it.toString() } to "last", staged.photos.map { it.uri } to staged.placement)
        // Attaching resolves the shooting window, so the posting is no longer listed as
        // unresolved.
        assertFalse(700201L in container.captureSessionStore.unresolvedWindows())
        // The staged record is synced and the session reported to the hub.
        until { hub.server.rows("staged_photo_record_items").size == 2 && hub.server.rows("photographer_sessions").isNotEmpty() }
        // single() fails if more than one session row was reported.
        val session = hub.server.rows("photographer_sessions").single()
        // The hub returns each field as JSON, so each value is read back as text before comparing.
        assertEquals(listOf("700201", "2", "0"), listOf("posting_id", "photos_added", "videos_added").map { session[it].text() })
    }

    @Test fun theShootsVideosAreImportedGalleryPhotosAddedAndTheShootDiscarded() {
        TestMediaStore.add(app, images, sec + 1)
        // The clip's bytes are "walkaround", so the staged file's contents prove they were copied
        // from the media store.
        val clip = TestMediaStore.add(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sec + 2, bytes = "walkaround".toByteArray())
        // Taken a day (86,400 s) before the window, this image is not counted in the shoot and
        // only arrives through the gallery pick.
        val gallery = TestMediaStore.add(app, images, sec - 86_400, "Pictures/")
        var back = false
        // Store 1001 has video on.
        review(700101, 1001, pick = listOf(gallery), onBack = { back = true })
        // The counts cover the one in-window image and the one clip, not the gallery image.
        waitFor("Attach 1 photo and 1 video")
        val staged = container.stagedVideoClipStore[700101]!!.clips.single()
        // The staged clip keeps the media store id, which is the last path segment of its URI, and
        // a file holding the same bytes.
        assertEquals(clip.lastPathSegment!!.toLong() to "walkaround", staged.sourceMediaId to File(staged.filePath).readText())
        // Waits until the import has been reported to the hub as an event row.
        until { hub.server.rows("video_import_events").isNotEmpty() }

        tap(hasContentDescription("Add from gallery"))
        waitFor("Added 1 photo")
        // The picked gallery image is staged for the car by its URI.
        assertEquals(listOf(gallery.toString()), container.stagedPhotoStore.get(700101)!!.photos.map { it.uri })

        // Cancel then Discard drops the shoot and calls onBack.
        tap(hasText("Cancel"))
        compose.onNodeWithText("Discard").performClick()
        until { back }
        // Discarding also resolves the window.
        assertFalse(700101L in container.captureSessionStore.unresolvedWindows())
    }

    @Test fun withoutPhotoAccessTheReviewAsksForItAndAnEmptyShootGoesStraightBack() {
        var back = false
        // With grant = false, no media access has been granted yet.
        review(700102, 1001, grant = false, onBack = { back = true })
        waitFor("Photo access needed")
        // Store 1001 has video on, but without video access nothing is imported.
        waitFor("Video import needs photo & video access")
        // Only image access is granted, so video import stays blocked after the retry.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        compose.onNodeWithText("Try again").performClick()
        // The window has no media, so the review reports that nothing new was shot.
        waitFor("No new photos since the camera opened.")
        // Without video access, no video import is started.
        compose.onNodeWithText("Importing videos…").assertDoesNotExist()
        // With nothing to review, Back leaves straight away.
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(true, back)
    }
}
