// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.core

/** The preview use case; with no camera, its surface never receives a frame. */
class Preview private constructor() : UseCase() {
    /** Where preview frames would be drawn (a PreviewView's). */
    interface SurfaceProvider

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    class Builder {
        fun build(): Preview = Preview()
    }
}
