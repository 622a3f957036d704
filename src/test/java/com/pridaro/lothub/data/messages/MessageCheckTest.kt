package com.pridaro.lothub.data.messages

import android.app.Notification
import android.app.NotificationManager
import com.pridaro.lothub.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The office-message poll (MessageChecker / MessageCheckWorker) against the hub stand-in's unread message. */
class MessageCheckTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    @Test fun thePollPublishesTheUnreadMessageNotifiesOnceAndQueuesTheNextCheck() {
        signIn()
        MessageChecker.start(app)
        runWork("office-message-check")

        assertEquals("Please shoot the new Highlander first.", container.pendingMessage.value?.body)
        assertEquals(listOf("Message from Morgan Lee"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // The next check is queued; the same message still unread, it raises no second alert.
        manager.cancelAll()
        runWork("office-message-check")
        assertEquals(0, notifications.size())
        assertEquals(1, queued("office-message-check").size)
    }
}
