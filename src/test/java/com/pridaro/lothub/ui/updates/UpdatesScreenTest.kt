/*
 * Shows UpdatesScreen over an UpdatesViewModel built from the container's appUpdateRepository,
 * against the app_releases rows HubRule serves. The first test follows an offered update through
 * download progress and the unknown-sources setting. Once Robolectric's package manager allows
 * installs and the activity resumes, it reaches the package installer intent. The second test
 * removes a release row, after which the screen reports the app is current. An Android compose
 * rule is used because the resume step needs its activity scenario.
 */
package com.pridaro.lothub.ui.updates

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.update.UpdateState
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** About & Updates with its ViewModel built as UpdatesRoute builds it, against the hub's release rows. */
@RunWith(AndroidJUnit4::class)
class UpdatesScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()

    /** FileProvider keeps each authority's roots in a static cache, while every test has its own data dir. */
    @Before @After fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * The ViewModel is returned so a test can collect its state flow alongside the screen.
     */
    private fun show(): UpdatesViewModel {
        val vm = UpdatesViewModel(app.container.appUpdateRepository)
        compose.setContent { LothubTheme { UpdatesScreen(vm, onBack = {}) } }
        return vm
    }

    /**
     * Polls for up to 10 s until a node shows the exact text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aNewerVersionDownloadsWithProgressAndGoesToTheInstallerOnceAllowed() {
        val vm = show()
        val seen = mutableListOf<UpdateState>()
        // The unconfined collector runs each emission at once on the emitting thread, so
        // short-lived Downloading states are kept in seen. The scope is never cancelled.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { seen += it } }
        waitFor("Version 1.1.81-debug is ready to download.")
        compose.onNodeWithText("Update").performScrollTo().performClick()

        // Installing apps from this source isn't allowed yet: the setting is offered.
        waitFor("Open App Settings")
        // Both the 0% and the 100% Downloading states must have been emitted.
        assertTrue(seen.any { it is UpdateState.Downloading && it.progress == 0 } && seen.any { it is UpdateState.Downloading && it.progress == 100 })
        compose.onNodeWithText("Open App Settings").performScrollTo().performClick()
        // The button starts the system screen for allowing installs from unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Back from the setting with the grant: the APK goes to the package installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Dropping to STARTED and back to RESUMED makes the activity resume again, as it would on
        // return from that setting.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Ready to install")
        val install = shadowOf(app).nextStartedActivity
        // Action and MIME type are compared together as a pair; the type is the APK archive type.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
    }

    @Test fun theSameVersionOnTheHubIsUpToDate() {
        // Removes the entry at index 1 of the server's app_releases table before the screen loads.
        hub.server.tables.rows("app_releases").removeAt(1)
        show()
        waitFor("You're up to date")
    }
}
