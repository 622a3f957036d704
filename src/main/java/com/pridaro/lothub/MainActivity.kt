package com.pridaro.lothub

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.pridaro.lothub.data.messages.MessageChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Notification permission (Android 13+). Requested once on first launch below;
    // the no-op result callback just lets us fire it.
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // First creation only (savedInstanceState is null), not on rotation/recreate.
        if (savedInstanceState == null) {
            (application as LotHubApp).container.quietUpdateCheck()
            maybeRequestNotificationsPermission()
            // Immediate message check, then start the app-level message poll.
            val container = (application as LotHubApp).container
            container.checkMessagesNow()
            MessageChecker.start(this)
        }
        setContent {
            LotHubRoot()
        }
    }

    private fun maybeRequestNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions make no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // Asked only while not granted; an exception from launching the request is swallowed so
        // onCreate carries on.
        if (!granted) runCatching { requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    // On foreground: clear leftover overlays, flush pending writes and kick the video sync.
    override fun onStart() {
        super.onStart()
        val container = (application as LotHubApp).container
        container.overlayController.hide()
        // Restore the sensor orientation in case a capture was locked to landscape. No-op normally.
        container.overlayController.releaseLandscape()
        container.guideOverlayController.hide()
        // Flush the staged-records cache so a swipe-kill mid-debounce doesn't lose the user's record drafts.
        container.stagedRecordRepository.flushPending()
        // Flush the activity tracker state.
        container.activityTracker.flush()
        // When auto-upload is on, flush dirty clips; otherwise reschedule the queued jobs.
        container.appScope.launch(Dispatchers.IO) {
            // Exactly one of these runs per foreground, chosen by the auto-upload pref at this
            // moment; both sweeps below run either way.
            if (container.uiPrefs.videoAutoUpload) container.videoSyncQueue.flushDirty()
            else container.videoSyncQueue.rescheduleQueued()
            // Reap staged proxies/thumbnails whose record no longer exists.
            container.stagedVideoClipStore.sweepOrphans()
            // Reap abandoned capture-cache clips.
            container.stagedVideoClipStore.sweepCaptureCache()
        }
    }

    // Prime the clock status, hide leftover overlays and check whether the user
    // just came back from a shooting window.
    override fun onResume() {
        super.onResume()
        val container = (application as LotHubApp).container
        container.primeClockStatus()
        // Repeated from onStart because onResume also runs after a pause with no stop, for example
        // when a translucent activity was on top.
        container.overlayController.hide()
        // Drop any leftover landscape lock so the app isn't pinned landscape on the next screen.
        container.overlayController.releaseLandscape()
        container.guideOverlayController.hide()
        // If the user just came back from a shooting window, end it and
        // queue the per-posting review.
        val active = container.captureSessionStore.activeSession()
        // Only a session with a positive shootingWindowStart queues a review. active was read
        // before endShootingWindow, so the review carries the original start time.
        if (active != null && active.shootingWindowStart > 0L) {
            container.captureSessionStore.endShootingWindow(active.postingId)
            container.pendingReview.value = PendingReview(
                postingId = active.postingId,
                dealerId = active.dealerId,
                windowStart = active.shootingWindowStart,
            )
        }
    }

    override fun onStop() {
        val container = (application as LotHubApp).container
        // If the capture overlay is still showing, lock the activity to landscape before leaving.
        if (container.overlayController.isShowing) container.overlayController.forceLandscape(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Only tear down process-scoped UI when the user actually
        // EXITED. Activity-recreation paths (rotation, config change)
        // also fire onDestroy but with isFinishing == false.
        if (isFinishing) {
            val container = (application as LotHubApp).container
            // Same clean-up as onStart and onResume, so no overlay or landscape lock outlives the
            // finished activity.
            container.overlayController.hide()
            container.overlayController.releaseLandscape()
            container.guideOverlayController.hide()
        }
        super.onDestroy()
    }
}
