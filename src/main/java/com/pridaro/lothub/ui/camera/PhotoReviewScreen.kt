/*
 * Shows a Uri's image full-screen on black, holding zoom and pan as a scale and x/y offsets that a
 * graphics layer applies to the image. Two pointer-input handlers get getters and setters for that
 * state plus the clamp and reset helpers, so gesture code writes the state and the image redraws
 * from it. A hint label fades through an animated alpha whenever showHint changes. A close button
 * calls the same onDismiss as the dialog's dismiss request.
 */
package com.pridaro.lothub.ui.camera

import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size

/**
 * Full-screen photo review with pinch-to-zoom, double-tap, and drag-to-pan.
 * Loads the Uri at its original size with memory caching disabled.
 */
@Composable
fun PhotoReviewDialog(uri: Uri, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the content span the whole window, so
    // fillMaxSize below covers the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(
        usePlatformDefaultWidth = false
    )) {
        // Scale 1 means unzoomed, and offsets are pixel translations. These use remember rather
        // than rememberSaveable, so zoom resets on a configuration change while showHint survives.
        var scale by remember { mutableFloatStateOf(1f) }
        var offsetX by remember { mutableFloatStateOf(0f) }
        var offsetY by remember { mutableFloatStateOf(0f) }
        // Stays zero until onSizeChanged reports the Box size, and until then clampOffsets allows
        // no panning because both limits are 0.
        var containerSize by remember { mutableStateOf(IntSize.Zero) }

        var showHint by rememberSaveable { mutableStateOf(true) }
        // Animating rather than switching keeps the hint composed while it fades out.
        val hintAlpha by androidx.compose.animation.core.animateFloatAsState(
            targetValue = if (showHint) 1f else 0f,
            label = "hintAlpha"
        )

        val context = LocalContext.current
        // Keyed on uri, so the request is rebuilt only for a different photo. Size.ORIGINAL
        // decodes at full pixel size, and the disabled memory cache keeps that large bitmap out of
        // Coil's memory cache.
        val fullResRequest = remember(uri) {
            ImageRequest.Builder(context)
                .data(uri)
                .size(Size.ORIGINAL)
                .allowHardware(true)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .build()
        }

        // Keyed on showHint, it relaunches whenever the hint is shown again, so it always fades out.
        LaunchedEffect(showHint) { autoHideHint(showHint) { showHint = false } }

        // Keeps the zoomed image from being panned past the container edges.
        fun clampOffsets() {
            // Example: at scale 2 with width 1080, maxX = 1 * 1080 / 2 = 540, so the image moves
            // at most 540 px each way. Below scale 1 the value would be negative, and
            // coerceAtLeast(0) keeps coerceIn from getting a reversed range, which would throw.
            val maxX = ((scale - 1f) * containerSize.width / 2f).coerceAtLeast(0f)
            val maxY = ((scale - 1f) * containerSize.height / 2f).coerceAtLeast(0f)
            offsetX = offsetX.coerceIn(-maxX, maxX)
            offsetY = offsetY.coerceIn(-maxY, maxY)
        }

        // Snaps back to identity when zoomed out to 1 or less, clearing leftover offsets. For
        // example, scale 0.8 becomes 1 with both offsets 0.
        fun resetIfCollapsed() { if (scale <= 1f) { scale = 1f; offsetX = 0f; offsetY = 0f } }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged { containerSize = it }
                .semantics { contentDescription = "Photo review, pinch or double tap to zoom" },
            contentAlignment = Alignment.Center
        ) {
            SubcomposeAsyncImage(
                model = fullResRequest,
                contentDescription = "Saved photo, full resolution",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offsetX,
                        translationY = offsetY
                    )
                    .pointerInput(Unit) {
                        // pointerInput(Unit) never restarts, so the handler reads scale through a
                        // lambda instead of capturing a value that would go stale.
                        handlePhotoGestures(
                            scale = { scale },
                            setScale = { scale = it },
                            setOffsetX = { offsetX = it },
                            setOffsetY = { offsetY = it },
                            onClampOffsets = { clampOffsets() },
                            onResetIfCollapsed = { resetIfCollapsed() },
                            resetHintTimer = { showHint = true }
                        )
                    }
                    .pointerInput(Unit) {
                        // This second handler gets no scale setter or collapse reset, so through
                        // these arguments it can change only the offsets.
                        handlePhotoPanGestures(
                            scale = { scale },
                            setOffsetX = { offsetX = it },
                            setOffsetY = { offsetY = it },
                            onClampOffsets = { clampOffsets() },
                            resetHintTimer = { showHint = true }
                        )
                    },
                contentScale = ContentScale.Fit,
                loading = { CircularProgressIndicator(color = Color.White) },
                success = { SubcomposeAsyncImageContent() },
                error = { Icon(Icons.Default.Warning, contentDescription = null, tint = Color.White) }
            )

            // Once the fade reaches 0 the hint box leaves composition entirely.
            if (hintAlpha > 0f) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                        .alpha(hintAlpha)
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clearAndSetSemantics { }
                ) {
                    Text(text = "Pinch to zoom", color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
            }

            // The 48 dp size matches the Material minimum touch target.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(48.dp)
            ) { photoReviewCloseIcon() }
        }
    }
}
