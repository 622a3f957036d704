/*
 * Adds three clips to the test media store, moves and removes clips on VehicleVideosScreen, then
 * uploads them, using app, container, show, tap, waitFor, until and runWork from ScreenTest. The
 * test pushes progress into videoStatusStore itself and checks the label. After the upload work
 * runs, the active clips' stored bytes are read back in position order.
 */
package com.pridaro.lothub.ui.video

import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.pridaro.lothub.data.media.TestMediaStore
import com.pridaro.lothub.data.sync.CarSyncProgress
import com.pridaro.lothub.hub.storedObject
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The vehicle videos screen and its ViewModel, built as ui/nav builds them, against the hub stand-in. */
class VehicleVideosScreenTest : ScreenTest() {
    @Test fun clipsAreAddedMovedRemovedAndUploadedWithTheProgressShown() {
        // Each clip's content is its own text, "clip 1" to "clip 3", so the stored objects can be
        // identified later.
        val clips = (1..3).map { TestMediaStore.add(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1L, bytes = "clip $it".toByteArray()) }
        var done = false
        val vm = VehicleVideosViewModel(app, 700101, 1001, container.stagedVideoClipStore, container.videoSyncQueue, container.videoStatusStore, container.uiPrefs)
        show({ clips }) { VehicleVideosScreen(vm, onBack = {}, onDone = { done = true }) }
        waitFor("0 clips · Full quality")
        tap(hasText("Add from gallery"))
        waitFor("3 clips")
        tap(hasContentDescription("Move clip 1 down"))
        tap(hasContentDescription("Remove clip 3"))
        waitFor("2 clips")
        tap(hasText("Upload videos"))
        until { done }

        // The upload's progress, as the upload reports it.
        container.videoStatusStore.markUploading(700101)
        // 3 of 12 bytes sent gives the 25% shown.
        container.videoStatusStore.setProgress(700101, CarSyncProgress("Sending clip 1 of 2", 2, 2, 0, 0L, bytesSent = 3, bytesTotal = 12))
        waitFor("Uploading · 25% · Sending clip 1 of 2")

        runWork("video-upload")
        val active = hub.server.rows("vehicle_video_clips").filter { it["status"].text() == "active" }.sortedBy { it["position"].text() }
        // Moving clip 1 down and removing clip 3 leaves clip 2 first and clip 1 second.
        assertEquals(listOf("clip 2", "clip 1"), active.map { String(hub.server.tables.storedObject("vehicle-videos", it["storage_path"].text()!!)!!.bytes) })
    }
}
