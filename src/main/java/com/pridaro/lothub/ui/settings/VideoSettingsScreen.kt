package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.data.video.VideoQuality
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Video settings: the upload quality, automatic upload and Wi-Fi only. Each choice is written
 * straight to [uiPrefs]; turning auto-upload on queues the clips already waiting, and a Wi-Fi
 * change re-applies the network rule to a waiting upload.
 */
@Composable
fun VideoSettingsScreen(uiPrefs: UiPrefs, videoSyncQueue: VideoSyncQueue, onBack: () -> Unit) {
    var quality by remember { mutableStateOf(VideoQuality.fromName(uiPrefs.videoQualityName)) }
    var autoUpload by remember { mutableStateOf(uiPrefs.videoAutoUpload) }
    var wifiOnly by remember { mutableStateOf(uiPrefs.videoWifiOnly) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { LotHubTopBar(title = "Video settings", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(
                "Quality",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            VideoQuality.entries.forEach { q ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = q == quality, role = Role.RadioButton, onClick = {
                            quality = q
                            uiPrefs.videoQualityName = q.name
                        }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = q == quality, onClick = null)
                    Column(Modifier.padding(start = Spacing.sm)) {
                        Text(q.label, style = MaterialTheme.typography.titleSmall)
                        Text(
                            q.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            Text(
                "Uploading",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SettingSwitchRow(
                title = "Upload automatically",
                description = "Send new clips as soon as they are added. Off keeps them on this phone " +
                    "until you tap Upload videos.",
                checked = autoUpload,
                onCheckedChange = { on ->
                    autoUpload = on
                    uiPrefs.videoAutoUpload = on
                    if (on) videoSyncQueue.flushDirty()
                },
            )
            SettingSwitchRow(
                title = "Wi-Fi only",
                description = "Hold video uploads until the phone is on Wi-Fi.",
                checked = wifiOnly,
                onCheckedChange = { on ->
                    wifiOnly = on
                    uiPrefs.videoWifiOnly = on
                    videoSyncQueue.applyNetworkPolicyChange()
                },
            )
        }
    }
}
