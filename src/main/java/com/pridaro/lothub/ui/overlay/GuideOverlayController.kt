package com.pridaro.lothub.ui.overlay

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.pridaro.lothub.R
import com.pridaro.lothub.data.guides.ShootGuideArt
import com.pridaro.lothub.data.guides.ShootGuideStep

/**
 * The shoot-guide overlay drawn over the stock camera app: the wireframe of the shot to take next
 * and its label ("Shot 2 of 8 · Driver side"). Each photo taken redeems one step, so the step shown
 * is the one at [show]'s `countRedeemed()`, re-read every second off the main thread. Once every
 * step is redeemed the overlay closes itself and calls `onGuideEnd`.
 *
 * The art is the step's cached wireframe ([ShootGuideArt]), placed as the guide-sizing preview
 * places it: an 80% inset times the step's scale, offset by fractions of the screen and rotated.
 * A step without cached art shows the built-in outline. A system overlay window, like
 * [OverlayController]; it never takes touches.
 */
class GuideOverlayController {
    private val main = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    private var root: FrameLayout? = null
    private var counter: HandlerThread? = null

    fun show(
        context: Context,
        stepsToShoot: List<ShootGuideStep>,
        countRedeemed: () -> Int,
        onGuideEnd: () -> Unit,
        bodyStyle: String?,
        artScale: Float,
    ) {
        hide()
        if (stepsToShoot.isEmpty() || !Settings.canDrawOverlays(context)) return
        val wm = context.getSystemService(WindowManager::class.java) ?: return
        val metrics = context.resources.displayMetrics
        val art = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            alpha = 0.78f
        }
        val caption = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
        }
        val view = FrameLayout(context).apply {
            addView(art, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
            addView(
                caption,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                    .apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; bottomMargin = (96 * metrics.density).toInt() },
            )
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        if (runCatching { wm.addView(view, params) }.isFailure) return
        windowManager = wm
        root = view

        var shown = -1
        fun showStep(index: Int) {
            val step = stepsToShoot[index]
            val bitmap = ShootGuideArt.existingFile(context, step.wireframePath)
                ?.let { runCatching { BitmapFactory.decodeFile(it.absolutePath) }.getOrNull() }
            if (bitmap != null) art.setImageBitmap(bitmap) else art.setImageResource(R.drawable.guide_truck_front_3q)
            val inset = (0.8f * step.effectiveScale(artScale)).coerceIn(0.3f, 1f)
            art.layoutParams = FrameLayout.LayoutParams(
                (metrics.widthPixels * inset).toInt(), (metrics.heightPixels * inset).toInt(), Gravity.CENTER,
            )
            art.translationX = metrics.widthPixels * step.artOffsetX
            art.translationY = metrics.heightPixels * step.artOffsetY
            art.rotation = step.artRotation
            caption.text = listOfNotNull(
                bodyStyle?.takeIf { it.isNotBlank() },
                "Shot ${index + 1} of ${stepsToShoot.size}",
                step.label,
            ).joinToString(" · ")
            shown = index
        }
        showStep(0)

        val thread = HandlerThread("guide-count").apply { start() }
        counter = thread
        val worker = Handler(thread.looper)
        worker.post(object : Runnable {
            override fun run() {
                val redeemed = runCatching(countRedeemed).getOrDefault(0).coerceAtLeast(0)
                main.post {
                    if (root !== view) return@post
                    if (redeemed >= stepsToShoot.size) {
                        hide()
                        onGuideEnd()
                    } else if (redeemed != shown) {
                        showStep(redeemed)
                    }
                }
                worker.postDelayed(this, REFRESH_MS)
            }
        })
    }

    fun hide() {
        counter?.quit()
        counter = null
        val view = root ?: return
        root = null
        runCatching { windowManager?.removeView(view) }
        windowManager = null
    }

    private companion object {
        const val REFRESH_MS = 1_000L
    }
}
