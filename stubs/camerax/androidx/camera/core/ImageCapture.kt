// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.core

import java.util.concurrent.Executor

/** The still-capture use case. With no camera, every capture reports an error. */
class ImageCapture private constructor() : UseCase() {
    fun setTargetRotation(rotation: Int) {}

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "No camera device", null)) }
    }

    /** Receives the captured image in memory, or the error. */
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    companion object {
        const val ERROR_CAMERA_CLOSED = 3
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
