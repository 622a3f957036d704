package com.pridaro.lothub.ui.overlay

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * The floating photo/video count badge drawn over the stock camera app during a shooting window:
 * a system overlay window, so it shows only when the user allows "display over other apps"
 * ([Settings.canDrawOverlays]). The counts are re-read every second off the main thread.
 *
 * It also holds the landscape lock that [forceLandscape] puts on the host activity while a capture
 * is under way, until [releaseLandscape].
 */
class OverlayController {
    private val main = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    private var badge: TextView? = null
    private var counter: HandlerThread? = null
    private var lockedActivity: WeakReference<Activity>? = null

    val isShowing: Boolean get() = badge != null

    /** Shows the badge, replacing one already shown; [countVideos] null leaves videos out. */
    fun show(context: Context, countPhotos: () -> Int, countVideos: (() -> Int)?) {
        hide()
        if (!Settings.canDrawOverlays(context)) return
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        val density = context.resources.displayMetrics.density
        val view = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding((14 * density).toInt(), (8 * density).toInt(), (14 * density).toInt(), (8 * density).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 20 * density
                setColor(Color.argb(200, 21, 101, 192))
            }
            text = label(0, countVideos?.let { 0 })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = (48 * density).toInt()
        }
        if (runCatching { wm.addView(view, params) }.isFailure) return
        windowManager = wm
        badge = view
        val thread = HandlerThread("overlay-count").apply { start() }
        counter = thread
        val worker = Handler(thread.looper)
        worker.post(object : Runnable {
            override fun run() {
                // A failed count shows as 0 rather than ending the badge.
                val photos = runCatching(countPhotos).getOrDefault(0)
                val videos = countVideos?.let { runCatching(it).getOrDefault(0) }
                main.post { if (badge === view) view.text = label(photos, videos) }
                worker.postDelayed(this, REFRESH_MS)
            }
        })
    }

    fun hide() {
        counter?.quit()
        counter = null
        val view = badge ?: return
        badge = null
        runCatching { windowManager?.removeView(view) }
        windowManager = null
    }

    /** Locks [activity] to landscape (either way up by the sensor), e.g. while the camera app is in front. */
    fun forceLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        lockedActivity = WeakReference(activity)
    }

    /** Gives the locked activity its free orientation back; a no-op when nothing is locked. */
    fun releaseLandscape() {
        lockedActivity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        lockedActivity = null
    }

    private fun label(photos: Int, videos: Int?): String = buildString {
        append(photos).append(if (photos == 1) " photo" else " photos")
        if (videos != null) append("  ·  ").append(videos).append(if (videos == 1) " video" else " videos")
    }

    private companion object {
        const val REFRESH_MS = 1_000L
    }
}
