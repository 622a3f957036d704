/*
 * Stamps the given long state with SystemClock's elapsed-realtime reading, in milliseconds since
 * boot including sleep.
 */
package com.pridaro.lothub.ui.review

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState

internal suspend fun recordLastCatch(lastCatchActivity: MutableLongState) {
    lastCatchActivity.longValue = SystemClock.elapsedRealtime()
}
