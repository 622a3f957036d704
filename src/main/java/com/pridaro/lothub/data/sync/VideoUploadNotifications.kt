package com.pridaro.lothub.data.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Shared, silent notification plumbing for background video uploads: a low-importance
 * channel and an ongoing, silent, low-priority progress notification.
 */
object VideoUploadNotifications {

    const val CHANNEL_ID = "video_upload"
    /**
     * Reusing this one ID updates a single notification in place instead of stacking new ones.
     */
    const val NOTIFICATION_ID = 42010

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Returns early when the channel exists, leaving its current settings untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Video uploads",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows while walkaround videos are uploading in the background."
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Build the shared progress notification. Pass [percent] in 0..100 for a
     * determinate bar (clamped to that range); leave null for no progress bar.
     */
    fun build(
        context: Context,
        title: String,
        text: String,
        percent: Int? = null,
    ): Notification {
        // The channel is created before the notification is built.
        ensureChannel(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            // Silent, non-interactive, low priority.
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        if (percent != null) {
            // Out-of-range values are clamped, e.g. 130 shows a full bar and -5 an empty one.
            builder.setProgress(100, percent.coerceIn(0, 100), false)
        }
        return builder.build()
    }
}
