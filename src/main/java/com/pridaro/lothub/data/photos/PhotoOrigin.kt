package com.pridaro.lothub.data.photos

/**
 * Where a photo entry came from.
 */
enum class PhotoOrigin {
    /** Photo that already exists. */
    EXISTING,

    /** Newly added photo. */
    NEW,
}
