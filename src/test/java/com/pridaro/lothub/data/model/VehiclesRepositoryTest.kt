/*
 * Exercises VehiclesRepository's edits on the hub's cars and DealerReportRepository.shareLink.
 * Each test signs in itself: the resend test needs the admin first, and the rest run as the
 * photographer. Most results are checked twice, once as the returned ApiResult and once by reading
 * the car back through getVehicle or fetchVehicles, or the rows in hub.server. Refusals come back
 * as HttpError holding the status and error text.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VehiclesRepositoryTest : SignedInTest() {
    /**
     * Lazy, so these are built after the base class's container() has set hubClient, tokenStore
     * and activityTracker.
     */
    private val vehicles by lazy { VehiclesRepository(hubClient, tokenStore, activityTracker) }
    private val reports by lazy { DealerReportRepository(hubClient, tokenStore) }

    /**
     * The !! fails the test if getVehicle succeeds but finds no car.
     */
    private suspend fun car(postingId: Long) = vehicles.getVehicle(postingId).ok()!!

    @Test fun stockNumberOverrideAndReset() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(StockNumberResult(700101, "CR-9", "CR-9"), vehicles.setStockNumber(700101, "CR-9").ok())
        assertEquals("CR-9", car(700101).stockNumber)
        // The third field of StockNumberResult is the override. Setting CR-9 gives CR-9 in both
        // fields; passing null clears the override, and the car's own T24101 shows again.
        assertEquals(StockNumberResult(700101, "T24101", null), vehicles.setStockNumber(700101, null).ok())
        assertEquals("T24101", car(700101).stockNumber)
    }

    @Test fun stockNumberRefusals() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // An unknown car gives 404, car 700401 is forbidden to this user, and a value with a slash
        // is a 400.
        assertEquals(ApiResult.HttpError(404, "vehicle_not_found"), vehicles.setStockNumber(999999, "A1"))
        assertEquals(ApiResult.HttpError(403, "forbidden"), vehicles.setStockNumber(700401, "A1"))
        assertEquals(ApiResult.HttpError(400, "bad_request"), vehicles.setStockNumber(700101, "A1/2"))
    }

    @Test fun mileageOverrideAndFeedMileage() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(ApiResult.Success(Unit), vehicles.setVehicleMiles(700103, 18999))
        assertEquals(18999, car(700103).miles)
        vehicles.setVehicleMiles(700103, null)
        // Passing null drops the override, so miles go back to the car's feed value of 18450.
        assertEquals(18450, car(700103).miles)
        assertEquals(ApiResult.HttpError(400, "Mileage can't be negative"), vehicles.setVehicleMiles(700103, -5))
    }

    @Test fun decodeChoicesAndSelection() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        val choices = vehicles.getDecodeChoices(700101).ok()
        assertEquals(listOf("SE", "SE Nightshade"), choices.trim_choices.map { it.trim })
        // Car 700101 starts with has_siriusxm true and no saved selection.
        assertTrue(choices.has_siriusxm && choices.current_selection == null)

        val saved = vehicles.saveDecodeSelection(700101, "434102", "2023 Toyota Camry SE Nightshade 4dr Sedan", "SE Nightshade", exteriorColor = "Wind Chill Pearl", interiorColor = null).ok()
        assertEquals(DecodeSelectionRow("434102", "2023 Toyota Camry SE Nightshade 4dr Sedan", "SE Nightshade", "Wind Chill Pearl", null), saved)
        // The saved row is returned as is and comes back as current_selection on the next read.
        assertEquals(saved, vehicles.getDecodeChoices(700101).ok().current_selection)
    }

    @Test fun decodeSelectionNeedsATrimOrColourAndACarWithoutDecodeIsUndecoded() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // A selection with no trim and no colours is refused.
        assertEquals(ApiResult.HttpError(400, "bad_request"), vehicles.saveDecodeSelection(700101, "434101", null, null, null, null))
        // A car with no decode reads as decoded = false, not as an error.
        assertEquals(false, vehicles.getDecodeChoices(700202).ok().decoded)
        assertEquals(ApiResult.HttpError(403, "forbidden"), vehicles.getDecodeChoices(700401))
    }

    @Test fun siriusXmFlag() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(false, vehicles.loadSiriusXmActivated(1001, 700101).ok())
        assertEquals(ApiResult.Success(Unit), vehicles.setSiriusXmActivated(1001, 700101, true))
        assertEquals(true, vehicles.loadSiriusXmActivated(1001, 700101).ok())
        // With a null store id the flag reads as false, not as an error.
        assertEquals(false, vehicles.loadSiriusXmActivated(null, 700101).ok())
    }

    @Test fun resendToAutoClip() = runBlocking {
        signIn(ADMIN, ADMIN_PASSWORD)
        // The first resend returns Sent(24, 0). An immediate second one for the same car returns
        // StillRunning.
        assertEquals(ResendOutcome.Sent(24, 0), vehicles.resendToAutoclip(1001, 700101).ok())
        assertEquals(ResendOutcome.StillRunning, vehicles.resendToAutoclip(1001, 700101).ok())
        // Refused comes back as a Success that carries the reason. A photographer gets an
        // HttpError 403 instead.
        assertEquals(ResendOutcome.Refused("no_photos"), vehicles.resendToAutoclip(1001, 700102).ok())
        assertEquals(ResendOutcome.Refused("store_not_connected"), vehicles.resendToAutoclip(1002, 700201).ok())
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(ApiResult.HttpError(403, "forbidden"), vehicles.resendToAutoclip(1001, 700103))
    }

    @Test fun storeSyncStampsTheStoresAutoClipFeed() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(ApiResult.Success(Unit), vehicles.syncStoreFromAutoClip(1001))
        // single() needs exactly one config row for store 1001, and that row must now have
        // last_synced_at set.
        assertNotNull(hub.server.rows("store_autoclip_config").single { it["store_id"].text() == "1001" }["last_synced_at"].text())
        assertEquals(403, (vehicles.syncStoreFromAutoClip(1004) as ApiResult.HttpError).code)
    }

    @Test fun createAManualVehicle() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // The new car belongs to store 1002 and is flagged as a manual add. It then shows up in
        // fetchVehicles with the stock number and miles that were passed in.
        val added = vehicles.createManualVehicle(1002, "1FTFW1E50NFA12345", "H2001", 1200, "used").ok()
        val v = added.vehicle!!
        assertTrue(added.created && v.isManualAdd && v.dealerId == 1002L)
        assertEquals(listOf("H2001", 1200), vehicles.fetchVehicles(1002).ok().single { it.postingId == v.postingId }.let { listOf(it.stockNumber, it.miles) })

        // The same VIN in lower case, with no stock number, finds the car just made, so the VIN
        // match ignores case.
        val again = vehicles.createManualVehicle(1002, "1ftfw1e50nfa12345", null, 1200, "used").ok()
        assertTrue(again.alreadyInInventory && !again.created && again.vehicle?.postingId == v.postingId)
    }

    @Test fun manualVehicleRefusals() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        val inStock = vehicles.createManualVehicle(1001, "4T1C11AK1PU123451", null, 10, "new").ok()
        // A VIN already in store 1001's stock is not added again. It is reported as
        // alreadyInInventory, pointing at car 700101.
        assertEquals(listOf(true, 700101L), listOf(inStock.alreadyInInventory, inStock.vehicle?.postingId))
        // The same VIN with its last character changed to the letter O is refused with 400. Store
        // 1004 is forbidden.
        assertEquals(400, (vehicles.createManualVehicle(1001, "4T1C11AK1PU12345O", null, 10, "new") as ApiResult.HttpError).code)
        assertEquals(403, (vehicles.createManualVehicle(1004, "KNDPU3AF0P7112299", null, 10, "new") as ApiResult.HttpError).code)
    }

    @Test fun shareReportLink() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // The link is built on hub.server.url. A store with no link gives 404 carrying NO_LINK.
        assertEquals(ApiResult.Success("${hub.server.url}/reports/cr-7f3a9c51?v=1"), reports.shareLink(1001))
        assertEquals(ApiResult.HttpError(404, DealerReportRepository.NO_LINK), reports.shareLink(1003))
        assertEquals(ApiResult.HttpError(403, "forbidden"), reports.shareLink(1004))
    }
}
