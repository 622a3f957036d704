/*
 * Checks four tool screens reached from Settings, each composed alone against the container and
 * HubRule's server. Change password goes through a mismatch caught on the device, a wrong current
 * password rejected by the hub, and a success confirmed by signing in with the new password.
 * Messaging checks which teammates are listed and the row the hub stores. Guide sizing edits the
 * first guide step and reads back its scale and offset. The app probe relies on Robolectric's
 * package manager shadow for an installed package and an intent it can resolve.
 */
package com.pridaro.lothub.ui.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The screens reached from Settings: change password, send a message, guide sizing, the app hand-off probe. */
@RunWith(AndroidJUnit4::class)
class SettingsToolsTest {
    /**
     * Provides the server whose tables are read and edited directly.
     */
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    /**
     * The application, whose container gives each screen the same repositories the app uses.
     */
    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val c = app.container

    /**
     * Blocks until sign-in completes, so the screen starts with a session.
     */
    private fun signIn(email: String, password: String) = runBlocking { c.authRepository.signIn(email, password) }
    /**
     * Waits up to 10 s on a substring, for replies that come from the hub.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun passwordIsChangedOnlyWithTheRightCurrentOneAndAMatchingConfirmation() {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // Built outside setContent, so the ViewModel keeps its state across the steps below.
        val vm = ChangePasswordViewModel(c.authRepository)
        compose.setContent { LothubTheme { ChangePasswordScreen(vm, onBack = {}) } }
        // Text and click action together pick the submit button, not any other node with the same
        // words.
        val submit = compose.onNode(hasText("Change password") and hasClickAction())

        compose.onNodeWithText("Current password").performTextInput("not-it-at-all")
        compose.onNodeWithText("New password").performTextInput("new-photos-2")
        compose.onNodeWithText("Confirm new password").performTextInput("new-photos-3")
        submit.performClick()
        // Checked with no wait, so the mismatch is reported as soon as Submit is tapped, before
        // any hub call.
        compose.onNodeWithText("New password and confirmation don't match.").assertExists()

        compose.onNodeWithText("Confirm new password").performTextReplacement("new-photos-2")
        submit.performClick()
        // The confirmation now matches, so the request reaches the hub, which rejects the wrong
        // current password.
        waitFor("Current password is incorrect.")

        compose.onNodeWithText("Current password").performTextReplacement(PHOTOGRAPHER_PASSWORD)
        submit.performClick()
        waitFor("Your password has been changed.")
        // Signing in with the new password succeeds, which shows the change took effect on the
        // hub.
        assertEquals(ApiResult.Success(Unit), runBlocking { c.authRepository.signIn(PHOTOGRAPHER, "new-photos-2") })
    }

    @Test fun aMessageGoesToAnActiveTeammateAndJoinsTheSentList() {
        // The admin account is used for sending.
        signIn(ADMIN, ADMIN_PASSWORD)
        compose.setContent { LothubTheme { SendMessageScreen(repository = c.messagesRepository, onBack = {}) } }
        // Waits for the teammate list to load before checking it.
        waitFor("Riley Chen")
        // A teammate who is not active is left out of the list.
        compose.onNodeWithText("Sam Ortiz").assertDoesNotExist()

        compose.onNodeWithText("Jamie Rivera").performClick()
        compose.onNodeWithText("Message").performTextInput("Cedar Ridge first, please.")
        // Scrolls first, because the message field can push the button off screen.
        compose.onNodeWithText("Send").performScrollTo().performClick()
        waitFor("Sent to Jamie Rivera.")
        // The sent message joins the sent list on screen.
        waitFor("Cedar Ridge first, please.")
        // The last message row is addressed to the photographer account, the teammate chosen
        // above.
        assertEquals(PHOTOGRAPHER_ID, hub.server.rows("photographer_messages").last()["to_user_id"].text())
    }

    @Test fun aShotsSizeAndOffsetAreSavedToTheHubAndReadBack() {
        signIn(ADMIN, ADMIN_PASSWORD)
        // Live rows of the server's table; changing an entry here changes what the hub serves.
        val steps = hub.server.tables.rows("shoot_guide_steps")
        // Gives the first step wireframe art so the sizing screen has a shot to show.
        steps[0] = JsonObject(steps[0] + ("wireframe_path" to JsonPrimitive("sedan/front_3q.png")))
        compose.setContent { LothubTheme { GuideSizingScreen(c.shootGuideRepository, onBack = {}) } }
        waitFor("This shot: Front three-quarter")

        compose.onNodeWithText("Bigger").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Move right").performScrollTo().performClick()
        compose.onNodeWithText("Save this shot").performScrollTo().performClick()
        waitFor("Saved this shot.")
        compose.onNodeWithText("Shot saved").assertExists()
        val row = hub.server.rows("shoot_guide_steps").first { it["id"] == steps[0]["id"] }
        // One tap of Bigger and one of Move right are saved as scale 1.05 and x offset 0.01, read
        // back from the hub's row.
        assertEquals(1.05 to 0.01, row["art_scale"].text()!!.toDouble() to row["art_offset_x"].text()!!.toDouble())
    }

    @Test fun installedAppsAreSearchedAndAUriResolved() {
        val pkg = "com.siriusxm.activate"
        // Installs a package with a label, so the probe's list of installed apps includes it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "SiriusXM Activate" }
        })
        val uri = "sxm://activate?vin=1FTFW1E84MFA00000"
        // Makes ACTION_VIEW on this exact URI resolve to one activity in that package.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), ResolveInfo().apply {
            nonLocalizedLabel = "Activate"
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ApplicationInfo() }
        })
        compose.setContent { LothubTheme { AppProbeScreen(onBack = {}) } }
        // The installed package is listed by its package name.
        compose.onNodeWithText(pkg).assertExists()

        compose.onNodeWithText("URI she shared").performScrollTo().performTextReplacement(uri)
        compose.onNodeWithText("Resolve only").performScrollTo().performClick()
        // The resolve report is a header naming the URI, then one line with the label, the package
        // and the activity class.
        compose.onNodeWithText("--- WHAT OPENS $uri ---\nActivate — $pkg/$pkg.Main").assertExists()
    }
}
