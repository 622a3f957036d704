/*
 * Exercises the vehicle page for posting 700101 (the CAR constant) against the HubRule server.
 * open signs in as photographer or admin, builds VehicleDetailViewModel through a
 * ViewModelProvider on the test's own ViewModelStore, shows VehicleDetailScreen and waits for a
 * ready text. Tests act through see, told, tap and type. They then read hub tables filtered by
 * posting_id, or patch rows so that the hub refuses the next action. WorkManager runs
 * synchronously in every test, capture overlays are hidden after each test, and clearing the store
 * ends the ViewModel.
 */
package com.pridaro.lothub.ui.vehicledetail

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.nativecapture.NativeCaptureLauncher
import com.pridaro.lothub.ui.theme.LothubTheme
import com.pridaro.lothub.ui.timeclock.NotClockedInPrompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The vehicle page, driven through VehicleDetailScreen and its ViewModel against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class VehicleDetailScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    /**
     * A getter, so app.container is read on every use rather than once.
     */
    private val c get() = app.container
    /**
     * A store owned by the test, so clearing it runs the ViewModel's clearing as leaving the page
     * would.
     */
    private val store = ViewModelStore()
    /**
     * Held in compose state, so a test assignment recomposes the page; the screen's callback sets
     * it back to 0.
     */
    private var justAttached by mutableIntStateOf(0)

    @Before fun setUp() {
        // SynchronousExecutor runs enqueued work on the calling thread, and the test helper lets
        // tests read back work the page enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After fun tearDown() {
        // Overlays the capture test added to the window manager would otherwise outlive the test.
        c.overlayController.hide()
        c.guideOverlayController.hide()
    }

    /** Signs in, builds the ViewModel as VehicleDetailComposable does and shows the page. */
    private fun open(postingId: Long = CAR, admin: Boolean = false, ready: String = "Post note"): VehicleDetailViewModel {
        runBlocking { if (admin) c.authRepository.signIn(ADMIN, ADMIN_PASSWORD) else c.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
        // The provider returns the instance already in the store for this class, so a second open
        // in one test would reuse the first posting's ViewModel.
        val vm = ViewModelProvider(store, viewModelFactory {
            initializer {
                VehicleDetailViewModel(
                    postingId = postingId,
                    vehiclesRepository = c.vehiclesRepository,
                    authRepository = c.authRepository,
                    keyListRepository = c.keyListRepository,
                    notesRepository = c.notesRepository,
                    sessionIdentity = c.sessionIdentity,
                    captureSessionStore = c.captureSessionStore,
                    stagedPhotoStore = c.stagedPhotoStore,
                    stagedRecordRepository = c.stagedRecordRepository,
                    uiPrefs = c.uiPrefs,
                    shootGuideRepository = c.shootGuideRepository,
                    vehicleImagesSource = c.vehicleImagesSource,
                    carSyncQueue = c.carSyncQueue,
                    carSyncStatusStore = c.carSyncStatusStore,
                    billingRepository = c.billingRepository,
                    printQueueStore = c.printQueueStore,
                    printQueueRepository = c.printQueueRepository,
                    videoConfigRepository = c.videoConfigRepository,
                    addendumRepository = c.addendumRepository,
                )
            }
        })[VehicleDetailViewModel::class.java]
        compose.setContent {
            LothubTheme { VehicleDetailScreen("Vehicle", vm, c.reminderSnooze, {}, {}, {}, justAttached, { justAttached = 0 }) }
        }
        // Waits for the given text so the test starts only after the page has loaded; a missing
        // car passes "Vehicle not found" instead.
        see(ready)
        return vm
    }

    /**
     * Polls for up to 15 s until a node shows the exact text.
     */
    private fun see(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // A snackbar message, then its time passes so the next one can show.
    private fun told(text: String) { see(text); compose.mainClock.advanceTimeBy(5_000) }
    // Clicks go through the semantics action, so a snackbar over the node doesn't take them.
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * performTextReplacement swaps the whole field content, so a field never needs clearing first.
     */
    private fun type(field: String, text: String) { compose.onNodeWithText(field).performTextReplacement(text) }
    // Idling lets the ViewModel's coroutines go on while the check waits.
    private fun until(check: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); check() }
    /**
     * posting_id is compared as text, e.g. "700101".
     */
    private fun rows(table: String, postingId: Long = CAR) = hub.server.rows(table).filter { it["posting_id"].text() == "$postingId" }
    /**
     * single throws unless exactly one vehicles row has the posting.
     */
    private fun car(postingId: Long = CAR) = rows("vehicles", postingId).single()
    /**
     * Replaces the first matching row with a copy whose listed keys are overwritten. Only String
     * and Boolean values are handled, and with no match the index is -1 and the write throws.
     */
    private fun patch(table: String, match: (JsonObject) -> Boolean, vararg set: Pair<String, Any>) {
        val rows = hub.server.tables.rows(table)
        val i = rows.indexOfFirst(match)
        // Map plus a list of pairs keeps the later value for a repeated key, so set wins over the
        // row.
        rows[i] = JsonObject(rows[i] + set.map { (k, v) -> k to if (v is String) JsonPrimitive(v) else JsonPrimitive(v as Boolean) })
    }

    @Test fun openingACarShowsItsDetailsAndEverySection() {
        // A listing photo for the car (copied from 700201's).
        hub.server.tables.rows("vehicle_images") += JsonObject(
            hub.server.rows("vehicle_images").first() + mapOf("posting_id" to JsonPrimitive(CAR), "dealer_id" to JsonPrimitive(1001)),
        )
        open(admin = true)
        listOf(
            "New 2023 Toyota Camry", "Stock # T24101", "12 miles", "Detailed and parked in row C.", "No photos staged yet — tap Take photos to capture some.",
            "1 listing photo", "Lot photos · $35.00", "Trim: SE", "Exterior: Celestial Silver", "Check SiriusXM radio", "Videos", "Add-ons",
            "Sedan", "Resend to AutoClip",
        ).forEach(::see)
        // Checked without waiting, since the texts above already proved the page loaded.
        compose.onNodeWithText("On key list").assertExists()
        compose.onNodeWithText("Add to print queue").assertExists()
    }

    @Test fun notesAreAddedAndOnlyYourOwnDeleted() {
        open()
        type("Add a note", "Tyres at 40 psi")
        tap("Post note")
        see("Tyres at 40 psi")
        until { rows("vehicle_notes").any { it["body"].text() == "Tyres at 40 psi" && it["author_id"].text() == PHOTOGRAPHER_ID } }
        // Morgan's note has no delete button; ours has one.
        compose.onNodeWithContentDescription("Delete note").performSemanticsAction(SemanticsActions.OnClick)
        until { rows("vehicle_notes").none { it["body"].text() == "Tyres at 40 psi" } }
        assertEquals(1, rows("vehicle_notes").size)
    }

    @Test fun keyListToggleAndPrintQueue() {
        open()
        tap("On key list")
        // The toggle is stored as a key_list_items row for the signed-in photographer.
        until { hub.server.rows("key_list_items").any { it["posting_id"].text() == "$CAR" && it["user_id"].text() == PHOTOGRAPHER_ID } }
        tap("Add to print queue")
        see("In the print queue")
        // The queue is kept in the app's own printQueueStore, keyed by posting id.
        until { c.printQueueStore.items.value[CAR]?.documents?.isNotEmpty() == true }
    }

    @Test fun stockNumberOverrideResetAndMileage() {
        open()
        tap("Edit stock #")
        // "/" is not among the allowed characters, so the save is refused with the rule's message.
        type("Stock number", "no/slash")
        tap("Save stock #")
        see("Stock number must be 1-40 characters — letters, digits, spaces, and - _ # . only")
        type("Stock number", "T24101-B")
        tap("Save stock #")
        see("Stock # T24101-B")
        assertEquals("T24101-B", car()["stock_number_override"].text())
        tap("Edit stock #")
        // Going back to the feed value sets stock_number_override to null, and the page shows the
        // feed's number again.
        tap("Use feed stock #")
        see("Stock # T24101")
        assertEquals(null, car()["stock_number_override"].text())

        tap("Edit mileage")
        type("Miles", "15")
        tap("Save mileage")
        see("15 miles")
        assertEquals("15", car()["miles"].text())
    }

    /**
     * 12345678901 is above Int.MAX_VALUE (2147483647), so it is refused and miles_override keeps
     * the 5000 saved just before.
     */
    @Test fun aMileageTooLongForAnIntIsRefusedAndTheOverrideKept() {
        open()
        tap("Edit mileage")
        type("Miles", "5000")
        tap("Save mileage")
        // Waiting out the snackbar lets the refusal message show next.
        told("Mileage updated")
        tap("Edit mileage")
        type("Miles", "12345678901")
        tap("Save mileage")
        see("That mileage doesn't look right")
        assertEquals("5000", car()["miles_override"].text())
    }

    @Test fun trimAndColoursAreSavedAndSiriusXmRecorded() {
        open()
        tap("Edit trim & colours")
        tap("SE Nightshade")
        tap("Wind Chill Pearl")
        tap("Ash Fabric")
        tap("Save trim & colours")
        see("Saved")
        // single throws unless exactly one selection row exists for the car.
        val saved = hub.server.rows("vehicle_decode_selections").single { it["posting_id"].text() == "$CAR" }
        assertEquals(listOf("434102", "SE Nightshade", "Wind Chill Pearl", "Ash Fabric"),
            listOf("selected_style_vehicle_id", "selected_trim", "exterior_color", "interior_color").map { saved[it].text() })
        see("Exterior: Wind Chill Pearl")

        // "Not now" snoozes the reminder and records the skip; the switch records the activation.
        tap("Not now")
        // Skipping snoozes the reminder locally, and the reminder card leaves the page.
        assertTrue(c.reminderSnooze.isSnoozed(ReminderSnooze.SIRIUSXM))
        compose.onNodeWithText("Check SiriusXM radio").assertDoesNotExist()
        tap("SiriusXM activated")
        until { car()["sirius_xm_activated"].text() == "true" }
        // Both choices are recorded as activity events, xm_skip and xm_confirm, which may arrive
        // in either order.
        until { hub.server.rows("photographer_activity_events").map { it["event_type"].text() }.containsAll(listOf("xm_skip", "xm_confirm")) }
    }

    @Test fun resendToAutoClipReportsRefusedSentAndStillRunning() {
        // With the store's config row disabled the hub refuses; once it is re-enabled the resend
        // succeeds, and a resend right after reports the earlier send still running.
        patch("store_autoclip_config", { it["store_id"].text() == "1001" }, "enabled" to false)
        open(admin = true)
        tap("Resend to AutoClip")
        told("AutoClip refused the send (store_not_connected). Nothing was charged.")
        patch("store_autoclip_config", { it["store_id"].text() == "1001" }, "enabled" to true)
        tap("Resend to AutoClip")
        told("Resent: 24 photo(s) sent.")
        tap("Resend to AutoClip")
        told("Ids cleared and the send is running. Check back shortly before trying again.")
    }

    @Test fun billingChargesToggleAndTheHubsRefusalsRevert() {
        // Counted before opening, so the check at the end can show that exactly one charge was
        // added.
        val charged = hub.server.rows("billing_charges").size
        val vm = open()
        // A photographer sees no prices.
        see("Lot photos")
        tap("Lot photos")
        until { hub.server.rows("billing_charges").any { it["posting_id"].text() == "$CAR" && it["item_name"].text() == "Lot photos" } }

        // Marking the car used makes the hub refuse that service for it.
        patch("vehicles", { it["posting_id"].text() == "$CAR" }, "condition" to "used")
        tap("Window sticker install")
        told("That service doesn't apply to this vehicle")

        // Approving the store's pending visit makes the hub refuse any further charge for the day.
        patch("billing_visits", { it["store_id"].text() == "1001" && it["status"].text() == "pending" }, "status" to "approved")
        tap("Walkaround video")
        told("Today's billing is already approved")

        // Removing the photographer's membership in store 1001 makes the hub refuse the charge.
        hub.server.tables.rows("store_members").removeIf { it["user_id"].text() == PHOTOGRAPHER_ID && it["dealer_id"].text() == "1001" }
        tap("Lot photos")
        told("Not allowed to bill for this store")
        assertEquals(charged + 1, hub.server.rows("billing_charges").size)
        // The casts throw unless the page loaded and billing is Ready. After the refusals the
        // toggles are back where the hub left them: Lot photos on, Walkaround video off.
        val charges = ((vm.uiState.value as VehicleDetailUiState.Success).billing as BillingSectionStatus.Ready).charges
        assertEquals(listOf(true, false), listOf("Lot photos", "Walkaround video").map { n -> charges.single { it.name == n }.isOn })
    }

    @Test fun addOnsAreCapturedWithANewPackageOfTickedItems() {
        open()
        tap("Add-ons")
        tap("No package")
        // The two ticked items become the lines of the new package; the addendum row keeps the
        // package name.
        tap("Wheel locks $79.50")
        tap("Nitrogen-filled tires $199")
        type("Name", "Tire care")
        type("Price ($)", "250")
        tap("Add package of ticked items")
        see("Tire care $250")
        tap("Save add-ons")
        // The page reports the new asking price once the add-ons are saved.
        see("Add-ons added — asking $30,100")
        val addendum = rows("vehicle_addendums").single { it["status"].text() == "current" }
        assertEquals("Tire care", addendum["package_name"].text())
        assertEquals(
            listOf("Wheel locks", "Nitrogen-filled tires"),
            hub.server.rows("vehicle_addendum_lines").filter { it["addendum_id"] == addendum["id"] }.map { it["name"].text() },
        )
    }

    @Test fun photosJustAttachedAreToldOnTheReturnToThePage() {
        open()
        // Setting the state recomposes the page, which shows the count and then calls back to
        // reset it.
        justAttached = 3
        see("Attached 3 photos")
        assertEquals(0, justAttached)
    }

    @Test fun takingPhotosOpensTheSessionLaunchesTheCameraAndShowsTheOverlays() {
        // Overlays may be drawn, and checkActivities(true) makes startActivity fail when nothing
        // resolves, so the first "Take photos" finds no camera.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).checkActivities(true)
        open()
        see("Sedan")
        // Loading the page already opened a capture session for dealer 1001.
        assertEquals(1001L, c.captureSessionStore.session(CAR)?.dealerId)
        // No camera app: the user is told.
        tap("Take photos")
        told("No camera app found on this device")

        val camera = ComponentName("com.example.camera", "com.example.camera.Shoot")
        // Registers an activity for the still-image action with the DEFAULT category, which an
        // implicit intent needs in order to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(NativeCaptureLauncher.STILL_IMAGE_CAMERA).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        // The body style picked on the page guides the shoot.
        tap("SUV")
        tap("Take photos")
        assertEquals(NativeCaptureLauncher.STILL_IMAGE_CAMERA, shadowOf(app).nextStartedActivity.action)
        // Launching the camera starts the session's shooting window.
        assertTrue(c.captureSessionStore.session(CAR)!!.shootingWindowStart > 0)
        // Reads the views added to the window manager, one level of ViewGroup children deep. Two
        // labels are expected: the photo count and the guide for the body style picked.
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .flatMap { if (it is ViewGroup) it.children.toList() else listOf(it) }.filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("0 photos", "SUV · Shot 1 of 2 · Front three-quarter"), overlays)
    }

    @Test fun leavingTheCarQueuesItsChangedPhotoSet() {
        // One photo is staged before the page opens, so leaving the page has a changed set to
        // send.
        c.stagedPhotoStore.attach(CAR, 1001, 1L, listOf(41L to "content://media/external/images/media/41"))
        open()
        see("1 photo in Lot Hub")
        // Clearing the store ends the ViewModel, which marks the car QUEUED and enqueues one
        // unique work named "car-sync-700101".
        store.clear()
        assertEquals(SyncState.QUEUED, c.carSyncStatusStore.get(CAR)?.state)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("car-sync-$CAR").get().size)
    }

    @Test fun aMissingCarIsNotFoundAndAGoneSessionSignsOut() {
        // 999_999 has no vehicles row, so the page settles on "Vehicle not found".
        val vm = open(999_999, ready = "Vehicle not found")
        val signals = mutableListOf<Unit>()
        // Collected on the main dispatcher so the signal is caught as soon as the ViewModel emits
        // it.
        val watcher = CoroutineScope(Dispatchers.Main.immediate).launch { vm.signedOut.collect { signals += it } }
        c.authRepository.signOut()
        // Loading again after sign-out makes the ViewModel emit on signedOut.
        vm.load()
        until { signals.isNotEmpty() }
        watcher.cancel()
    }

    @Test fun aClockedOutUserIsPromptedToClockInOrSnooze() {
        // Refreshing first gives the repository the photographer's clocked-out status before the
        // prompt reads it.
        runBlocking { c.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD); c.timeClockRepository.refresh() }
        var opened by mutableIntStateOf(0)
        var dashboard = false
        // key(opened) rebuilds the prompt whenever opened changes, as if it were shown afresh.
        compose.setContent { key(opened) { NotClockedInPrompt(c.timeClockRepository, c.reminderSnooze) { dashboard = true } } }
        tap("Go to dashboard")
        assertTrue(dashboard)
        opened++
        tap("Snooze 4 h")
        assertTrue(c.reminderSnooze.isSnoozed(ReminderSnooze.NOT_CLOCKED_IN))
        opened++
        compose.onNodeWithText("You're not clocked in").assertDoesNotExist()
    }

    private companion object {
        const val CAR = 700101L
    }
}
