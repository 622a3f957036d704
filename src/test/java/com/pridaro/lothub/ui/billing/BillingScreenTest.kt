/*
 * Exercises BillingScreen with a real BillingViewModel built from the app container, against the
 * hub server's billing tables. open signs in and seeds charges through
 * billingRepository.toggleCharge before the screen exists. It then sets content with a
 * LaunchedEffect that sets closed whenever the ViewModel emits on closeRequests. Tests wait for
 * summary text, act through the UI or straight through the repository, and read back
 * billing_charges and billing_visits rows. The class runs on an 891dp-tall screen.
 */
package com.pridaro.lothub.ui.billing

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Invoicing through BillingScreen and its ViewModel, against the hub stand-in's billing-api. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h891dp")
class BillingScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    /**
     * Looked up when the test instance is built; the ViewModel, the seeding and the direct
     * repository calls all share this container.
     */
    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container
    private val billing = container.billingRepository
    /**
     * Becomes true once the ViewModel asks to close. Approval sets it in the first test, and a
     * refusal must leave it false.
     */
    private var closed = false

    /** Signs in, puts [charges] (store, posting, item) on today's visits and opens store 1001's visit. */
    private fun open(email: String, password: String, vararg charges: Triple<Long, Long, String>): BillingViewModel {
        // Sign-in and every seeded charge finish before the ViewModel is built, so its first load
        // already sees them.
        runBlocking {
            container.authRepository.signIn(email, password)
            // Each triple is (store, posting, item id), added with the on flag set to true.
            charges.forEach { (store, posting, item) -> billing.toggleCharge(store, posting, null, item, true) }
        }
        // As billingNavDestination builds it (its argument names differ, see the report).
        val vm = BillingViewModel(container.billingRepository, container.authRepository, container.sessionIdentity, 1001, "Cedar Ridge Toyota")
        // Keyed on vm, the effect starts collecting when composed and keeps going while the screen
        // is shown, so a close request after setup is caught.
        compose.setContent {
            LothubTheme {
                LaunchedEffect(vm) { vm.closeRequests.collect { closed = true } }
                BillingScreen(vm, onNavigateBack = {})
            }
        }
        return vm
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads store 1001's visit straight from the repository; the cast throws, failing the test,
     * unless the call succeeded.
     */
    private fun chargeIds() = runBlocking { (billing.listVisit(1001) as ApiResult.Success).data.charges.map { it.chargeId } }

    @Test fun todaysVisitWithPricesAChargeRemovedAnotherVisitSwitchedToAndApproved() {
        // Two charges land on store 1001's visit for posting 700101, and one outlet charge on
        // store 1002's visit.
        open(HubRule.ADMIN, HubRule.ADMIN_PASSWORD, Triple(1001, 700101, LOT_PHOTOS), Triple(1001, 700101, VIDEO), Triple(1002, 700201, OUTLET))
        // $55.00 over two charges, one of them $20.00, so the other is $35.00. That is the total
        // left once the video charge is removed.
        waitFor("2 charges · $55.00")
        compose.onNodeWithText("$20.00").assertExists()
        compose.onNodeWithContentDescription("Remove Walkaround video for 2023 Toyota Camry").performClick()
        waitFor("1 charge · $35.00")
        // Skipping the first two rows leaves this test's seeded charges, and the video charge is
        // no longer among them.
        assertEquals(listOf("Lot photos", "Lot photos (outlet rate)"), hub.server.rows("billing_charges").drop(2).map { it["item_name"].text() })

        compose.onNode(hasText("Harbor Auto Outlet", substring = true)).performClick()
        waitFor("Lot photos (outlet rate)")
        compose.onNodeWithText("Approve visit").performClick()
        waitFor("· Approved")
        compose.waitForIdle()
        assertTrue(closed)
        // Dropping the photographer's own rows for store 1002 leaves only the admin's visit there,
        // which must now be approved.
        assertEquals(listOf("approved"), hub.server.rows("billing_visits").filter { it["store_id"].text() == "1002" && it["rep_id"].text() != HubRule.PHOTOGRAPHER_ID }.map { it["status"].text() })
    }

    @Test fun noPricesForAPhotographerAndTheHubsRefusalsAreToldAndReloaded() {
        val vm = open(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD, Triple(1001, 700101, LOT_PHOTOS))
        waitFor("1 charge")
        // No node shows a dollar sign, so prices are hidden from this role.
        assertTrue(compose.onAllNodes(hasText("$", substring = true)).fetchSemanticsNodes().isEmpty())
        // The charge is removed behind the screen's back, so the screen still shows one charge.
        // The Approve tap then reaches the hub with an empty visit; the refusal is shown and the
        // screen reloads to its empty state.
        runBlocking { billing.removeCharge(chargeIds().single()) }
        compose.onNodeWithText("Approve visit").performClick()
        waitFor("Nothing to approve")
        waitFor("No charges on this visit yet")

        runBlocking { billing.toggleCharge(1001, 700101, null, LOT_PHOTOS, true) }
        // load is called on the UI thread to pick up the charge re-added directly.
        compose.runOnUiThread { vm.load() }
        waitFor("1 charge")
        // Approved outside the screen, so the following remove is refused as already approved and
        // the screen reloads to show the approved visit.
        runBlocking { billing.approveVisit(1001) }
        compose.onNodeWithContentDescription("Remove Lot photos for 2023 Toyota Camry").performClick()
        waitFor("Today's billing is already approved")
        waitFor("· Approved")
        // A refused action must not request a close.
        assertTrue(!closed)
    }

    @Test fun anEarlierOpenVisitSwitchedToShowsItsChargesAndApprovesThatVisit() {
        open(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD)
        waitFor("No charges on this visit yet")
        // An earlier, still open visit for the other store is listed with its date and can be
        // switched to.
        compose.onNode(hasText("Harbor Auto Outlet · 2025-03-10", substring = true)).performClick()
        waitFor("Lot photos (outlet rate)")
        compose.onNodeWithText("Approve visit").performClick()
        waitFor("· Approved")
        // The row approved is that earlier visit itself, found by its id, not a new visit for
        // today.
        assertEquals("approved", hub.server.rows("billing_visits").single { it["id"].text() == "b1a0d001-0000-4000-8000-000000000002" }["status"].text())
    }

    /**
     * Item ids for the seeded charges; the tests show LOT_PHOTOS as Lot photos, VIDEO as
     * Walkaround video and OUTLET as Lot photos (outlet rate).
     */
    private companion object {
        const val LOT_PHOTOS = "b1a0c001-0000-4000-8000-000000000001"
        const val VIDEO = "b1a0c001-0000-4000-8000-000000000002"
        const val OUTLET = "b1a0c001-0000-4000-8000-000000000005"
    }
}
