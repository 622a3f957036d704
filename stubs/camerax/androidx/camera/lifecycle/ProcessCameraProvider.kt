// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.lifecycle

/** The process's camera provider; with no camera, nothing is ever bound. */
class ProcessCameraProvider {
    fun unbindAll() {}
}
