package com.pridaro.lothub.ui.camera

/**
 * Kinds of camera failure that can be reported to the UI.
 */
enum class CameraErrorKind {
    /**
     * Adding a constant breaks exhaustive when expressions over this enum.
     */
    CameraUnavailable,
    BindFailed,
    CaptureFailed,
    SaveFailed,
}
