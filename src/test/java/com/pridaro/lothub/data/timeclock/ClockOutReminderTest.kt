package com.pridaro.lothub.data.timeclock

import android.app.Notification
import android.app.NotificationManager
import com.pridaro.lothub.AppTest
import com.pridaro.lothub.eventually
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The clock-out reminder (ClockOutReminder / ClockOutReminderWorker) against the hub stand-in's time clock. */
class ClockOutReminderTest : AppTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun stillClockedInAfterTheDelayNotifiesAndClockedOutCancels() = runBlocking {
        signIn()
        val clock = container.timeClockRepository
        assertTrue(clock.clockIn(PunchFix.NONE, odometer = null).isSuccess)
        ClockOutReminder.schedule(app)
        runWork("clock-out-reminder")
        assertEquals(listOf("Still clocked in"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })

        // The follow-up an hour later finds the shift closed: no reminder, nothing queued.
        assertTrue(clock.clockOut(PunchFix.NONE, odometer = null).isSuccess)
        runWork("clock-out-reminder")
        // The worker cancels its own work before the notification, so the run may end first.
        eventually("the reminder to go") { notifications.size() == 0 }
        assertEquals(emptyList<Any>(), queued("clock-out-reminder"))
    }
}
