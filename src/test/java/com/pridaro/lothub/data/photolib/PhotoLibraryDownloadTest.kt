package com.pridaro.lothub.data.photolib

import androidx.work.WorkInfo
import com.pridaro.lothub.AppTest
import com.pridaro.lothub.hub.storedObject
import com.pridaro.lothub.hub.text
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The offline photo library: a selected store's photos downloaded by PhotoDownloadWorker from the hub stand-in, and removed on deselect. */
class PhotoLibraryDownloadTest : AppTest() {
    @Test fun selectingAStoreDownloadsItsCarsPhotosAndDeselectingRemovesThem() {
        signIn()
        // As the store list's select(): the selection, then the download.
        container.syncedStoresStore.select(1002, "Lakeside Toyota")
        container.photoDownloadQueue.enqueue(1002, allowCellular = false, replace = true)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("photolib-download-1002")!!.state)

        val images = hub.server.rows("vehicle_images").filter { it["dealer_id"].text() == "1002" }.sortedBy { it["position"].text()!!.toInt() }
        val local = container.photoLibraryIndexStore.photosForCar(700201)
        assertEquals(images.map { it["id"].text() }, local.map { it.imageId })
        for (photo in local) {
            val thumb = hub.server.tables.storedObject("vehicle-thumbs", "1002/700201/${photo.imageId}.jpg")!!
            assertArrayEquals(thumb.bytes, File(photo.localPath).readBytes())
        }
        val selection = container.syncedStoresStore.get(1002)!!
        assertEquals(listOf(SelectionStatus.SYNCED, 1, 8), listOf(selection.status, selection.cars, selection.photos))

        // As the store list's deselect(): the download cancelled, the selection dropped, files and index wiped.
        container.photoDownloadQueue.cancel(1002)
        container.syncedStoresStore.deselect(1002)
        container.photoLibraryStore.purgeStore(1002)
        container.photoLibraryIndexStore.clear(1002)
        assertFalse(File(local[0].localPath).parentFile!!.exists())
        assertEquals(emptyList<LocalPhoto>(), container.photoLibraryIndexStore.photosForCar(700201))
    }
}
