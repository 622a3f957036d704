/*
 * Checks that ShootGuideRepository, signed in as admin, loads guide sets from HubRule's server and
 * writes a set's art scale back. The saved value must show in the server's row and in the next
 * load; saving a transform for an unknown step returns false.
 */
package com.pridaro.lothub.data.guides

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Shoot guides from the hub, and the sizing writes (HubWrites) that change them. */
@RunWith(AndroidJUnit4::class)
class ShootGuideRepositoryTest {
    @get:Rule val hub = HubRule()

    @Test fun aSavedArtScaleReachesTheHubAndTheNextLoad() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        AuthRepository(hubClient, tokenStore).signIn(ADMIN, ADMIN_PASSWORD)
        val guides = ShootGuideRepository(hubClient, context, UiPrefs(context))

        // setForVehicle picks a set by make and model; the third argument is null here, and the
        // RAV4 resolves to the SUV set.
        val suv = guides.load().setForVehicle("Toyota", "RAV4", null)!!
        assertEquals("SUV", suv.bodyStyle)
        assertTrue(guides.saveArtScale(suv.id, 0.8f))
        // The hub stores the scale as text with three decimals, so 0.8f reads back as "0.800".
        assertEquals("0.800", hub.server.rows("shoot_guide_sets").first { it["id"].text() == suv.id }["art_scale"].text())
        assertEquals(0.8f, guides.load().sets.first { it.id == suv.id }.artScale)
        // An unknown step id gives false rather than an exception.
        assertFalse(guides.saveStepTransform("no-such-step", null, 0f, 0f, 0f))
    }
}
