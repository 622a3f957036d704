// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraProvider
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The process's camera provider; with no camera, nothing is ever bound. */
class ProcessCameraProvider private constructor() : CameraProvider {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        NoDeviceCamera

    fun unbindAll() {}

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}

/** The camera a binding returns when there is none: no zoom (1x only), and zooming does nothing. */
private object NoDeviceCamera : Camera {
    override val cameraControl: CameraControl = object : CameraControl {
        override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> = Futures.immediateVoidFuture()
    }
    override val cameraInfo: CameraInfo = object : CameraInfo {
        override val zoomState: LiveData<ZoomState> = MutableLiveData(object : ZoomState {
            override val minZoomRatio = 1f
            override val maxZoomRatio = 1f
        })
    }
}
