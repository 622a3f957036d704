package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.data.diagnostics.DiagnosticsReporter
import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.media.CameraRollPurgeReadiness
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.ui.common.HubActionCardEnabled
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.pressScale
import com.pridaro.lothub.ui.printqueue.PrintQueuePdf
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Settings — hosts the version / update surface plus the log-out action.
 */
@Composable
fun SettingsScreen(
    uiPrefs: UiPrefs,
    onBack: () -> Unit,
    /** Pushes the video/GIF quality picker. */
    onVideoQualityClick: () -> Unit,
    /** Pushes the offline-photos store export/import screen. */
    onSyncStoresClick: () -> Unit,
    /** Pushes the About & Updates (release history) screen. */
    onUpdatesClick: () -> Unit,
    onChangePasswordClick: () -> Unit,
    onLogOut: () -> Unit,
    /** "App handoff probe" row → the handoff probe screen.
     *  Null hides the row. */
    onAppProbeClick: (() -> Unit)? = null,
    /** Admin-only "Guide sizing" row → the shared-guide sizing screen. */
    onGuideSizingClick: (() -> Unit)? = null,
    /** Admin-only "Send a message" row → the send-a-message screen. */
    onSendMessageClick: (() -> Unit)? = null,
    /** Gates the admin rows (test label, [onSendMessageClick] / [onGuideSizingClick]).
     *  null reads as non-admin — the rows hide, nothing else
     *  breaks. */
    sessionIdentity: SessionIdentity? = null,
    /** "Send diagnostics" row — visible to ALL signed-in users. */
    diagnosticsReporter: DiagnosticsReporter? = null,
    /** Source of the hidden (snoozed) reminders listed on this screen. */
    reminderSnooze: ReminderSnooze? = null,
    /** Enables the use-shooting-guides toggle; null hides the Shooting
     *  section. */
    shootGuideRepository: ShootGuideRepository? = null,
    /** Backs the "Free up camera storage" card; null hides it. */
    purgeReadiness: CameraRollPurgeReadiness? = null,
    /** Syncs pending uploads and returns a count for the free-up-storage
     *  card; null hides the card. */
    onSyncNow: (() -> Int)? = null,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when SettingsScreen leaves composition. It is used only for the
    // guide prefetch and invalidate.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once on composition; the toggles write straight back to the prefs.
    var useShootGuides by remember { mutableStateOf(!uiPrefs.shootGuideOptOut) }
    // Each print toggle updates local state and the pref together. A change made to the pref
    // elsewhere while this screen is open does not show until the screen is re-entered.
    var windowStickerBackground by remember { mutableStateOf(uiPrefs.printWindowStickerBackground) }
    var buyersGuideBackground by remember { mutableStateOf(uiPrefs.printBuyersGuideBackground) }

    var showDiagnostics by remember { mutableStateOf(false) }
    // Role gates the advanced rows. The helper is suspend, so resolve it
    // once per session rather than per frame.
    // Default hidden: an unresolved/failed check must not flash admin rows.
    var isAdmin by remember { mutableStateOf(false) }
    LaunchedEffect(sessionIdentity) {
        // A thrown check counts as non-admin, and so does a null identity. The effect is keyed on
        // the identity, so a different one re-runs the check and resets the rows.
        isAdmin = sessionIdentity?.let { runCatching { it.isAdmin() }.getOrDefault(false) } ?: false
    }
    // The dialog needs both the flag and a reporter. With no reporter the row never appears, so
    // the flag cannot be set.
    if (showDiagnostics && diagnosticsReporter != null) {
        SendDiagnosticsDialog(reporter = diagnosticsReporter, onDismiss = { showDiagnostics = false })
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LotHubTopBar(title = "Settings", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            HubActionCardEnabled(
                icon = Icons.Filled.Videocam,
                label = "Video quality",
                onClick = onVideoQualityClick,
            )
            HubActionCardEnabled(
                icon = Icons.Filled.CloudDownload,
                label = "Offline Photos",
                onClick = onSyncStoresClick,
            )
            // Shown to every user when both the readiness check and the sync are wired.
            if (purgeReadiness != null && onSyncNow != null) {
                // Both inputs are required. A readiness check without a sync action, or the other
                // way round, shows nothing.
                FreeUpCameraStorageCard(readiness = purgeReadiness, onSyncNow = onSyncNow)
            }
            // The master use-guides switch. Repo-gated so hosts without a
            // guide flow don't show a dead setting.
            if (shootGuideRepository != null) {
                // This spacer and header belong to the Shooting section, so they disappear
                // together with the switch.
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    text = "Shooting",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                SettingSwitchRow(
                    title = "Use shooting guides",
                    description = "Show the shot-by-shot guide while photographing " +
                        "a car. Guides are downloaded to this phone so a car " +
                        "opens without waiting.",
                    checked = useShootGuides,
                    onCheckedChange = { on ->
                        useShootGuides = on
                        uiPrefs.shootGuideOptOut = !on
                        // Off clears the downloaded guides; on downloads
                        // them again.
                        scope.launch {
                            // The pref is written before this runs, so the switch position is kept
                            // even if the prefetch or invalidate fails. The scope belongs to this
                            // screen, so leaving it can cancel work that is still running.
                            if (on) shootGuideRepository.prefetch() else
                                shootGuideRepository.invalidate()
                        }
                    },
                )
            }

            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = "Printing",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SettingSwitchRow(
                title = "Window sticker backgrounds",
                description = "Print the background artwork on window stickers. " +
                    "Turn off for pre-printed stock.",
                checked = windowStickerBackground,
                onCheckedChange = {
                    windowStickerBackground = it
                    uiPrefs.printWindowStickerBackground = it
                },
            )
            SettingSwitchRow(
                title = "Buyers guide backgrounds",
                description = "Print the background artwork on buyers guides. " +
                    "Turn off when using pre-printed FTC forms.",
                checked = buyersGuideBackground,
                onCheckedChange = {
                    buyersGuideBackground = it
                    uiPrefs.printBuyersGuideBackground = it
                },
            )

            Spacer(Modifier.height(Spacing.sm))
            HubActionCardEnabled(
                icon = Icons.Filled.SystemUpdate,
                label = "About & Updates",
                onClick = onUpdatesClick,
            )
            HubActionCardEnabled(
                icon = Icons.Filled.Password,
                label = "Change password",
                onClick = onChangePasswordClick,
            )
            // Offered to EVERY user, not admin-gated.
            if (diagnosticsReporter != null) {
                HubActionCardEnabled(
                    icon = Icons.Filled.BugReport,
                    label = "Send diagnostics",
                    onClick = { showDiagnostics = true },
                )
            }
            // Shown whenever a probe screen is wired.
            if (onAppProbeClick != null) {
                HubActionCardEnabled(
                    icon = Icons.Filled.Search,
                    label = "App handoff probe",
                    onClick = onAppProbeClick,
                )
            }
            // Admin-only rows.
            if (isAdmin) {
                // Uses the Context read from LocalContext at the top of the composition.
                HubActionCardEnabled(
                    icon = Icons.Filled.Straighten,
                    label = "Print a test label",
                    onClick = { PrintQueuePdf.printTestLabel(context) },
                )
            }
            // The row needs both a wired callback and admin; either one alone hides it.
            if (onSendMessageClick != null && isAdmin) {
                HubActionCardEnabled(
                    icon = Icons.Filled.Message,
                    label = "Send a message",
                    onClick = onSendMessageClick,
                )
            }
            // The same double gate as Send a message.
            if (onGuideSizingClick != null && isAdmin) {
                HubActionCardEnabled(
                    icon = Icons.Filled.PhotoSizeSelectLarge,
                    label = "Guide sizing",
                    onClick = onGuideSizingClick,
                )
            }

            // Each snoozed reminder is listed here with an Unhide action.
            // Hidden when there's nothing snoozed (and for hosts without the
            // store). Held in observable state so an Unhide re-reads immediately.
            val hiddenReminders = remember {
                // Unkeyed remember, so the list is read once per entry to the screen. Only Unhide
                // refreshes it. A snooze that expires while the screen is open stays listed until
                // the screen is opened again. With no store this is an empty list.
                mutableStateOf(reminderSnooze?.active().orEmpty())
            }
            if (reminderSnooze != null && hiddenReminders.value.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.lg))
                Text(
                    text = "Hidden reminders",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // `until` goes straight to formatSnoozeReturn, which reads it as epoch
                // milliseconds.
                hiddenReminders.value.forEach { (key, until) ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.xs)) {
                        Row(
                            Modifier.fillMaxWidth().padding(Spacing.md),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Reminder hidden", style = MaterialTheme.typography.titleSmall)
                                Text(
                                    "Off your list until ${formatSnoozeReturn(until)}. It comes back on its own.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Unhide writes first and then re-reads the store. Assigning the new
                            // list recomposes the section, and removing the last entry hides the
                            // whole "Hidden reminders" block.
                            androidx.compose.material3.TextButton(
                                onClick = {
                                    reminderSnooze.clear(key)
                                    hiddenReminders.value = reminderSnooze.active()
                                },
                            ) {
                                Text("Unhide")
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(Spacing.lg))
            Text(
                text = "Account",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Log out is placed last, under its own Account header, apart from the navigation
            // rows.
            LogOutCard(onClick = onLogOut)
        }
    }
}

/** "at 2:15 PM" / "tomorrow at 9:00 AM" — when snoozed reminders return. */
private fun formatSnoozeReturn(until: Long): String {
    // Capture today's day-of-year before the calendar is moved to `until`; reading it afterwards
    // would always match and every return would read "at …".
    val cal = Calendar.getInstance()
    val today = cal.get(Calendar.DAY_OF_YEAR)
    cal.timeInMillis = until
    // Locale.US keeps the "h:mm a" output as "2:15 PM" whatever the device language is.
    val time = SimpleDateFormat("h:mm a", Locale.US)
        .format(Date(until))
    // Only the day-of-year is compared. The same day prints "at 2:15 PM", and any other day prints
    // "tomorrow at 9:00 AM". Both sides use the device's default time zone.
    return if (cal.get(Calendar.DAY_OF_YEAR) == today) "at $time" else "tomorrow at $time"
}

/**
 * Log-out sits on error-container styling: it's neither navigation nor a
 * primary action, it's an exit from the app proper. a11y: the whole
 * card is clickable and reads as one item.
 */
@Composable
private fun LogOutCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One interaction source is shared by pressScale and the Card, so the scale follows the same
    // presses the Card handles.
    val interactionSource = remember { MutableInteractionSource() }
    // heightIn keeps the card at least 48dp tall even when the text is small.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .pressScale(interactionSource)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the inner Text's semantics, so a screen reader
                // announces "Log out" once for the whole card instead of the card and then its
                // label.
                contentDescription = "Log out"
            },
        interactionSource = interactionSource,
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Log out",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}
