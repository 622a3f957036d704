// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.extensions

import android.content.Context
import androidx.camera.core.CameraProvider
import androidx.camera.core.CameraSelector
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The device's vendor camera modes (HDR, night...). With no camera, none is available. */
class ExtensionsManager private constructor() {
    fun isExtensionAvailable(baseCameraSelector: CameraSelector, mode: Int): Boolean = false

    /** As CameraX does for a mode that is not available, this throws. */
    fun getExtensionEnabledCameraSelector(baseCameraSelector: CameraSelector, mode: Int): CameraSelector =
        throw IllegalArgumentException("No camera can be found to support the specified extensions mode")

    companion object {
        @JvmStatic
        fun getInstanceAsync(context: Context, cameraProvider: CameraProvider): ListenableFuture<ExtensionsManager> =
            Futures.immediateFuture(ExtensionsManager())
    }
}

object ExtensionMode {
    const val HDR = 2
}
