package com.pridaro.lothub.data.timeclock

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
 * Clock-out reminder.
 *
 * The reminder is a WorkManager job scheduled ~8h after clock-in; when it fires,
 * if the driver is still on the clock it posts a notification and reschedules
 * another reminder ~1h later. Clocking out cancels any pending reminder.
 */
object ClockOutReminder {
    private const val FIRST_REMINDER_HOURS = 8L
    private const val REPEAT_HOURS = 1L
    private const val WORK_NAME = "clock-out-reminder"

    const val CHANNEL_ID = "clock_out_reminder"
    /**
     * One fixed ID, so each follow-up replaces the shown notification instead of stacking, and
     * cancel() can dismiss it.
     */
    const val NOTIFICATION_ID = 42020

    /**
     * (Re)schedule a reminder to fire [delayHours] from now. REPLACE so a fresh
     * clock-in resets the timer. Failures are ignored.
     */
    fun schedule(context: Context, delayHours: Long = FIRST_REMINDER_HOURS) {
        runCatching {
            val request = OneTimeWorkRequestBuilder<ClockOutReminderWorker>()
                .setInitialDelay(delayHours, TimeUnit.HOURS)
                .build()
            // Unique work keeps at most one reminder pending; enqueueing again drops the old
            // request, so the delay counts from this call.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }

    /** Cancel any pending reminder and dismiss a shown notification (on clock-out). */
    fun cancel(context: Context) {
        runCatching {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
    }

    /** Idempotently ensure the notification channel exists. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Returning early makes repeated calls do nothing once the channel exists.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Clock-out reminders",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Reminds you to clock out if you are still on the clock."
        }
        manager.createNotificationChannel(channel)
    }

    /** Post the reminder notification. Must only be called when still clocked in. */
    internal fun notify(context: Context, hours: String) {
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown.
        ensureChannel(context)
        // Without a launcher activity this is null, and the notification posts with no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = launch?.let {
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across posts; Android 12
            // and later require an explicit mutability flag.
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Still clocked in")
            .setContentText("You have been on the clock for $hours. Tap to clock out.")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
        if (pending != null) builder.setContentIntent(pending)
        val notification = builder.build()
        // Posting may fail (e.g. missing notification permission); failures are ignored.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }
}
