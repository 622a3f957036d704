/*
 * Holds one option as an id and a name, serializable with kotlinx.serialization.
 */
package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.Serializable

@Serializable
data class WindowStickerOption(val id: String, val name: String)
