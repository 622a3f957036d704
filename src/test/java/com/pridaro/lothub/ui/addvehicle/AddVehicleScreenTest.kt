/*
 * Drives AddVehicleScreen with a real AddVehicleViewModel wired to the container's vehicles
 * repository, always through the typed-VIN path. Each test builds the screen with show, fills the
 * form with addWith, and waits for a result message with waitText. It then checks either the hub
 * server's vehicles rows or the pairs recorded in opened. JUnit applies the rules before the
 * @Before method runs, so the hub is up when sign-in talks to it.
 */
package com.pridaro.lothub.ui.addvehicle

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Adding a car by a typed VIN (no camera here, so the scanner delivers nothing), against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class AddVehicleScreenTest {
    /**
     * Its server's tables are read back to see what the screen wrote.
     */
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    /**
     * Resolved on first use; the screen's repositories and the sign-in below share this one
     * container.
     */
    private val container by lazy { ApplicationProvider.getApplicationContext<LotHubApp>().container }
    /**
     * Each (postingId, title) pair the screen hands to onViewVehicle, in call order; tests use
     * single() so exactly one open is required.
     */
    private val opened = mutableListOf<Pair<Long, String>>()

    /**
     * runBlocking holds the test until sign-in has finished, so the ViewModel's repository calls
     * carry the photographer's session.
     */
    @Before fun signIn() {
        runBlocking { container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    /** Built with the arguments ui/nav/AddVehicleRoute passes. */
    private fun show(dealerId: Long = 1001) {
        // The default 1001 is a store the photographer can add to; the refused case passes 1004.
        val vm = AddVehicleViewModel(dealerId, "Cedar Ridge Toyota", container.vehiclesRepository)
        // onDone is ignored here; only the View vehicle callback is recorded.
        compose.setContent { LothubTheme { AddVehicleScreen(vm, onViewVehicle = { id, title -> opened += id to title }, onDone = {}) } }
    }

    /**
     * hasText without substring needs the whole text to match; after five seconds the wait throws
     * and fails the test.
     */
    private fun waitText(t: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    private fun typeVin(vin: String) {
        // Replacing rather than appending lets a second call after a refusal swap in the new VIN
        // instead of extending the old one.
        compose.onNodeWithContentDescription("Type the 17 character VIN").performTextReplacement(vin)
        compose.onNodeWithText("Use VIN").performClick()
    }

    /**
     * The stock number, mileage and condition typed here are exactly what
     * aTypedVinAddsTheCarWhichThenOpens reads back from the hub row.
     */
    private fun addWith(vin: String) {
        compose.onNodeWithText("Enter VIN manually").performClick()
        typeVin(vin)
        compose.onNodeWithContentDescription("Stock number").performTextInput("T24199")
        compose.onNodeWithContentDescription("Mileage in miles").performTextInput("1200")
        // Scrolling first brings the chip and the Add button into view before they are clicked.
        compose.onNodeWithText("Used").performScrollTo().performClick()
        compose.onNodeWithText("Add").performScrollTo().performClick()
    }

    @Test fun theScannerStepOpensWithTheCameraGranted() {
        val app = ApplicationProvider.getApplicationContext<LotHubApp>()
        // With CAMERA already granted, the screen can go straight to the scanner prompt checked
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A device starts the manifest's providers (ML Kit's init provider) at launch; Robolectric on first use.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.mlkitinitprovider")!!.close()
        show()
        compose.onNodeWithText("Point the camera at the VIN barcode or the VIN plate.").assertExists()
    }

    @Test fun aTypedVinAddsTheCarWhichThenOpens() {
        show()
        addWith("1HGCM82633A004352")
        waitText("Vehicle added")
        // single both finds the new row and fails if the VIN was stored twice or not at all.
        val car = hub.server.rows("vehicles").single { it["vin"].text() == "1HGCM82633A004352" }
        // Every column is read back as text, so numbers compare as strings; the Used chip is
        // stored as lowercase "used".
        assertEquals(listOf("1001", "T24199", "1200", "used"), listOf("dealer_id", "stock_number", "miles", "condition").map { car[it].text() })
        compose.onNodeWithText("View vehicle").performScrollTo().performClick()
        // The id passed to onViewVehicle must equal the posting_id the hub gave the new row.
        assertEquals(car["posting_id"].text()!!.toLong(), opened.single().first)
    }

    @Test fun aVinAlreadyInStockOffersToOpenItAndAnInvalidOneIsRefused() {
        show()
        compose.onNodeWithText("Enter VIN manually").performClick()
        // This VIN is 16 characters, one short, so it is refused on length. The next one is 17
        // characters but contains an I.
        typeVin("4T1C11AK1PU12345")
        compose.onNodeWithText("That isn't a valid VIN. A VIN is 17 characters (no I, O, or Q).").assertExists()
        typeVin("4T1C11AK1PU12345I")
        compose.onNodeWithText("That isn't a valid VIN. A VIN is 17 characters (no I, O, or Q).").assertExists()
        // Cancel closes manual entry so addWith can start it again from the button.
        compose.onNodeWithText("Cancel").performClick()

        addWith("4T1C11AK1PU123451")
        waitText("This VIN is already in this store's inventory, so nothing new was added.")
        compose.onNodeWithText("View vehicle").performScrollTo().performClick()
        assertEquals(700101L to "2023 Toyota Camry SE", opened.single())
        // Store 1001 still has four vehicle rows, so the duplicate added none.
        assertEquals(4, hub.server.rows("vehicles").count { it["dealer_id"].text() == "1001" })
    }

    @Test fun aStoreTheRepIsNotAssignedToIsRefusedWithoutRetry() {
        // The photographer is not assigned to store 1004.
        show(dealerId = 1004)
        addWith("1HGCM82633A004352")
        waitText("You're not assigned to this store, so you can't add a vehicle here.")
        // The refusal is final: no Try again button is offered.
        compose.onNodeWithText("Try again").assertDoesNotExist()
        compose.onNodeWithText("Back").performScrollTo().performClick()
        // Back returns to the form, whose Add button is present again.
        compose.onNodeWithText("Add").assertExists()
    }
}
