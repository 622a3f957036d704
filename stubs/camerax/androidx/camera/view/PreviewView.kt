// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** The camera preview surface: an empty view, as no frames arrive. */
class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
