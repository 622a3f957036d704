package com.pridaro.lothub.ui.stores

// 30 minutes
private const val STALLED_AFTER_MS = 1_800_000L

// 1 minute
private const val STALL_TICK_MS = 60_000L
