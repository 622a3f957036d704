/*
 * Checks that DiagnosticsReporter sends a report only for a signed-in user. The reporter is built
 * from the HubClient, the SessionIdentity and the app's local stores, and sendReport first runs
 * signed out, then again after sign-in. The row the server stores is then compared with the
 * result: its reference, the rep id and the trimmed note.
 */
package com.pridaro.lothub.data.diagnostics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.timeclock.ClockStatusCache
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sending a diagnostics report to the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class DiagnosticsReporterTest {
    @get:Rule val hub = HubRule()

    @Test fun aReportIsStoredAndItsReferenceReturnedButNotWhenSignedOut() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        val sessionIdentity = SessionIdentity(tokenStore, StoresRepository(hubClient))
        // The second CarSyncStatusStore is given the name "lothub_video_sync", giving it separate
        // state from the default one used for photos.
        val reporter = DiagnosticsReporter(
            context, hubClient, sessionIdentity, CarSyncStatusStore(context), CarSyncStatusStore(context, "lothub_video_sync"),
            StagedPhotoStore(context), StagedVideoClipStore(context), PrintQueueStore(context),
            TimeClockRepository(hubClient, sessionIdentity, ClockStatusCache(context)), UiPrefs(context),
        )
        // With no session the send gives Failed, even when the user asked for it.
        assertEquals(DiagnosticsReportResult.Failed, reporter.sendReport("", userTriggered = true))

        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // The note's surrounding spaces are trimmed before it reaches the stored row.
        val sent = reporter.sendReport("  camera won't open  ", userTriggered = true) as DiagnosticsReportResult.Sent
        val row = hub.server.rows("device_diagnostics").single()
        // The reference is derived from the row id: hyphens removed, the first four characters
        // kept and uppercased, so an id beginning "3f9a-..." gives "3F9A".
        assertEquals(row["id"].text()!!.replace("-", "").take(4).uppercase(), sent.reference)
        assertEquals(PHOTOGRAPHER_ID, row["rep_id"].text())
        assertEquals("camera won't open", row["note"].text())
    }
}
