package com.pridaro.lothub.data.sync

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.photos.HubVehicleImagesSource
import com.pridaro.lothub.data.photos.ListingSendArrangementStore
import com.pridaro.lothub.data.photos.PendingSendStore
import com.pridaro.lothub.data.photos.SendArrangementEntry
import com.pridaro.lothub.data.photos.SendListingPhotosSource
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.hub.text
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A car's photo set sent to the hub stand-in through PhotoSetCarSyncSender, built as AppContainer builds it. */
@RunWith(AndroidJUnit4::class)
class PhotoSetUploadTest {
    @get:Rule val hub = HubRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val staged = StagedPhotoStore(context)
    private val arrangements = ListingSendArrangementStore(context)
    private val pending = PendingSendStore(context)
    private val status = CarSyncStatusStore(context)
    private lateinit var sender: PhotoSetCarSyncSender

    @Before fun setUp() {
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        val identity = SessionIdentity(tokenStore, StoresRepository(hubClient))
        val vehicles = VehiclesRepository(hubClient, tokenStore, ActivityTracker(context, hubClient, tokenStore, identity, CoroutineScope(SupervisorJob())))
        sender = PhotoSetCarSyncSender(
            stagedStore = staged,
            existingPhotosSource = HubVehicleImagesSource(hubClient, tokenStore, vehicles),
            sendSource = SendListingPhotosSource(hubClient, tokenStore, vehicles, context.contentResolver),
            arrangementStore = arrangements,
            pendingSendStore = pending,
            carSyncQueue = CarSyncQueue(context, staged, status),
            progressSink = status,
        )
        runBlocking { AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    private fun images(postingId: Long) = hub.server.rows("vehicle_images")
        .filter { it["posting_id"].text() == "$postingId" && it["status"].text() == "active" }.sortedBy { it["position"].text()!!.toInt() }

    private fun vehicle(postingId: Long) = hub.server.rows("vehicles").first { it["posting_id"].text() == "$postingId" }

    private fun photoFile(name: String) = File(context.cacheDir, name)

    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test fun stagedPhotosGoUpInTheArrangedOrderAndAFailedUploadWaitsForRetry() = runBlocking {
        // 700201 has 8 photos on the hub; the staged ones go first (the default placement).
        val kept = images(700201).map { it["id"].text() }
        val a = photoFile("a.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val b = photoFile("b.jpg") // not readable yet
        staged.attach(700201, 1002, 1L, listOf(11L to Uri.fromFile(a).toString(), 12L to Uri.fromFile(b).toString()))

        val failed = sender.sync(700201)
        assertEquals(SyncOutcome.Failed(retryable = true, reason = "missing_files"), failed)
        assertEquals(8, vehicle(700201)["photo_count"].text()!!.toInt())
        assertEquals(listOf(11L, 12L), staged.get(700201)!!.photos.map { it.mediaId })
        assertNotNull(pending.get(700201))

        b.writeBytes(byteArrayOf(4, 5))
        val synced = sender.sync(700201) as SyncOutcome.Synced
        val now = images(700201)
        assertEquals(10, vehicle(700201)["photo_count"].text()!!.toInt())
        assertEquals(listOf(sha256(a), sha256(b)), now.take(2).map { it["sha256"].text() })
        assertEquals(kept, now.drop(2).map { it["id"].text() })
        assertEquals(now[0]["id"].text(), synced.expectedCoverImageId)
        assertEquals(emptyList<Any>(), staged.get(700201)!!.photos)
    }

    @Test fun aSavedArrangementReordersAndDeletesAndAStaleOneIsDropped() = runBlocking {
        val ids = images(700201).map { it["id"].text()!! }
        arrangements.put(700201, listOf(SendArrangementEntry.Kept("no-such-image")), localSignature = "")
        assertEquals(SyncOutcome.Failed(retryable = false, reason = "stale_arrangement"), sender.sync(700201))
        assertEquals(null, arrangements.get(700201))

        arrangements.put(700201, listOf(SendArrangementEntry.Kept(ids[2]), SendArrangementEntry.Kept(ids[0])), "", deleted = listOf(ids[1]))
        assertEquals(SyncOutcome.Synced(duplicate = false, expectedCoverImageId = ids[2]), sender.sync(700201))
        // The two arranged come first, the deleted one is gone, the ones not named keep their order.
        assertEquals(listOf(ids[2], ids[0]) + ids.drop(3), images(700201).map { it["id"].text() })
        assertEquals(7, vehicle(700201)["photo_count"].text()!!.toInt())
    }
}
