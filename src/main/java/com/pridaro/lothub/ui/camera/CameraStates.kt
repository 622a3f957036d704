package com.pridaro.lothub.ui.camera

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NoPhotography
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.theme.Spacing
import kotlin.math.abs

@Composable
fun LoadingState(label: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Asks for the camera; once the user has refused for good, only the app's settings can grant it. */
@Composable
fun PermissionNeeded(permanentlyDenied: Boolean, onRequest: () -> Unit, onSettings: () -> Unit) {
    EmptyState(
        icon = Icons.Filled.NoPhotography,
        title = "Camera access needed",
        subtitle = if (permanentlyDenied) {
            "Allow the camera for Lot Hub in the phone's settings to take photos."
        } else {
            "Allow the camera to take photos in Lot Hub."
        },
        actionLabel = if (permanentlyDenied) "Open settings" else "Allow camera",
        onAction = if (permanentlyDenied) onSettings else onRequest,
    )
}

@Composable
fun CameraErrorState(kind: CameraErrorKind, onRetry: () -> Unit) {
    val title = when (kind) {
        CameraErrorKind.CameraUnavailable -> "No camera available"
        CameraErrorKind.BindFailed -> "Couldn't start the camera"
        CameraErrorKind.CaptureFailed -> "Couldn't take the photo"
        CameraErrorKind.SaveFailed -> "Couldn't save the photo"
    }
    EmptyState(icon = Icons.Filled.ErrorOutline, title = title, actionLabel = "Try again", onAction = onRetry)
}

/**
 * The live preview with its optional rule-of-thirds grid; pinching zooms. Below it: the zoom
 * stops, the enhancement switch when the phone has the mode, and the shutter.
 */
@Composable
fun ReadyState(
    state: CameraUiState.Ready,
    previewView: PreviewView,
    gridEnabled: Boolean,
    onCapture: () -> Unit,
    onEnhancementToggle: (Boolean) -> Unit,
    onZoomSelected: (Float) -> Unit,
    onZoomPinch: (Float) -> Unit,
) {
    val currentOnZoomPinch by rememberUpdatedState(onZoomPinch)
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(Unit) {
                    detectTransformGestures { _, _, zoom, _ -> if (zoom != 1f) currentOnZoomPinch(zoom) }
                },
        ) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            if (gridEnabled) {
                Canvas(Modifier.fillMaxSize()) {
                    val line = Color.White.copy(alpha = 0.5f)
                    for (i in 1..2) {
                        val x = size.width * i / 3
                        val y = size.height * i / 3
                        drawLine(line, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
                        drawLine(line, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                    }
                }
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                state.zoomStops.forEach { stop ->
                    FilterChip(
                        selected = abs(state.zoomRatio - stop.ratio) < 0.05f,
                        onClick = { onZoomSelected(stop.ratio) },
                        label = { Text(stop.label) },
                    )
                }
            }
            if (state.enhancementAvailable) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Text("Enhance")
                    Switch(checked = state.enhancementEnabled, onCheckedChange = onEnhancementToggle)
                }
            }
            Button(onClick = onCapture, enabled = !state.capturing) {
                if (state.capturing) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Take photo")
                }
            }
        }
    }
}
