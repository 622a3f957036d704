package com.pridaro.lothub.ui.timeclock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.TimeClockRepository
import kotlinx.coroutines.delay

// Hardcoded tints for the time clock indicators. The attention colors have
// light and dark variants, chosen by the luminance of the theme surface.

/** "On the clock" — an accent-tinted surface + readable ink. */
private val OnClockInk = Color(0xFF2F8A5B)
/**
 * 0x1F is 31, and 31/255 gives about 0.12 alpha.
 */
private val OnClockBg = Color(0x1F2F8A5B)    // the ink color at ~12% alpha

/** Shared attention vocabulary — neutral amber. */
private val AttentionInk = Color(0xFF8A5D12)
private val AttentionBg = Color(0xFFFBF0DA)
private val AttentionInkDark = Color(0xFFD8A344)
private val AttentionBgDark = Color(0xFF2A2313)

/** Shift chip — a small accent-tinted pill showing the elapsed shift length
 *  (updates on a 30s tick); when no elapsed time is available it falls back to a
 *  bare "On" so the chip still reads "you are on the clock". Tap invokes [onClick].
 *  Renders nothing unless clocked in. */
@Composable
fun ClockIndicator(repository: TimeClockRepository, onClick: () -> Unit) {
    val status by repository.status.collectAsStateWithLifecycle()
    // Any status other than ClockedIn returns before anything is emitted, so the chip takes no
    // space.
    val clockIn = (status as? ClockStatus.ClockedIn)?.shift ?: return
    // Elapsed minutes, re-ticked every 30s; the ticker restarts if the shift id or clock-in time changes.
    val elapsed = remember { mutableStateOf(minutesSince(clockIn.clockInAt)) }
    // The remembered value is not keyed on the shift, so the first loop pass overwrites it at
    // once; without that a new shift would show the old shift's minutes for up to 30s.
    LaunchedEffect(clockIn.id, clockIn.clockInAt) {
        while (true) {
            elapsed.value = minutesSince(clockIn.clockInAt)
            // The delay is where the loop gets cancelled, either when the chip leaves composition
            // or when the shift id or clock-in time changes.
            delay(30_000)
        }
    }
    // The same shape both clips the ripple and draws the surface, so the press feedback stays
    // inside the pill.
    val shape = CircleShape
    // A null elapsed value shows "On" and never an empty pill.
    val label = elapsed.value?.let { formatHoursMinutes(it) } ?: "On"
    Surface(
        modifier = Modifier
            .clip(shape)
            .clickable(onClick = onClick)
            .clearAndSetSemantics {
                // This replaces the dot's and text's semantics, so screen readers announce one
                // sentence that includes the label.
                contentDescription = "On the clock, $label. Open your day."
            },
        shape = shape,
        color = OnClockBg,
        contentColor = OnClockInk,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(7.dp),
                shape = shape,
                color = OnClockInk,
            ) {}
            Spacer(Modifier.width(6.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Full-width strip for the states that need attention (NeedsReview, ClockedOut).
 * Renders NOTHING for any other state. Tapping it invokes [onClick].
 */
@Composable
fun ClockStrip(repository: TimeClockRepository, onClick: () -> Unit) {
    val status by repository.status.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    // Dark is read from the theme surface, not the system setting. Components are 0..1, so white
    // gives 1.0 (light) and a surface of 0x12 per channel gives about 0.07 (dark).
    val dark = colors.surface.luminanceIsDark()

    when (status) {
        is ClockStatus.NeedsReview -> StripRow(
            background = colors.errorContainer,
            content = colors.onErrorContainer,
            icon = {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = it,
                )
            },
            text = "A shift needs review before you can clock in",
            semantics = "A shift needs review before you can clock in. Tap to review it.",
            onClick = onClick,
        )

        is ClockStatus.ClockedOut -> StripRow(
            background = if (dark) AttentionBgDark else AttentionBg,
            content = if (dark) AttentionInkDark else AttentionInk,
            icon = {
                Icon(
                    imageVector = Icons.Filled.Block,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = it,
                )
            },
            text = "Not clocked in — tap to start",
            semantics = "You are not clocked in. Tap to clock in.",
            onClick = onClick,
        )

        else -> Unit  // nothing to nag
    }
}

/** Perceived lightness of a surface color, for the light/dark branch the strips
 *  need. ((0.299R + 0.587G + 0.114B) < 0.5 ≈ dark mode). */
private fun Color.luminanceIsDark(): Boolean =
    (red * 0.299 + green * 0.587 + blue * 0.114) < 0.5

@Composable
private fun StripRow(
    background: Color,
    content: Color,
    icon: @Composable (Color) -> Unit,
    text: String,
    semantics: String,
    onClick: () -> Unit,
) {
    // Order matters here. The background is painted under the ripple, and padding comes after
    // clickable so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clearAndSetSemantics { contentDescription = semantics },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon(content)
        Spacer(Modifier.width(9.dp))
        // The weight lets long text wrap and keeps the chevron at the end edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = content,
            fontWeight = FontWeight.Medium,
        )
        // The chevron has no description because the row's semantics already say to tap.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = content.copy(alpha = 0.7f),
        )
    }
}
