package com.pridaro.lothub

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith

/** LotHubApp's start: the container is built and settled sync records past the 90-day retention are pruned. */
@RunWith(AndroidJUnit4::class)
class LotHubAppTest {
    private val app: LotHubApp = ApplicationProvider.getApplicationContext()

    /** Records as an earlier run of the status store left them (its file and key format). */
    private fun seed(file: String, vararg records: Pair<Long, CarSyncStatus>) = app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().apply {
        records.forEach { (id, status) -> putString("car_$id", Json.encodeToString(CarSyncStatus.serializer(), status)) }
    }.commit()

    @Test fun startBuildsTheContainerAndPrunesSettledRecordsPastRetention() {
        val day = 24 * 3600 * 1000L
        val old = System.currentTimeMillis() - 91 * day
        val recent = System.currentTimeMillis() - 89 * day
        seed("lothub_sync", 1L to CarSyncStatus(SyncState.SYNCED, old), 2L to CarSyncStatus(SyncState.QUEUED, old), 3L to CarSyncStatus(SyncState.SYNCED, recent))
        seed("lothub_video_sync", 4L to CarSyncStatus(SyncState.SYNCED, old), 5L to CarSyncStatus(SyncState.NEEDS_ATTENTION, old))
        val before = app.container

        app.onCreate()
        assertNotSame(before, app.container)
        // The prune runs on its own thread, photos first, then videos.
        eventually("the prune") { app.container.videoStatusStore.statuses.value.size == 1 }
        assertEquals(setOf(2L, 3L) to setOf(5L), app.container.carSyncStatusStore.statuses.value.keys to app.container.videoStatusStore.statuses.value.keys)
        // Gone from storage too.
        assertEquals(setOf(2L, 3L), CarSyncStatusStore(app).statuses.value.keys)
    }
}
