/*
 * Exercises BillingRepository against HubRule's server with the photographer signed in. A charge
 * is toggled on a car in a store, which places it on the rep's visit for that store; approving the
 * visit locks it, after which toggles, removals and a second approval answer 409. The last test
 * checks how prices and totals are shown and the note on a charge that was billed before.
 */
package com.pridaro.lothub.data.billing

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A car's charges on the rep's visit of the day, the visit's approval and its refusals, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class BillingRepositoryTest {
    @get:Rule val hub = HubRule()

    private lateinit var billing: BillingRepository

    @Before fun setUp() = runBlocking {
        val tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        val hubClient = HubClient(tokenStore)
        // BillingRepository gets a SessionIdentity over the same TokenStore, so it acts as whoever
        // AuthRepository signs in.
        billing = BillingRepository(hubClient, tokenStore, SessionIdentity(tokenStore, StoresRepository(hubClient)))
        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        Unit
    }

    private fun <T> ApiResult<T>.data() = (this as ApiResult.Success).data

    @Test fun toggleChargesOnAndOffThenApproveTheVisit() = runBlocking {
        // toggleCharge answers with the charge's new state, true here and false when turned off
        // below.
        assertEquals(ApiResult.Success(ToggleResult(true)), billing.toggleCharge(1001, 700102, VIN, STICKER, true))
        billing.toggleCharge(1001, 700102, VIN, LOT_PHOTOS, true)
        assertEquals(ApiResult.Success(ToggleResult(false)), billing.toggleCharge(1001, 700102, VIN, LOT_PHOTOS, false))
        assertEquals(listOf(STICKER), billing.listAvailableCharges(1001, 700102, VIN).data().filter { it.isOn }.map { it.billableItemId })
        val visit = billing.listVisit(1001).data()
        assertEquals(listOf("Window sticker install"), visit.charges.map { it.itemName })
        // Store 1002 also shows an open visit although these tests charge nothing there, so the
        // server starts with one.
        assertEquals(listOf(1001L, 1002L), billing.myOpenVisits().map { it.dealerId })

        val approved = billing.approveVisit(1001).data()
        // The visit holds one charge, the sticker install, so the approval reports a count of 1
        // and a total of "12.50".
        assertEquals(ApproveResult(visit.visitId, "approved", 1, "12.50"), approved)
        // Approving 1001 leaves 1002 as the only unapproved visit.
        assertEquals(1, billing.myUnapprovedVisitCount())
    }

    @Test fun refusalsOnAnApprovedVisitAndOutsideTheRepsStoresAndItems() = runBlocking {
        billing.toggleCharge(1001, 700102, VIN, STICKER, true)
        billing.approveVisit(1001)
        assertEquals(ApiResult.HttpError(409, "visit_locked"), billing.toggleCharge(1001, 700102, VIN, LOT_PHOTOS, true))
        // Charges on an approved visit can't be removed either; the visit holds exactly the one
        // sticker charge.
        assertEquals(ApiResult.HttpError(409, "visit_locked"), billing.removeCharge(billing.listVisit(1001).data().charges.single().chargeId))
        assertEquals(ApiResult.HttpError(409, "visit_locked"), billing.approveVisit(1001))
        // Store 1003 has no charges for this rep, so approval is refused with a different 409
        // reason.
        assertEquals(ApiResult.HttpError(409, "nothing_to_approve"), billing.approveVisit(1003))
        // The "used" item doesn't apply to a new car; the photographer doesn't bill store 1004.
        assertEquals(ApiResult.HttpError(422, "item_not_applicable"), billing.toggleCharge(1001, 700102, VIN, USED_RETAKE, true))
        assertEquals(ApiResult.HttpError(403, "forbidden"), billing.listVisit(1004))
    }

    @Test fun moneyArrivesAsANumberOrAStringAndEarlierBillingIsNoted() = runBlocking {
        // unit_price comes as a JSON number, the visit's total as a string.
        val prices = billing.listAvailableCharges(1001, 700101, "4T1C11AK1PU123451").data().map { it.name to it.priceDisplay }
        assertEquals(listOf("Lot photos" to "$35.00", "Walkaround video" to "$20.00", "Window sticker install" to "$12.50"), prices)
        billing.toggleCharge(1001, 700101, "4T1C11AK1PU123451", LOT_PHOTOS, true)
        billing.toggleCharge(1001, 700101, "4T1C11AK1PU123451", STICKER, true)
        val visit = billing.listVisit(1001).data()
        // 35.00 for lot photos plus 12.50 for the sticker gives 47.50, formatted with a dollar
        // sign and two decimals.
        assertEquals("$47.50", visit.totalDisplay)
        // Notes follow the visit's charge order: lot photos, which this car was billed for before,
        // and then the sticker, which has no note.
        assertEquals(listOf("Already billed here 2025-03-04 on INV-20250304-1001", null), visit.charges.map { it.priorChargeNote })
    }

    private companion object {
        const val VIN = "5TDKDRAH0PS204567"
        const val LOT_PHOTOS = "b1a0c001-0000-4000-8000-000000000001"
        const val STICKER = "b1a0c001-0000-4000-8000-000000000003"
        const val USED_RETAKE = "b1a0c001-0000-4000-8000-000000000004"
    }
}
