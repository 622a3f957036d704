/*
 * Draws the camera screen's top strip of white icon buttons on a translucent black band, and opens
 * a gallery app on request. The overlay holds no state: each button only calls the lambda it was
 * given. The grid button's icon and spoken label follow gridEnabled, so the caller must flip that
 * flag in onToggleGrid for the icon to change. openGallery stands apart from the overlay; the
 * onOpenGallery lambda can call it with a context and the screen's snackbar host.
 */
package com.pridaro.lothub.ui.camera

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GridOff
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Back on the left; grid lines, camera details and the gallery on the right. */
@Composable
fun CameraTopOverlay(
    onBack: () -> Unit,
    onOpenGallery: () -> Unit,
    onShowCaptureDetails: () -> Unit,
    gridEnabled: Boolean,
    onToggleGrid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 35% black band keeps the white icons readable over a bright preview, and fillMaxWidth
    // gives the weighted spacer below room to push the other buttons to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.35f))
            .padding(horizontal = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        // Takes all the width the fixed-size buttons leave over, so Back stays at the start and
        // the other three sit together at the end.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onToggleGrid) {
            Icon(
                if (gridEnabled) Icons.Filled.GridOn else Icons.Filled.GridOff,
                contentDescription = if (gridEnabled) "Hide grid lines" else "Show grid lines",
                tint = Color.White,
            )
        }
        IconButton(onClick = onShowCaptureDetails) {
            Icon(Icons.Filled.Info, contentDescription = "Camera details", tint = Color.White)
        }
        IconButton(onClick = onOpenGallery) {
            Icon(Icons.Filled.PhotoLibrary, contentDescription = "Open gallery", tint = Color.White)
        }
    }
}

/** Opens the phone's gallery app; without one, says so in a snackbar. */
fun openGallery(context: Context, snackbarHostState: SnackbarHostState) {
    try {
        // Asks the system for the main activity of an app in the gallery category; when no app
        // matches, startActivity throws ActivityNotFoundException, which the catch below turns
        // into a message.
        context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY))
    } catch (e: ActivityNotFoundException) {
        // showSnackbar suspends until the snackbar is dismissed, so it needs a coroutine;
        // MainScope runs this one on the main thread.
        MainScope().launch { snackbarHostState.showSnackbar("No gallery app found on this phone.") }
    }
}
