// Stand-in for CameraX (androidx.camera), which the registry does not serve: only the members the
// app calls. There is no camera device here, so nothing delivers frames.
package androidx.camera.core

/** What a camera provider binds: a preview or an analysis. */
abstract class UseCase
