package com.pridaro.lothub.data.video

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.StagedVideoClipSyncSource
import com.pridaro.lothub.data.sync.VideoSyncOutcome
import com.pridaro.lothub.hub.storedObject
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Staged clips of a car sent to the hub stand-in through StagedVideoClipSyncSource, built as AppContainer builds it. */
@RunWith(AndroidJUnit4::class)
class VideoUploadTest {
    @get:Rule val hub = HubRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val tokenStore = TokenStore(context)
    private val hubClient = HubClient(tokenStore)
    private val clips = StagedVideoClipStore(context)
    private val sync = StagedVideoClipSyncSource(
        clips,
        SendVideoClipsSource(hubClient, tokenStore, VideoTranscoder(context), context.contentResolver, context.cacheDir),
        CarSyncStatusStore(context, "lothub_video_sync"),
    )

    private fun stage(postingId: Long, dealerId: Long, bytes: ByteArray) = clips.attach(
        postingId, dealerId, null, 1L, clips.newClientRef(), { bytes.inputStream() }, "video/mp4", bytes.size.toLong(),
    )!!

    @Test fun stagedClipsBecomeTheCarsActiveClipsInOrder() = runBlocking {
        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        val first = stage(700101, 1001, "first clip".toByteArray())
        val second = stage(700101, 1001, "second clip".toByteArray())

        assertEquals(VideoSyncOutcome.Synced(count = 2, remaining = 0), sync.sync(700101))

        val active = hub.server.rows("vehicle_video_clips").filter { it["status"].text() == "active" }
            .sortedBy { it["position"].text() }
        assertEquals(listOf(first.clientRef, second.clientRef), active.map { it["client_ref"].text() })
        // The sent clips leave staging; storage holds the clip's own bytes (FULL quality: no transcode).
        assertEquals(emptyList<Any>(), clips[700101]?.clips.orEmpty())
        assertArrayEquals("second clip".toByteArray(), hub.server.tables.storedObject("vehicle-videos", active[1]["storage_path"].text()!!)!!.bytes)
    }

    @Test fun aStoreWithoutVideoIsRefusedAndItsClipsWait() = runBlocking {
        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        val clip = stage(700201, 1002, "lot clip".toByteArray())

        assertEquals(VideoSyncOutcome.NotEnabled, sync.sync(700201))
        assertEquals(listOf(clip.clientRef), clips[700201]!!.clips.map { it.clientRef })
        assertEquals(emptyList<Any>(), hub.server.rows("vehicle_video_clips"))
    }
}
