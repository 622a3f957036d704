package com.pridaro.lothub.ui.camera

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val HINT_MILLIS = 2_500L
private const val DOUBLE_TAP_SCALE = 2.5f
private const val MAX_SCALE = 5f

/** Hides the review's "Pinch to zoom" hint after a few seconds, when it is showing. */
suspend fun autoHideHint(showHint: Boolean, hide: () -> Unit) {
    if (!showHint) return
    delay(HINT_MILLIS)
    hide()
}

/**
 * Pinch zooms (up to [MAX_SCALE], below 1x it snaps back); a double tap zooms in to
 * [DOUBLE_TAP_SCALE], or back out to 1x and centred.
 */
suspend fun PointerInputScope.handlePhotoGestures(
    scale: () -> Float,
    setScale: (Float) -> Unit,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    onClampOffsets: () -> Unit,
    onResetIfCollapsed: () -> Unit,
    resetHintTimer: () -> Unit,
) = coroutineScope {
    launch {
        detectTapGestures(onDoubleTap = {
            resetHintTimer()
            if (scale() > 1f) {
                setScale(1f)
                setOffsetX(0f)
                setOffsetY(0f)
            } else {
                setScale(DOUBLE_TAP_SCALE)
            }
        })
    }
    launch {
        detectTransformGestures { _, _, zoom, _ ->
            if (zoom != 1f) {
                resetHintTimer()
                setScale((scale() * zoom).coerceAtMost(MAX_SCALE))
                onClampOffsets()
                onResetIfCollapsed()
            }
        }
    }
}

/** One finger drags a zoomed photo, never past its edges. */
suspend fun PointerInputScope.handlePhotoPanGestures(
    scale: () -> Float,
    setOffsetX: (Float) -> Unit,
    setOffsetY: (Float) -> Unit,
    onClampOffsets: () -> Unit,
    resetHintTimer: () -> Unit,
) = coroutineScope {
    // The offsets are only written from here, so the pan keeps its own copy. Elsewhere they change
    // only with the scale (clamped to the new limits, or zeroed at 1x); the same clamp on every
    // scale change keeps this copy equal to them.
    var x = 0f
    var y = 0f
    fun limit(s: Float, extent: Int) = ((s - 1f) * extent / 2f).coerceAtLeast(0f)
    launch {
        snapshotFlow { scale() }.collect { s ->
            x = x.coerceIn(-limit(s, size.width), limit(s, size.width))
            y = y.coerceIn(-limit(s, size.height), limit(s, size.height))
        }
    }
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            val s = scale()
            if (event.changes.size == 1 && s > 1f) {
                // Positions arrive in the photo's own scaled layer: one of its pixels is s on screen.
                val delta = event.changes[0].positionChange() * s
                x = (x + delta.x).coerceIn(-limit(s, size.width), limit(s, size.width))
                y = (y + delta.y).coerceIn(-limit(s, size.height), limit(s, size.height))
                setOffsetX(x)
                setOffsetY(y)
                onClampOffsets()
                resetHintTimer()
            }
        } while (event.changes.any { it.pressed })
    }
}

@Composable
fun photoReviewCloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
}
