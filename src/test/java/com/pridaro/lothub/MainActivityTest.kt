/*
 * Drives the app end to end through MainActivity on a phone-sized screen, with a new hub server
 * for each test from AppTest. Each test sets up a session state through the container, launches
 * the activity, and then waits for semantics nodes by text or content description before acting on
 * them. The cases cover signing in, the dismissible update banner, sessions the hub rejects at
 * launch or partway through, and coming back from a shooting window.
 */
package com.pridaro.lothub

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.TokenResponse
import com.pridaro.lothub.hub.text
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The app as its users start it: LotHubApp + MainActivity, the navigation graph, against the hub stand-in, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 15 seconds, idling Compose before each check, until some node matches; on
     * timeout waitUntil throws and fails the test.
     */
    private fun until(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.waitForIdle(); compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun see(text: String) = until(hasText(text, substring = true))

    /**
     * Leaves out the update banner's dismiss control so that only the office message's button
     * matches, because onNode fails when more than one node matches.
     */
    private fun acknowledgeOfficeMessage() =
        compose.onNode(hasText("Dismiss") and !hasContentDescription("Dismiss update banner")).performClick()

    private fun openInventory() =
        compose.onNodeWithContentDescription("View inventory for Cedar Ridge Toyota").performScrollTo().performClick()

    @Test fun withNoSessionTheUserSignsInAcknowledgesTheOfficeMessageAndOpensAVehicle() {
        ActivityScenario.launch(MainActivity::class.java)
        see("Sign in")
        compose.onNodeWithText("Email").performTextInput(PHOTOGRAPHER)
        compose.onNodeWithText("Password").performTextInput(PHOTOGRAPHER_PASSWORD)
        compose.onNodeWithText("Sign in").performClick()

        see("Message from")
        acknowledgeOfficeMessage()
        // Waits on the hub's stored rows rather than on the UI, so the test passes only once the
        // acknowledgement has reached the server.
        compose.waitUntil(15_000) { hub.server.rows("photographer_messages").any { it["acknowledged_at"].text() != null } }
        until(hasContentDescription("You are not clocked in", substring = true))

        openInventory()
        until(hasContentDescription("stock #T24101", substring = true))
        compose.onNode(hasContentDescription("stock #T24101", substring = true)).performClick()
        see("Stock # T24101")
    }

    @Test fun aSessionOpensTheStoresHomeWithTheUpdateBannerDismissedForTheProcess() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        until(hasContentDescription("Dismiss update banner"))
        compose.onNodeWithContentDescription("Dismiss update banner").performClick()
        until(hasContentDescription("View inventory for Cedar Ridge Toyota"))
        // A second launch in the same process must not bring the dismissed banner back.
        ActivityScenario.launch(MainActivity::class.java)
        until(hasContentDescription("View inventory for Cedar Ridge Toyota"))
        assertTrue(compose.onAllNodes(hasContentDescription("Dismiss update banner")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aSessionTheHubNoLongerAcceptsGoesBackToLoginOnTheNextLoad() {
        // Saves tokens that the hub rejects straight into the token store, so the first load finds
        // the session invalid and the session is dropped.
        container.tokenStore.save(TokenResponse(hub.server.issueAccessToken(PHOTOGRAPHER, -60), "revoked", 3600))
        ActivityScenario.launch(MainActivity::class.java)
        see("Sign in")
        assertTrue(!container.authRepository.hasSession())
    }

    @Test fun aSessionRevokedMidwayGoesBackToLoginOnTheInventoryLoad() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        see("Message from")
        acknowledgeOfficeMessage()
        until(hasContentDescription("View inventory for Cedar Ridge Toyota"))
        // Swaps in rejected tokens after the home screen has loaded, so the next request, the
        // inventory load, is the one that fails.
        container.tokenStore.save(TokenResponse(hub.server.issueAccessToken(PHOTOGRAPHER, -60), "revoked", 3600))
        openInventory()
        see("Sign in")
    }

    @Test fun returningFromAShootingWindowOpensItsReview() {
        signIn()
        // Opens a capture session and starts its shooting window before launch, so the activity
        // starts with a window already in progress.
        container.captureSessionStore.openSession(700101, 1001, System.currentTimeMillis())
        container.captureSessionStore.startShootingWindow(700101, System.currentTimeMillis())
        ActivityScenario.launch(MainActivity::class.java)
        see("Review photos")
    }
}
