/*
 * Builds TimeClockRepository over its own HubClient, SessionIdentity and ClockStatusCache, and
 * checks clocking in and out against the hub. Robolectric shadows supply the location permission
 * and a GPS location to PunchLocator. Each punch returns a Result<Shift>. A failure carries a
 * ClockException whose error is a ClockError, and clock.status follows each successful punch.
 */
package com.pridaro.lothub.data.timeclock

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Clocking in and out (with the location fix) and the time clock's refusals, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class TimeClockRepositoryTest {
    @get:Rule val hub = HubRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var auth: AuthRepository
    private lateinit var clock: TimeClockRepository

    @Before fun setUp() {
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        auth = AuthRepository(hubClient, tokenStore)
        clock = TimeClockRepository(hubClient, SessionIdentity(tokenStore, StoresRepository(hubClient)), ClockStatusCache(context))
    }

    /**
     * If the result is a success or holds another exception type, the cast throws and the test
     * fails.
     */
    private fun error(result: Result<Shift>) = (result.exceptionOrNull() as ClockException).error

    @Test fun clockInWithTheLocationFixThenClockOut() = runBlocking {
        auth.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission and the simulated GPS location are what locator.fix() reads, so the
        // shift's latitude, longitude and accuracy come from here.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.7
            longitude = -88.1
            accuracy = 8f
            time = System.currentTimeMillis()
        })
        val locator = PunchLocator(context)
        assertTrue(locator.hasPermission())

        val shift = clock.clockIn(locator.fix(), 48300).getOrThrow()
        assertEquals(listOf(41.7, -88.1, 8.0), listOf(shift.clockInLat, shift.clockInLng, shift.clockInAccuracyM))
        assertEquals(ClockStatus.ClockedIn(shift), clock.status.value)

        val closed = clock.clockOut(PunchFix.NONE, 48342).getOrThrow()
        assertEquals(shift.id, closed.id)
        // 48342 minus the 48300 start gives the 42 miles label.
        assertEquals("42 miles", closed.mileageLabel)
        assertEquals(ClockStatus.ClockedOut, clock.status.value)
    }

    @Test fun refusalsClockingInTwiceAnOdometerBelowTheStartAndAShiftAwaitingReview() = runBlocking {
        auth.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        clock.clockIn(PunchFix.NONE, 48300).getOrThrow()
        assertEquals(ClockError.AlreadyClockedIn, error(clock.clockIn(PunchFix.NONE, null)))
        // 48299 is one below the 48300 start, so it is refused as OdometerBackwards. refresh()
        // still shows the shift open.
        assertEquals(ClockError.OdometerBackwards, error(clock.clockOut(PunchFix.NONE, 48299)))
        assertTrue(clock.refresh() is ClockStatus.ClockedIn)

        // The admin's last shift was auto-closed and not yet reviewed.
        auth.signOut()
        // The admin's last shift is awaiting review, so clocking in is refused with that shift's
        // id, and refresh() reports NeedsReview.
        auth.signIn(ADMIN, ADMIN_PASSWORD)
        assertEquals(ClockError.NeedsReview("5a1f0001-0000-4000-8000-000000000002"), error(clock.clockIn(PunchFix.NONE, null)))
        assertTrue(clock.refresh() is ClockStatus.NeedsReview)
    }
}
