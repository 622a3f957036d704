/*
 * Checks AppUpdateRepository against the app_releases rows the hub serves. check() reports
 * Available, UpToDate or Error. downloadAndVerify fetches the APK, reports progress as percent and
 * refuses a file that doesn't match the manifest. UpdateInstaller is checked only through the
 * intent it starts.
 */
package com.pridaro.lothub.data.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.update.AppUpdateRepository.DownloadResult.Failed
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The in-app update: the hub's manifest against this build, the APK's download and check, the installer. */
@RunWith(AndroidJUnit4::class)
class AppUpdateRepositoryTest {
    @get:Rule val hub = HubRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * No sign-in is done, so check and download work without a token.
     */
    private val repo = AppUpdateRepository(context, HubClient(TokenStore(context)))

    @Test fun aNewerBuildIsOfferedDownloadedVerifiedAndHandedToTheInstaller() = runBlocking {
        val manifest = (repo.check() as UpdateState.Available).manifest
        assertEquals(10181, manifest.versionCode)
        val progress = mutableListOf<Int>()
        val apk = (repo.downloadAndVerify(manifest) { progress += it } as AppUpdateRepository.DownloadResult.Ok).apk
        assertEquals(100, progress.last())
        assertEquals(manifest.sizeBytes, apk.length())

        UpdateInstaller.install(context, apk)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test fun theSameBuildIsUpToDateAndADownloadThatIsNotTheReleaseIsRefused() = runBlocking {
        val releases = hub.server.tables.rows("app_releases")
        // With the second row removed, only the first release is left, and check() reports up to
        // date.
        val newer = releases.removeAt(1)
        assertEquals(UpdateState.UpToDate, repo.check())

        // 10181's row now serves 10180's APK.
        releases += JsonObject(newer + ("apk_base64" to releases[0]["apk_base64"]!!))
        val manifest = (repo.check() as UpdateState.Available).manifest
        // The newer row now carries the older APK. check() still offers it, but verifying the
        // downloaded file fails.
        assertEquals(Failed("The downloaded file isn't Lot Hub 1.1.81-debug."), repo.downloadAndVerify(manifest) {})
        // A manifest size of 1 byte that the download doesn't match is reported as incomplete.
        assertEquals(Failed("The download was incomplete. Try again."), repo.downloadAndVerify(manifest.copy(sizeBytes = 1)) {})

        releases.clear()
        // With no releases at all, check() returns Error, not UpToDate.
        assertTrue(repo.check() is UpdateState.Error)
    }
}
