/*
 * Runs the app's camera session and exposes its state as uiState. retry checks the permission,
 * then fetches the camera provider and the optional extensions manager; attach supplies the
 * lifecycle owner and the preview surface. bindUseCases runs after either call but binds only once
 * both provider and owner exist, so the two may arrive in any order. A capture moves Ready to
 * capturing, copies the JPEG bytes, finalizes them on a background dispatcher and writes them to
 * the media store, and a failure at any step ends in an Error state.
 */
package com.pridaro.lothub.ui.camera

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The in-app camera: binds a preview and a still capture to the back camera for the screen that
 * [attach]es, and saves each photo, finalized by [PhotoFinalizer], to DCIM/LotHub.
 * "Enhancement" is the device's HDR mode, when the phone shares it with apps.
 */
class CameraViewModel(
    app: Application,
) : AndroidViewModel(app) {

    /**
     * Starts as Loading so the screen has something to show before retry, run from init, picks
     * permission, error or Ready.
     */
    private val _uiState = MutableStateFlow<CameraUiState>(CameraUiState.Loading(STARTING))
    val uiState: StateFlow<CameraUiState> = _uiState.asStateFlow()

    /**
     * Kept apart from uiState, so the grid setting survives every rebind and every change between
     * Loading, Error and Ready.
     */
    private val _gridLines = MutableStateFlow(false)
    val gridLines: StateFlow<Boolean> = _gridLines.asStateFlow()

    /**
     * Callbacks from takePicture and the listeners in await run on the main thread through this
     * executor.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(app)
    /**
     * The preview and capture use cases are built once and reused by every rebind, so the same
     * objects serve each activity that attaches.
     */
    private val preview = Preview.Builder().build()
    private var lifecycleOwner: LifecycleOwner? = null
    private val imageCapture = ImageCapture.Builder().build()
    private var provider: ProcessCameraProvider? = null
    private var extensions: ExtensionsManager? = null
    /**
     * Set by each successful bind and cleared by releaseBinding; a zoom call made while it is null
     * changes only the state.
     */
    private var camera: Camera? = null
    /**
     * The user's choice, kept even where the mode is unavailable; bindUseCases honours it only
     * when the device offers HDR.
     */
    private var enhancementEnabled = false
    /**
     * Both stay 1 until a bind reads the camera's zoom range, so until then every zoom clamps to
     * 1.
     */
    private var minZoom = 1f
    private var maxZoom = 1f

    init {
        retry()
    }

    /** Checks the permissions, then gets the camera provider and binds the use cases. */
    fun retry() {
        val app = getApplication<Application>()
        // Whether the user ticked "don't ask again" is known only to the activity, not here.
        if (!CameraPermissions.allGranted(app)) {
            // Nothing more is started here; the provider is fetched only by a later call to retry.
            _uiState.value = CameraUiState.PermissionNeeded(permanentlyDenied = false)
            return
        }
        _uiState.value = CameraUiState.Loading(STARTING)
        // viewModelScope runs on the main thread, and await resumes there too, so the fields below
        // are written on the main thread.
        viewModelScope.launch {
            val cameraProvider = try {
                ProcessCameraProvider.getInstance(app).await()
            } catch (e: Exception) {
                // Any failure of the provider future ends here; a later retry starts over from the
                // permission check.
                _uiState.value = CameraUiState.Error(CameraErrorKind.CameraUnavailable)
                return@launch
            }
            // Without the extensions the camera still works, only without enhancement.
            extensions = runCatching { ExtensionsManager.getInstanceAsync(app, cameraProvider).await() }.getOrNull()
            // Set before bindUseCases runs; if no owner has attached yet, that call returns and a
            // later attach does the binding.
            provider = cameraProvider
            bindUseCases()
        }
    }

    /**
     * Binds to [owner] and draws the preview on [surfaceProvider]. This view model outlives a
     * recreated activity, so the screen attaches each new one.
     */
    fun attach(owner: LifecycleOwner, surfaceProvider: Preview.SurfaceProvider) {
        lifecycleOwner = owner
        preview.setSurfaceProvider(surfaceProvider)
        bindUseCases()
    }

    /**
     * Returns silently until both provider and owner are set. With extensions present and HDR both
     * available and enabled, the selector is the extension's back camera; otherwise it falls back
     * to the plain back camera, and Ready reports enhancement as off.
     */
    private fun bindUseCases() {
        val cameraProvider = provider ?: return
        val owner = lifecycleOwner ?: return
        val manager = extensions
        val available = manager?.isExtensionAvailable(BACK, ENHANCEMENT_MODE) == true
        val selector = if (manager != null && available && enhancementEnabled) {
            manager.getExtensionEnabledCameraSelector(BACK, ENHANCEMENT_MODE)
        } else {
            BACK
        }
        val bound = try {
            // Unbinding everything first makes each call a full rebind, so a change of selector or
            // owner does not leave the old binding alive; an exception from the bind sets
            // BindFailed.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(owner, selector, preview, imageCapture)
        } catch (e: Exception) {
            _uiState.value = CameraUiState.Error(CameraErrorKind.BindFailed)
            return
        }
        camera = bound
        // zoomState is LiveData whose value can still be null just after binding, hence the
        // fallbacks to 1.
        val zoom = bound.cameraInfo.zoomState.value
        minZoom = zoom?.minZoomRatio ?: 1f
        // Example: a camera reporting 0.6 to 10 gives minZoom 0.6 and maxZoom 5, and one reporting
        // 1 to 1 keeps maxZoom at 1; coerceAtLeast covers a camera whose minimum is above 5.
        maxZoom = minOf(zoom?.maxZoomRatio ?: 1f, MAX_ZOOM).coerceAtLeast(minZoom)
        // Only stops inside the range are kept, so the 0.6 to 5 camera shows 1x, 2x and 5x but not
        // 0.5x; every rebind resets capturing to false.
        _uiState.value = CameraUiState.Ready(
            zoomStops = ZOOM_STOPS.filter { it.ratio in minZoom..maxZoom },
            zoomRatio = 1f.coerceIn(minZoom, maxZoom),
            enhancementAvailable = available,
            enhancementEnabled = available && enhancementEnabled,
            capturing = false,
        )
    }

    /**
     * Sets the rotation that later captures are taken for, which feeds the rotationDegrees each
     * capture reports.
     */
    fun setTargetRotation(rotation: Int) {
        imageCapture.setTargetRotation(rotation)
    }

    /**
     * Outside Ready the choice is only stored, and the next bind picks it up.
     */
    fun setEnhancementEnabled(enabled: Boolean) {
        enhancementEnabled = enabled
        // The mode comes with the camera selector, so it takes a new binding.
        if (_uiState.value is CameraUiState.Ready) bindUseCases()
    }

    fun setZoomRatio(ratio: Float) {
        val ready = _uiState.value as? CameraUiState.Ready ?: return
        // Example: on a 0.6 to 5 range, a request of 8 becomes 5 and one of 0.3 becomes 0.6; the
        // camera and the state both get the clamped value.
        val clamped = ratio.coerceIn(minZoom, maxZoom)
        camera?.cameraControl?.setZoomRatio(clamped)
        _uiState.value = ready.copy(zoomRatio = clamped)
    }

    /** [factor] is the pinch's scale change since its last report. */
    fun onPinchZoom(factor: Float) {
        val ready = _uiState.value as? CameraUiState.Ready ?: return
        // Multiplies onto the last ratio held in state, so successive pinch factors compound:
        // starting at 1x, factors 1.5 then 1.2 give 1.8x.
        setZoomRatio(ready.zoomRatio * factor)
    }

    fun toggleGridLines() {
        _gridLines.update { !it }
    }

    /** Takes a JPEG, finalizes it and saves it; one capture at a time. */
    fun capture() {
        // Runs only from Ready and only when no capture is in flight, so taps made during a
        // capture are dropped.
        val ready = _uiState.value as? CameraUiState.Ready ?: return
        if (ready.capturing) return
        _uiState.value = ready.copy(capturing = true)
        imageCapture.takePicture(mainExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // Read before use closes the proxy.
                val rotation = image.imageInfo.rotationDegrees
                val jpeg = image.use { proxy ->
                    val buffer = proxy.planes[0].buffer
                    // remaining() sizes the array to the bytes left in plane 0's buffer, and get
                    // copies them out so the data outlives the closed proxy.
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                }
                // The callback arrives on the main executor; the coroutine lets finishing switch
                // dispatchers and is cancelled with the view model.
                viewModelScope.launch { finishCapture(jpeg, rotation) }
            }

            override fun onError(exception: ImageCaptureException) {
                // The state leaves Ready for CaptureFailed; a later bind builds a fresh Ready with
                // capturing false.
                _uiState.value = CameraUiState.Error(CameraErrorKind.CaptureFailed)
            }
        })
    }

    private suspend fun finishCapture(jpeg: ByteArray, rotation: Int) {
        // Finalizing runs on Default as CPU work; runCatching turns any exception into
        // CaptureFailed, and return leaves finishCapture at once.
        val photo = withContext(Dispatchers.Default) { runCatching { PhotoFinalizer.finalize(jpeg, rotation) } }
            .getOrElse {
                _uiState.value = CameraUiState.Error(CameraErrorKind.CaptureFailed)
                return
            }
        // The media store write is blocking content-provider and disk work, so it runs on IO.
        val saved = withContext(Dispatchers.IO) { runCatching { saveToGallery(photo) } }
        if (saved.isFailure) {
            _uiState.value = CameraUiState.Error(CameraErrorKind.SaveFailed)
            return
        }
        // update instead of a plain set: if the state is no longer Ready when the save ends, it is
        // left as it is.
        _uiState.update { if (it is CameraUiState.Ready) it.copy(capturing = false) else it }
    }

    /** Writes the photo to the media store under DCIM/LotHub; a half-written row is removed. */
    private fun saveToGallery(jpeg: ByteArray) {
        val resolver = getApplication<Application>().contentResolver
        val name = "LotHub_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // From Android 10 the media store places the file by relative path and hides it while
            // IS_PENDING is 1; older versions need the folder created and an absolute path in
            // DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/$ALBUM")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ALBUM)
                dir.mkdirs()
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(dir, name).path)
            }
        }
        // insert can return null; error throws IllegalStateException, which finishCapture reports
        // as SaveFailed.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("media store refused the photo")
        try {
            // A null stream is turned into an exception so that the catch below deletes the empty
            // row.
            resolver.openOutputStream(uri)?.use { it.write(jpeg) } ?: error("no output stream for $uri")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING makes the finished photo visible to other apps.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (e: Exception) {
            // The row is deleted first, and rethrowing still lets finishCapture report SaveFailed.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    /** Releases the camera for other screens and apps. */
    fun releaseBinding() {
        // provider is kept, so a later attach can bind again without another retry.
        provider?.unbindAll()
        camera = null
    }

    /**
     * Bridges a Guava future into a suspend call: the listener runs on the main executor once the
     * future completes, so get returns at once, and runCatching carries its value or exception
     * into the coroutine.
     */
    private suspend fun <T> ListenableFuture<T>.await(): T = suspendCancellableCoroutine { cont ->
        addListener({ cont.resumeWith(runCatching { get() }) }, mainExecutor)
    }

    private companion object {
        const val STARTING = "Starting the camera…"
        const val ALBUM = "LotHub"
        const val ENHANCEMENT_MODE = ExtensionMode.HDR

        /** Past this the phone only crops digitally, which softens close-ups of a vehicle. */
        const val MAX_ZOOM = 5f
        val BACK: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        /**
         * At each bind, stops outside the camera's range or above MAX_ZOOM are dropped.
         */
        val ZOOM_STOPS = listOf(ZoomStop(0.5f, "0.5x"), ZoomStop(1f, "1x"), ZoomStop(2f, "2x"), ZoomStop(5f, "5x"))
    }
}
