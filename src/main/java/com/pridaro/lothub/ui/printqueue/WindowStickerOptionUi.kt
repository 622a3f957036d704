package com.pridaro.lothub.ui.printqueue

/** A window-sticker template offered for a queued car. */
data class WindowStickerOptionUi(val id: String, val name: String)
