package com.pridaro.lothub.ui.nativecapture

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.guides.ShootGuideStep
import com.pridaro.lothub.data.media.CameraRoll
import com.pridaro.lothub.data.media.MediaPermissions
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.ui.overlay.GuideOverlayController
import com.pridaro.lothub.ui.overlay.OverlayController

/**
 * Launches the phone's stock camera app via an implicit
 * `android.media.action.STILL_IMAGE_CAMERA` intent for a session's shoot.
 *
 * When the user hits shutter in that camera, it saves the photos/videos to
 * the device gallery on its own. A photographer may launch the camera multiple times—each launch opens a FRESH shooting window. The floating overlay's tally counts then read the media saved since that window started.
 *
 * **How it measures a window.** The overlay counts gallery rows added at/after
 * the posting's window start, excluding media ids that are already staged.
 */
object NativeCaptureLauncher {

    /** Stock still-image-capture intent action. */
    const val STILL_IMAGE_CAMERA = "android.media.action.STILL_IMAGE_CAMERA"

    /**
     * Opens the stock still-image camera for [postingId].
     *
     * On every launch this:
     *  1. (Re)opens a fresh shooting window for [postingId] in the session store
     *     ([CaptureSessionStore.startShootingWindow] — stamps its start time).
     *  2. If the camera app actually launches, shows the floating [overlayController]
     *     so the creator gets a live new-photo count.
     *  3. If the camera app launched, a [guideController] is given and [guideSteps] is not
     *     empty, also shows the shoot guide overlay.
     *
     * The overlay counts window rows for [postingId] (from its captured start, excluding already-staged ids).
     *
     * If the camera app is missing, the shooting window is still opened but no overlay is shown.
     *
     * @param context Used to launch the intent; its `applicationContext` is handed to the overlays.
     * @param sessionStore Source of the window-start stamp.
     * @param overlayController Owns the floating count badge for the session.
     * @param postingId The posting whose shoot is about to launch.
     * @param stagedStore Provides the already-staged id set excluded from window counts
     * @return `true` if the camera app launched and the overlay was shown, `false`
     * if no camera app exists — in which case no overlay shows.
     */
    fun start(
        context: Context,
        sessionStore: CaptureSessionStore,
        stagedStore: StagedPhotoStore,
        overlayController: OverlayController,
        postingId: Long,
        guideController: GuideOverlayController? = null,
        guideSteps: List<ShootGuideStep> = emptyList(),
        guideBodyStyle: String? = null,
        guideArtScale: Float = 1f,
        onGuideEnd: () -> Unit = {},
        countVideos: Boolean = false,
        stagedVideoStore: StagedVideoClipStore? = null,
    ): Boolean {
        // Open a fresh shooting window for this posting; the overlay tallies gallery rows
        // added since the window start (excluding already-staged ids).
        sessionStore.startShootingWindow(postingId, System.currentTimeMillis())
        // Read the start back from the store so the tallies use the stored stamp. If the session
        // can't be read, the fallback is taken after the stamp above, so it can be a few
        // milliseconds later.
        val windowStart = sessionStore.session(postingId)?.shootingWindowStart
            ?: System.currentTimeMillis() // fallback if the session can't be read back

        // The window is stamped before the camera opens, so shots taken right after launch are
        // never earlier than the window start.
        val launched = launchCameraApp(context)
        if (launched) {
            // The overlay is passed live providers (evaluated when rendered): a photo tally and,
            // when [countVideos] and a [stagedVideoStore] are given, a video tally.
            val appContext = context.applicationContext
            // The staged ids are re-read on every evaluation, so media staged while the window is
            // open drops out of the tally.
            val countPhotos = {
                CameraRoll.newSince(
                    context = appContext,
                    windowStartMillis = windowStart,
                    excludeMediaIds = stagedStore.allStagedMediaIds(),
                ).size
            }
            // This shadows the Boolean parameter of the same name. From here on, countVideos is
            // the optional video provider.
            val countVideos: (() -> Int)? = if (countVideos && stagedVideoStore != null) {
                {
                    // Without video access, count zero.
                    if (MediaPermissions.hasVideoAccess(appContext)) {
                        CameraRoll.videosNewSince(
                            context = appContext,
                            windowStartMillis = windowStart,
                            excludeMediaIds = stagedVideoStore.allStagedVideoMediaIds(),
                        ).size
                    } else {
                        // The provider stays non-null without video access. It reports zero rather
                        // than removing the video tally.
                        0
                    }
                }
            } else {
                null
            }
            overlayController.show(appContext, countPhotos, countVideos)
            if (guideController != null && guideSteps.isNotEmpty()) {
                val scope = appContext
                // The guide gets the same countPhotos provider as the badge, so its redeemed count
                // always matches the photo tally.
                guideController.show(
                    context = scope,
                    stepsToShoot = guideSteps,
                    countRedeemed = countPhotos,
                    onGuideEnd = onGuideEnd,
                    bodyStyle = guideBodyStyle,
                    artScale = guideArtScale,
                )
            }
        }
        // On false, the shooting window opened above stays open.
        return launched
    }

    /**
     * Launches the stock still-image camera app. Returns `false` if no camera
     * app exists, never letting the exception escape.
     */
    private fun launchCameraApp(context: Context): Boolean {
        val intent = Intent(STILL_IMAGE_CAMERA).apply {
            // `context` need not be an Activity, so FLAG_ACTIVITY_NEW_TASK is
            // required to start an Activity from it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            // startActivity returns once the activity is started. true means a handler was found,
            // not that anything was shot.
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // Some devices ship no STILL_IMAGE_CAMERA handler at all. Report it as a normal
            // `false` rather than letting the exception escape to the caller.
            false
        }
    }
}
