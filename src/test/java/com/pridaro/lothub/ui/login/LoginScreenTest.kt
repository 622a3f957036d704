/*
 * Signs in through the login screen twice: a wrong password shows an error and leaves no session,
 * then the right one stores a session and emits on signedIn. The ViewModel is built with just the
 * auth repository. signedIn is collected in a LaunchedEffect keyed to that ViewModel, so any
 * emission flips a local flag that the final assertion reads alongside hasSession.
 */
package com.pridaro.lothub.ui.login

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.ui.theme.LothubTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The sign-in screen with its ViewModel built as LoginRoute builds it, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    @Test fun signInStoresTheSessionAfterAWrongPasswordWasRefused() {
        val container = ApplicationProvider.getApplicationContext<LotHubApp>().container
        val vm = LoginViewModel(container.authRepository)
        var signedIn = false
        compose.setContent {
            // Any emission counts as signed in; the collector lives as long as the composition.
            LaunchedEffect(vm) { vm.signedIn.collect { signedIn = true } }
            LothubTheme { LoginScreen(vm) }
        }

        compose.onNodeWithText("Email").performTextInput(PHOTOGRAPHER)
        // An empty password keeps the button off.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("not-it")
        compose.onNodeWithText("Sign in").performClick()
        // waitUntil throws if the error text never shows within 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Wrong email or password").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(container.authRepository.hasSession())

        // Clearing first keeps the new password from being mixed into the refused "not-it".
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(PHOTOGRAPHER_PASSWORD)
        compose.onNodeWithText("Sign in").performClick()
        // The spinner gives way to the label again once the answer is in.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        // Both the flow emission and the stored session must hold for the test to pass.
        assertTrue(signedIn && container.authRepository.hasSession())
    }
}
