/*
 * Tests the vehicle photos screen on top of ScreenTest, which supplies the hub, container, app and
 * helpers such as show, tap, waitFor, runWork, queued and until. Each test stages new photos as
 * cache files whose content is their media id and builds the ViewModel and screen. It then
 * rearranges photos, sends them and runs the car's sync work. Finally it compares the hub's active
 * listing, in position order, with the expected arrangement.
 */
package com.pridaro.lothub.ui.photos

import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.ScreenTest
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The vehicle photos screen and its ViewModel, built as ui/nav builds them, against the hub stand-in. */
class VehiclePhotosScreenTest : ScreenTest() {
    /**
     * Only active rows count, sorted numerically by position, so deleted photos drop out of the
     * listing.
     */
    private fun images(postingId: Long) = hub.server.rows("vehicle_images")
        .filter { it["posting_id"].text() == "$postingId" && it["status"].text() == "active" }.sortedBy { it["position"].text()!!.toInt() }

    /** The car's listing: ids of the photos in [listed], the SHA-256 of the others. */
    private fun listing(postingId: Long, listed: List<String?>) =
        images(postingId).map { if (it["id"].text() in listed) it["id"].text() else it["sha256"].text() }

    /**
     * Lowercase hex of the SHA-256 digest, compared against the rows' sha256 column.
     */
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Stages photos [mediaIds] of [postingId] (each a file holding its id) and shows the photos screen. */
    private fun photos(postingId: Long, dealerId: Long, vararg mediaIds: Long, onBack: () -> Unit = {}) {
        // Each media id gets a file "<id>.jpg" whose text is the id, so its hash is sha("<id>").
        container.stagedPhotoStore.attach(postingId, dealerId, 1L, mediaIds.map { it to Uri.fromFile(File(app.cacheDir, "$it.jpg").apply { writeText("$it") }).toString() })
        val vm = VehiclePhotosViewModel(
            app, postingId, container.stagedPhotoStore, container.manageExistingPhotosSource, container.stagedRecordRepository,
            container.carSyncQueue, container.listingSendArrangementStore, container.carSyncStatusStore,
        )
        show { VehiclePhotosScreen(vm, onBack = onBack, onResend = {}, onAddPhotos = {}, justAttachedPhotos = mediaIds.size) }
    }

    @Test fun theStagedAndListingPhotosAreArrangedAndSentAndTheUploadReachesTheHub() {
        val listed = images(700201).map { it["id"].text() }
        photos(700201, 1002, 11, 12)
        waitFor("2 new · 8 on the listing")
        tap(hasContentDescription("Move photo 2 down"))
        // The last listing photo takes the place of the one before it, which leaves the set.
        tap(hasContentDescription("Put photo 10 in place of another"))
        tap(hasText("Replace photo 9"))
        tap(hasContentDescription("Remove photo 4"))
        waitFor("2 new · 6 on the listing · 2 to remove")
        tap(hasText("Send to listing"))
        compose.onNodeWithText("Send").performClick()
        waitFor("Queued — uploading in the background.")

        runWork("car-sync-700201")
        // New 11 and 12 start as photos 1–2 and the eight listing photos (L0–L7) follow. Moving 12
        // down gives 11, L0, 12, L1…L7. Photo 10 (L7) replaces photo 9 (L6), and photo 4 (L1) is
        // removed. That leaves 11, L0, 12, L2–L5, L7.
        assertEquals(listOf(sha("11"), listed[0], sha("12")) + listed.slice(listOf(2, 3, 4, 5, 7)), listing(700201, listed))
    }

    @Test fun aListingPhotoReplacedByANewOneAndANewOneRemovedAreBothSent() {
        val listed = images(700201).map { it["id"].text() }
        photos(700201, 1002, 11, 12)
        waitFor("2 new · 8 on the listing")
        // New 11 (photo 1) replaces photo 4, which is L1.
        tap(hasContentDescription("Put photo 1 in place of another"))
        tap(hasText("Replace photo 4"))
        // Photo 1 is then the other new photo, 12, which is dropped before sending.
        tap(hasContentDescription("Remove photo 1"))
        tap(hasText("Send to listing"))
        compose.onNodeWithText("Send").performClick()
        waitFor("Queued — uploading in the background.")

        runWork("car-sync-700201")
        // L1 is not deleted outright; its row stays but is marked deleted.
        assertEquals(listOf(listed[0], sha("11")) + listed.drop(2), listing(700201, listed))
        assertEquals("deleted", hub.server.rows("vehicle_images").single { it["id"].text() == listed[1] }["status"].text())
    }

    /**
     * Posting 799999 has no hub listing, so sending is refused and nothing is queued. Saving the
     * order still works locally and leaves the screen.
     */
    @Test fun unknownListingPhotosAreNeverSentOverAndASavedOrderLeavesThePage() {
        var back = false
        // No such car on the hub: its listing can't be read.
        photos(799999, 1001, 21, 22, onBack = { back = true })
        waitFor("Couldn't load the listing's photos.")
        tap(hasText("Send to listing"))
        compose.onNodeWithText("Send").performClick()
        waitFor("The listing's photos couldn't be loaded, so nothing was sent.")
        assertEquals(emptyList<Any>(), queued("car-sync-799999"))

        tap(hasContentDescription("Move photo 2 up"))
        tap(hasText("Save order"))
        // Save order calls onBack, which sets back.
        until { back }
        // Moving photo 2 up swapped the staged order of 21 and 22.
        assertEquals(listOf(22L, 21L), container.stagedPhotoStore.get(799999)!!.photos.map { it.mediaId })
    }
}
