// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.core

import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Marks code that reads [ImageProxy.image]. */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

/** The frame-analysis use case. With no camera, its analyzer is never called. */
class ImageAnalysis private constructor() : UseCase() {
    /** Receives each analysed frame; it must close the frame. */
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {}

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }
}

/** A camera frame. */
interface ImageProxy : AutoCloseable {
    val image: android.media.Image?
    val imageInfo: ImageInfo
    val planes: Array<PlaneProxy>

    /** One plane of the frame; a JPEG capture has one, holding the encoded bytes. */
    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}
