// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.core

/** Marks code that reads [ImageProxy.image]. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

class ImageAnalysis {
    /** Receives each analysed frame; it must close the frame. */
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}

/** A camera frame. */
interface ImageProxy : AutoCloseable {
    val image: android.media.Image?
    val imageInfo: ImageInfo
}

interface ImageInfo {
    val rotationDegrees: Int
}
