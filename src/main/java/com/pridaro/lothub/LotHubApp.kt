package com.pridaro.lothub

import android.app.Application
import android.util.Log
import androidx.work.Configuration

class LotHubApp : Application(), Configuration.Provider {
    /** App-wide dependency graph. Screens reach it via `(application as LotHubApp).container`. */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before pruneOldSyncRecords(), whose thread reads container.
        container = AppContainer(this)
        pruneOldSyncRecords()
    }

    /**
     * Purges finished photo and video sync records older than the retention window.
     * Runs once, off the main thread, best-effort.
     */
    private fun pruneOldSyncRecords() {
        val app = this
        Thread {
            // A failure in either prune is swallowed without logging; it runs again on the next
            // onCreate.
            runCatching {
                // The 24L makes the product Long: 90 days is 7,776,000,000 ms, which would
                // overflow Int.
                val retentionMs = SYNC_RECORD_RETENTION_DAYS * 24L * 60 * 60 * 1000
                val photos = app.container.carSyncStatusStore.pruneSettled(retentionMs)
                val videos = app.container.videoStatusStore.pruneSettled(retentionMs)
                if (photos + videos > 0) Log.i("LotHubApp", "Pruned $photos finished photo and $videos finished video sync record(s).")
            }
        }.apply { isDaemon = true }.start()
    }

    /** WorkManager configuration; logging is kept at INFO. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    private companion object {
        /** How long a finished sync record is kept before it's auto-pruned. */
        const val SYNC_RECORD_RETENTION_DAYS = 90
    }
}
