/*
 * Shared keys and display labels for the print queue; JvmName makes them static members of
 * PrintQueueUiStateKt for Java callers.
 */
@file:JvmName("PrintQueueUiStateKt")

package com.pridaro.lothub.ui.printqueue

const val BUYERS_GUIDE = "buyers_guide"

const val WINDOW_STICKER = "window_sticker"

/**
 * Selecting this key turns off isFilterEmpty.
 */
const val ALL_DEALERS_KEY = "__all__"

const val UNKNOWN_DEALER_KEY = "__unknown__"

const val AUTOMATIC_WINDOW_STICKER_LABEL = "Automatic (best match)"

const val CHOSEN_WINDOW_STICKER_LABEL = "Chosen for this car"

const val AUTOMATIC_BUYERS_GUIDE_LABEL = "Automatic (best match)"
