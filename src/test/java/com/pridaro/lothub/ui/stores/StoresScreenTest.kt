/*
 * Tests StoresScreen and StoresViewModel, built from the container, against HubRule's server. The
 * first test signs in, refreshes the time clock, and seeds a remembered dealership and a car that
 * needs attention. It then records each navigation callback and the signedOut event into one list,
 * so a single assertion checks which actions fired and in what order. The second test stores a
 * session the server will not refresh, and checks that the ViewModel signs out while its state is
 * still Loading.
 */
package com.pridaro.lothub.ui.stores

import android.os.Looper
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.auth.TokenResponse
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The stores home with its ViewModel built as StoresDestination builds it, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class StoresScreenTest {
    /**
     * Provides the server and its test accounts.
     */
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    /**
     * The application's container supplies the stores and repositories the ViewModel reads.
     */
    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container

    /**
     * Named arguments, matching the way the app builds this ViewModel.
     */
    private fun storesViewModel() = StoresViewModel(
        storesRepository = container.storesRepository,
        authRepository = container.authRepository,
        carSyncStatusStore = container.carSyncStatusStore,
        uiPrefs = container.uiPrefs,
        billingRepository = container.billingRepository,
    )

    @Test fun homeGreetsPreselectsTheLastStoreShowsBadgesAndClockAndSignsOut() {
        runBlocking {
            container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
            // Refreshing after sign-in loads clock state, so the screen can show the
            // not-clocked-in chip.
            container.timeClockRepository.refresh()
        }
        // A remembered dealer id makes the screen preselect that store.
        container.uiPrefs.lastDealerId = 1002
        // One car flagged as failed makes the Sync badge read "1 have a problem".
        container.carSyncStatusStore.markNeedsAttention(700101, "upload_failed")
        val vm = storesViewModel()
        val opened = mutableListOf<Any>()
        compose.setContent {
            // signedOut is a stream of events, so it is collected in a composition effect and
            // appended as "login" when it emits.
            LaunchedEffect(vm) { vm.signedOut.collect { opened += "login" } }
            LothubTheme {
                StoresScreen(
                    vm, onStoreClick = { id, name -> opened += id to name }, onKeyListClick = {}, onPrintQueueClick = {},
                    onSyncClick = {}, onSettingsClick = {}, onInvoicingClick = { id, _ -> opened += "billing $id" },
                    onLotNotesClick = { _, _ -> }, onUserDashboardClick = { opened += "dashboard" },
                    timeClockRepository = container.timeClockRepository,
                )
            }
        }
        // The greeting appears once the hub's data has loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hi, Jamie").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("3 dealerships").assertExists()
        // Opens the preselected store, 1002, which adds its id and name to opened.
        compose.onNodeWithText("View inventory").performScrollTo().performClick()
        // The invoicing badge loads separately, so the test waits for its count before tapping.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Invoicing, 1 need attention").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Invoicing, 1 need attention").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Sync, 1 have a problem").assertExists()
        // This tap is the one step between billing and sign-out that adds to opened, so it is what
        // records "dashboard".
        compose.onNodeWithContentDescription("You are not clocked in. Tap to clock in.").performClick()

        // Another store picked from the list is remembered for next time.
        compose.onNodeWithText("Dealership").performScrollTo().performClick()
        compose.onNodeWithText("Lakeview Honda").performClick()
        // Picking another dealership only saves it as the last one; it adds nothing to opened.
        assertEquals(1003L, container.uiPrefs.lastDealerId)

        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Sign out").performClick()
        // Lets sign-out finish and the event be collected before the assertions.
        compose.waitForIdle()
        // The order shows the store opened first, then billing, then the dashboard, then the
        // sign-out event.
        assertEquals(listOf(1002L to "Harbor Auto Outlet", "billing 1002", "dashboard", "login"), opened)
        assertFalse(container.authRepository.hasSession())
    }

    @Test fun aSessionTheHubNoLongerRefreshesSignsOutOnLoad() {
        // The refresh token is one the server will not accept, so the load cannot renew the
        // session.
        container.tokenStore.save(TokenResponse(hub.server.issueAccessToken(PHOTOGRAPHER, -60), "refused", 3600))
        val vm = storesViewModel()
        // Collects on an unconfined scope, so the first signedOut event is captured even without a
        // composition.
        val signedOut = CoroutineScope(Dispatchers.Unconfined).async { vm.signedOut.first() }
        // Runs pending main-looper work on each poll, so the ViewModel's load can progress while
        // waiting.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); signedOut.isCompleted }
        // The screen never leaves Loading, because signing out happens before any content is
        // shown.
        assertEquals(StoresUiState.Loading, vm.uiState.value)
        assertFalse(container.authRepository.hasSession())
    }
}
