package com.pridaro.lothub

import android.content.Context

import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.activity.SessionReporter
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.diagnostics.DiagnosticsReporter
import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.media.CameraRollPurgeReadiness
import com.pridaro.lothub.data.model.DealerReportRepository
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.MessagesRepository
import com.pridaro.lothub.data.model.MyStatsRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.PhotographerMessage
import com.pridaro.lothub.data.model.StoreNotesRepository
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.photolib.LocalPhotoResolver
import com.pridaro.lothub.data.photolib.PhotoDownloadQueue
import com.pridaro.lothub.data.photolib.PhotoLibraryIndexStore
import com.pridaro.lothub.data.photolib.PhotoLibraryStore
import com.pridaro.lothub.data.photolib.StaleCoversStore
import com.pridaro.lothub.data.photolib.SyncedStoresStore
import com.pridaro.lothub.data.photolib.VehicleImagesCatalogSource
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.HubVehicleImagesSource
import com.pridaro.lothub.data.photos.ListingSendArrangementStore
import com.pridaro.lothub.data.photos.LocalFirstExistingPhotosSource
import com.pridaro.lothub.data.photos.PendingSendStore
import com.pridaro.lothub.data.photos.SendListingPhotosSource
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.printqueue.StickerDocumentCache
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncSender
import com.pridaro.lothub.data.sync.CarSyncSerializer
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.PhotoSetCarSyncSender
import com.pridaro.lothub.data.sync.StagedVideoClipSyncSource
import com.pridaro.lothub.data.sync.VideoClipSyncSource
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.data.timeclock.ClockStatusCache
import com.pridaro.lothub.data.timeclock.PunchLocator
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import com.pridaro.lothub.data.update.AppUpdateManifest
import com.pridaro.lothub.data.update.AppUpdateRepository
import com.pridaro.lothub.data.update.UpdateState
import com.pridaro.lothub.data.video.SendVideoClipsSource
import com.pridaro.lothub.data.video.StagedVideoClipStore
import com.pridaro.lothub.data.video.VideoConfigRepository
import com.pridaro.lothub.data.video.VideoImportDiagnostics
import com.pridaro.lothub.data.video.VideoServerReconciler
import com.pridaro.lothub.data.video.VideoSessionImporter
import com.pridaro.lothub.data.video.VideoTranscoder
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.overlay.GuideOverlayController
import com.pridaro.lothub.ui.overlay.OverlayController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Manual dependency-injection container. Every repository and store is built once here, so
 * all callers share the same instances.
 *
 * Also owns two cross-tab state flows ([pendingReview], [pendingMessage]).
 */
class AppContainer(context: Context) {
    /**
     * Properties initialise top to bottom, so each one may only use those declared above it.
     * Reading a later one here would see it before it is set.
     */
    val tokenStore: TokenStore = TokenStore(context)

    val uiPrefs: UiPrefs = UiPrefs(context)

    /**
     * Needs tokenStore, so it must stay below it.
     */
    val hubClient: HubClient = HubClient(tokenStore)
    val authRepository: AuthRepository = AuthRepository(hubClient, tokenStore)
    val storesRepository: StoresRepository = StoresRepository(hubClient)

    /**
     * Needs storesRepository, so it must stay below it.
     */
    val sessionIdentity: SessionIdentity = SessionIdentity(tokenStore, storesRepository)

    /**
     * Long-lived scope for app-wide work that must outlive any one ViewModel. SupervisorJob so
     * one failing child can't cancel the rest of the scope.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob())

    /**
     * Built before the feature repositories below so they can all share this one instance.
     */
    val activityTracker: ActivityTracker =
        ActivityTracker(context, hubClient, tokenStore, sessionIdentity, appScope)

    /**
     * All three repositories here take the single activityTracker built above.
     */
    val vehiclesRepository: VehiclesRepository = VehiclesRepository(hubClient, tokenStore, activityTracker)
    val keyListRepository: KeyListRepository = KeyListRepository(hubClient, sessionIdentity, activityTracker)
    val notesRepository: NotesRepository = NotesRepository(hubClient, sessionIdentity, activityTracker)
    val messagesRepository: MessagesRepository = MessagesRepository(hubClient, sessionIdentity, tokenStore)

    val dealerReportRepository: DealerReportRepository = DealerReportRepository(hubClient, tokenStore)

    val storeNotesRepository: StoreNotesRepository =
        StoreNotesRepository(hubClient, sessionIdentity)

    val myStatsRepository: MyStatsRepository = MyStatsRepository(hubClient, sessionIdentity)

    /** Built from the application context, so it doesn't depend on any particular Activity. */
    val punchLocator: PunchLocator = PunchLocator(context.applicationContext)

    /** Offline "clocked in/out" snapshot, shared with [timeClockRepository]. */
    val clockStatusCache: ClockStatusCache = ClockStatusCache(context.applicationContext)

    val reminderSnooze: ReminderSnooze = ReminderSnooze(context.applicationContext)

    /**
     * Handed the same clockStatusCache instance declared above, not a fresh one.
     */
    val timeClockRepository: TimeClockRepository =
        TimeClockRepository(hubClient, sessionIdentity, clockStatusCache)

    val billingRepository: BillingRepository =
        BillingRepository(hubClient, tokenStore, sessionIdentity)

    val printQueueStore: PrintQueueStore = PrintQueueStore(context)

    val stickerDocumentCache: StickerDocumentCache = StickerDocumentCache(context)

    /**
     * Needs printQueueStore, stickerDocumentCache and appScope, so it stays below all three.
     */
    val printQueueRepository: PrintQueueRepository =
        PrintQueueRepository(hubClient, tokenStore, printQueueStore, activityTracker, uiPrefs, stickerDocumentCache, appScope)

    val addendumRepository: AddendumRepository =
        AddendumRepository(hubClient, context, tokenStore)

    val captureSessionStore: CaptureSessionStore = CaptureSessionStore(context)

    val sessionReporter: SessionReporter =
        SessionReporter(hubClient, sessionIdentity, captureSessionStore, appScope)

    val stagedPhotoStore: StagedPhotoStore = StagedPhotoStore(context)

    val overlayController: OverlayController = OverlayController()

    val shootGuideRepository: ShootGuideRepository = ShootGuideRepository(hubClient, context, uiPrefs)

    val guideOverlayController: GuideOverlayController = GuideOverlayController()

    val videoConfigRepository: VideoConfigRepository = VideoConfigRepository(hubClient)

    val videoTranscoder: VideoTranscoder = VideoTranscoder(context.applicationContext)

    val videoServerReconciler: VideoServerReconciler = VideoServerReconciler(hubClient)

    /**
     * The content resolver and cache directory come from the application context, so the source
     * holds no Activity.
     */
    val sendVideoClipsSource: SendVideoClipsSource = SendVideoClipsSource(
        hubClient,
        tokenStore,
        videoTranscoder,
        context.applicationContext.contentResolver,
        context.applicationContext.cacheDir,
    )

    val stagedVideoClipStore: StagedVideoClipStore = StagedVideoClipStore(context)

    /**
     * This instance is wrapped by manageExistingPhotosSource and handed to carSyncSender, so both
     * see the same source.
     */
    val existingPhotosSource: ExistingPhotosSource = HubVehicleImagesSource(hubClient, tokenStore, vehiclesRepository)

    /** A separate instance built the same way as [existingPhotosSource]. */
    val vehicleImagesSource: ExistingPhotosSource = HubVehicleImagesSource(hubClient, tokenStore, vehiclesRepository)

    val photoLibraryStore: PhotoLibraryStore = PhotoLibraryStore(context)

    /** Feeds [localPhotoResolver] and [manageExistingPhotosSource]. */
    val photoLibraryIndexStore: PhotoLibraryIndexStore = PhotoLibraryIndexStore(context)

    val syncedStoresStore: SyncedStoresStore = SyncedStoresStore(context)

    val vehicleImagesCatalogSource: VehicleImagesCatalogSource = VehicleImagesCatalogSource(hubClient)

    val photoDownloadQueue: PhotoDownloadQueue = PhotoDownloadQueue(context.applicationContext)

    val staleCoversStore: StaleCoversStore = StaleCoversStore(context)

    val localPhotoResolver: LocalPhotoResolver =
        LocalPhotoResolver(photoLibraryIndexStore, staleCoversStore)

    /**
     * A *different* source than [existingPhotosSource]: a local-first wrapper that consults
     * [photoLibraryIndexStore] on top of [existingPhotosSource].
     */
    val manageExistingPhotosSource: ExistingPhotosSource =
        LocalFirstExistingPhotosSource(existingPhotosSource, photoLibraryIndexStore)

    /**
     * Handed to carSyncSender below, so it must be declared before it.
     */
    val sendListingPhotosSource: SendListingPhotosSource =
        SendListingPhotosSource(hubClient, tokenStore, vehiclesRepository, context.applicationContext.contentResolver)

    val listingSendArrangementStore: ListingSendArrangementStore = ListingSendArrangementStore(context)

    val pendingSendStore: PendingSendStore = PendingSendStore(context)

    val stagedRecordRepository: StagedRecordRepository = StagedRecordRepository(
        hub = hubClient,
        sessionIdentity = sessionIdentity,
        stagedStore = stagedPhotoStore,
        vehiclesRepository = vehiclesRepository,
        uiPrefs = uiPrefs,
        scope = appScope,
    )

    /**
     * Photo-set upload status store, shared (same instance) by [carSyncQueue], [carSyncSender],
     * [cameraRollPurgeReadiness] and [diagnosticsReporter].
     */
    val carSyncStatusStore: CarSyncStatusStore = CarSyncStatusStore(context)

    val carSyncSerializer: CarSyncSerializer = CarSyncSerializer()

    /**
     * Built from the application context and shares stagedPhotoStore and carSyncStatusStore with
     * carSyncSender.
     */
    val carSyncQueue: CarSyncQueue = CarSyncQueue(context.applicationContext, stagedPhotoStore, carSyncStatusStore)

    /** Reports its progress to [carSyncStatusStore]. */
    val carSyncSender: CarSyncSender =
        PhotoSetCarSyncSender(
            stagedStore = stagedPhotoStore,
            existingPhotosSource = existingPhotosSource,
            sendSource = sendListingPhotosSource,
            arrangementStore = listingSendArrangementStore,
            pendingSendStore = pendingSendStore,
            carSyncQueue = carSyncQueue,
            progressSink = carSyncStatusStore,
        )

    /**
     * A second [CarSyncStatusStore] under its own name (`lothub_video_sync`), so video upload
     * results are kept apart from [carSyncStatusStore]'s photo-set entries.
     */
    val videoStatusStore: CarSyncStatusStore = CarSyncStatusStore(context, "lothub_video_sync")

    /**
     * Handed videoStatusStore rather than carSyncStatusStore, so clip results land in the
     * video-only store.
     */
    val videoClipSyncSource: VideoClipSyncSource =
        StagedVideoClipSyncSource(stagedVideoClipStore, sendVideoClipsSource, videoStatusStore)

    /**
     * Shares stagedVideoClipStore and videoStatusStore with videoClipSyncSource. It must precede
     * videoSessionImporter, which is handed this queue.
     */
    val videoSyncQueue: VideoSyncQueue = VideoSyncQueue(context.applicationContext, stagedVideoClipStore, videoStatusStore, uiPrefs)

    /**
     * Needs both status stores and [captureSessionStore], so it is declared after them.
     */
    val cameraRollPurgeReadiness: CameraRollPurgeReadiness =
        CameraRollPurgeReadiness(stagedPhotoStore, stagedVideoClipStore, carSyncStatusStore, videoStatusStore, captureSessionStore, carSyncQueue)

    /**
     * Declared after both status stores, the staging stores, [printQueueStore] and
     * [timeClockRepository], all of which it is handed.
     */
    val diagnosticsReporter: DiagnosticsReporter = DiagnosticsReporter(
        context = context.applicationContext,
        hub = hubClient,
        sessionIdentity = sessionIdentity,
        photoStatus = carSyncStatusStore,
        videoStatus = videoStatusStore,
        stagedPhotos = stagedPhotoStore,
        stagedVideos = stagedVideoClipStore,
        printQueue = printQueueStore,
        timeClock = timeClockRepository,
        uiPrefs = uiPrefs,
    )

    val videoImportDiagnostics: VideoImportDiagnostics = VideoImportDiagnostics(
        context = context,
        hub = hubClient,
        sessionIdentity = sessionIdentity,
        scope = appScope,
    )

    /**
     * Declared after videoSyncQueue and videoImportDiagnostics, both of which it is handed.
     */
    val videoSessionImporter: VideoSessionImporter = VideoSessionImporter(
        stagedStore = stagedVideoClipStore,
        videoSyncQueue = videoSyncQueue,
        uiPrefs = uiPrefs,
        diagnostics = videoImportDiagnostics,
    )

    /** Cross-tab signal; null until a review is pending. */
    val pendingReview: MutableStateFlow<PendingReview?> = MutableStateFlow(null)

    /** The first unread message found by [checkMessagesNow], or null. */
    val pendingMessage: MutableStateFlow<PhotographerMessage?> = MutableStateFlow(null)

    /**
     * checks from quietUpdateCheck go through this one instance.
     */
    val appUpdateRepository: AppUpdateRepository = AppUpdateRepository(context.applicationContext, hubClient)

    /**
     * Manifest of an available update found by [quietUpdateCheck]; cleared by
     * [dismissLaunchBanner].
     */
    val launchUpdateAvailable: MutableStateFlow<AppUpdateManifest?> = MutableStateFlow(null)

    /**
     * Whether the launch banner has been dismissed for this process's lifetime (not persisted).
     * Set by [dismissLaunchBanner] AND re-checked by [quietUpdateCheck] before publishing, so a
     * dismiss landing while the check is still in flight can't resurrect the banner.
     */
    @Volatile
    private var launchBannerDismissed: Boolean = false

    /** Fetches unread messages and publishes the first one; failures leave [pendingMessage] unchanged. */
    fun checkMessagesNow() {
        appScope.launch {
            // runCatching turns a thrown exception into null, and a non-Success result is ignored
            // below, so either failure leaves pendingMessage as it was.
            val result = runCatching { messagesRepository.unreadForMe() }.getOrNull()
            if (result is ApiResult.Success) {
                // On a successful fetch with no unread messages, firstOrNull() yields null, which
                // clears any message published earlier.
                pendingMessage.value = result.data.firstOrNull()
            }
        }
    }

    /** Silent background update check; skipped once the launch banner has been dismissed. */
    fun quietUpdateCheck() {
        // Returning before launch skips the network check entirely once the banner has been
        // dismissed.
        if (launchBannerDismissed) return
        appScope.launch {
            val state = appUpdateRepository.check()
            // appUpdateRepository.check() suspends, so a dismiss can land while it runs; the flag
            // is read again here rather than trusting the early test above.
            synchronized(this@AppContainer) {
                if (state is UpdateState.Available && !launchBannerDismissed) {
                    launchUpdateAvailable.value = state.manifest
                }
            }
        }
    }

    /** Refreshes the clock status from the server, ignoring any failure. */
    fun primeClockStatus() {
        // Any exception from refresh() is swallowed here, so the launched job never fails on it.
        appScope.launch { runCatching { timeClockRepository.refresh() } }
    }

    /** Hides the launch update banner for this process and blocks any in-flight check from
     *  re-raising it. */
    fun dismissLaunchBanner() {
        // The flag is set before the value is cleared, so a check that finishes after this line
        // sees it and does not publish.
        synchronized(this) {
            launchBannerDismissed = true
            // Setting null hides the banner for anyone collecting launchUpdateAvailable.
            launchUpdateAvailable.value = null
        }
    }

}
