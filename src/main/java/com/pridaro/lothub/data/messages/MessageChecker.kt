package com.pridaro.lothub.data.messages

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * The heartbeat of the messaging module.
 *
 * A WorkManager chain that asks the backend for unread messages once every
 * [CHECK_MINUTES] minutes. A hit raises one system notification (once per
 * message, de-duped through SharedPreferences).
 */
object MessageChecker {

    /** Notification channel for office-message alerts. */
    const val CHANNEL_ID = "office_messages"

    /** The single shared notification - one at a time, replaced in place. */
    internal const val NOTIFICATION_ID = 42030

    /** Cadence between background message polls. */
    private const val CHECK_MINUTES = 15L

    private const val WORK_NAME = "office-message-check"
    private const val PREFS = "lothub_messages"
    /**
     * Holds one id only, so a message alerts again once another id has been claimed in between.
     */
    private const val KEY_LAST_NOTIFIED = "last_notified_id"

    /**
     * Schedules the next message check after [delayMinutes].
     * [ExistingWorkPolicy.KEEP] leaves an already queued check in place; the worker re-queues
     * with [ExistingWorkPolicy.REPLACE], as KEEP would find the running check and drop the request.
     * Failures are swallowed.
     */
    fun start(context: Context, delayMinutes: Long = CHECK_MINUTES, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        runCatching {
            // One-time request rather than periodic; the cadence continues only because every
            // worker run calls start again.
            val request = OneTimeWorkRequestBuilder<MessageCheckWorker>()
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                policy,
                request,
            )
        }
    }

    /**
     * Kills the chain, dismisses any shown notification, and forgets the
     * de-dupe marker, so the next message always notifies. Best-effort:
     * failures are swallowed.
     */
    fun stop(context: Context) {
        // All three steps share one runCatching, so an exception in an earlier step skips the
        // later ones.
        runCatching {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            // Clearing the marker lets a message that is still unread alert again after the chain
            // restarts.
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_LAST_NOTIFIED).apply()
        }
    }

    /**
     * Creates the channel if absent, with an explicit name and description.
     * Never reset once created.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Returning early keeps any settings the user changed on an existing channel.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Messages from the office", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Messages sent to you from the Lot Hub office."
            },
        )
    }

    /**
     * True when [messageId] has not been notified for yet, and records it as
     * notified. This keeps a message that stays unread a single alert rather
     * than one per cycle.
     */
    internal fun claimNotification(context: Context, messageId: String): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored null never equals an id, so the first message always claims.
        if (prefs.getString(KEY_LAST_NOTIFIED, null) == messageId) return false
        // apply() updates the in-memory value at once, so a later claim in this process already
        // sees it.
        prefs.edit().putString(KEY_LAST_NOTIFIED, messageId).apply()
        return true
    }

    /**
     * Posts the alert. Tapping it opens the app. Best-effort: a failure to post
     * is swallowed.
     */
    internal fun notify(context: Context, body: String, from: String?) {
        ensureChannel(context)
        // Null when the package has no launcher activity; the notification then has no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = launch?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse and refresh one
            // PendingIntent.
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        val title = if (from.isNullOrBlank()) "Message from the office" else "Message from $from"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .apply { pending?.let(::setContentIntent) }
            .build()

        // The fixed id replaces the previous alert. The claim is already stored, so a post that
        // fails here is not retried for that message.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }
}
