/*
 * Renders the update screen from the `UpdateState` that `UpdatesViewModel` exposes: the screen
 * collects that state, draws one block per state in a single `when`, and routes button taps back
 * to the ViewModel or to `UpdateInstaller`. Three effects run beside the layout: a one-time check
 * on entry, a hand-off of each `ReadyToInstall` APK to the installer, and a lifecycle observer
 * that reports every `ON_RESUME` to the ViewModel. The private composables below only lay out
 * pieces of a state and hold no state of their own.
 */
package com.pridaro.lothub.ui.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.update.AppUpdateManifest
import com.pridaro.lothub.data.update.UpdateInstaller
import com.pridaro.lothub.data.update.UpdateState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * "About & Updates": shows the currently-installed version and lets the user
 * check for, download and install an app update.
 *
 * State flow is driven by [UpdatesViewModel]: Idle → (auto-check on open) →
 * UpToDate / Available → Downloading → ReadyToInstall, at which point the
 * downloaded APK is handed to the Android package installer (the user confirms).
 *
 * When Android still needs the "Install unknown apps" grant,
 * [UpdateState.NeedsInstallPermission] shows a guide that opens the setting
 * for Lot Hub; on resume the ViewModel is told the user came back.
 */
@Composable
fun UpdatesScreen(
    viewModel: UpdatesViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up only when the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Auto-check once on open (skip if a check already ran).
    LaunchedEffect(Unit) {
        // Reads the flow's current value rather than the delegated `state`, so the guard sees the
        // value at launch time; with the `Unit` key this runs once each time the screen enters
        // composition.
        if (viewModel.state.value is UpdateState.Idle) viewModel.check()
    }

    // Hand a downloaded APK to the installer.
    LaunchedEffect(state) {
        // Copied to a local because a delegated property cannot be smart-cast, and `s.apk` needs
        // the cast.
        val s = state
        // The effect restarts only when `state` changes to an unequal value, so recompositions
        // with the same `ReadyToInstall` do not reopen the installer; the "Install now" button
        // covers a dismissed prompt.
        if (s is UpdateState.ReadyToInstall) UpdateInstaller.install(context, s.apk)
    }

    // Resume hook: tell the ViewModel when the user returns, e.g. from the
    // install-permission settings page.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both owner and ViewModel, so if either changes the old observer is removed before a
    // new one is added.
    DisposableEffect(lifecycleOwner, viewModel) {
        // A registry hands a newly added observer the events up to its current state, so when the
        // screen opens while resumed this fires at once, and it also fires on every later return
        // to the foreground, not only from the settings page.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onReturnFromPermission()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removal on dispose keeps the lifecycle from holding this observer, and through it the
        // ViewModel, after the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The Scaffold's insets are applied before `verticalScroll`, so the top bar stays fixed and
    // only the column scrolls.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .semantics { contentDescription = "About and updates" },
        topBar = { LotHubTopBar(title = "About & Updates", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // Caps each state block at 520dp on wide screens while filling narrower ones;
            // `StatusBlock` takes no modifier, so it is not capped.
            val contentModifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()

            Icon(
                Icons.Filled.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                "Lot Hub",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Version ${viewModel.currentVersionName}",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.semantics {
                    // Marking the version line as a heading lets screen-reader users jump straight
                    // to it.
                    heading()
                    contentDescription = "Current version ${viewModel.currentVersionName}"
                },
            )

            // The local `s` gives each branch a smart cast to its state subtype, so fields like
            // `manifest`, `progress` and `message` can be read.
            when (val s = state) {
                // Idle should be transient (LaunchedEffect kicks a check).
                // Render a check button as a fallback.
                UpdateState.Idle -> {
                    CheckButton(
                        onClick = { viewModel.check() },
                        modifier = contentModifier,
                    )
                }

                UpdateState.Checking -> Row(
                    modifier = contentModifier.semantics {
                        // A polite live region makes TalkBack announce the change without cutting
                        // off current speech.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = "Checking for updates"
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                    Text("Checking for updates…", style = MaterialTheme.typography.bodyMedium)
                }

                UpdateState.UpToDate -> {
                    // Both the status block and the button are emitted into the parent column, so
                    // they get the `Spacing.lg` gap between them.
                    StatusBlock(
                        icon = Icons.Filled.CheckCircle,
                        tint = MaterialTheme.colorScheme.primary,
                        title = "You're up to date",
                        body = "Lot Hub ${viewModel.currentVersionName} is the latest version.",
                    )
                    CheckButton(
                        label = "Check again",
                        onClick = { viewModel.check() },
                        modifier = contentModifier,
                    )
                }

                is UpdateState.Available -> {
                    // The manifest captured from this state is passed back to `download`, so the
                    // ViewModel downloads exactly the version shown.
                    AvailableBlock(
                        manifest = s.manifest,
                        onUpdate = { viewModel.download(s.manifest) },
                        modifier = contentModifier,
                    )
                }

                is UpdateState.Downloading -> Column(
                    modifier = contentModifier.semantics {
                        liveRegion = LiveRegionMode.Polite
                        // A negative `progress` marks an unknown percentage; for example 42 reads
                        // "Downloading update, 42 percent", while -1 reads only "Downloading
                        // update".
                        contentDescription = if (s.progress >= 0) {
                            "Downloading update, ${s.progress} percent"
                        } else {
                            "Downloading update"
                        }
                    },
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (s.progress >= 0) "Downloading… ${s.progress}%" else "Downloading…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (s.progress >= 0) {
                        // Progress is a percent, so 42 maps to 0.42 of the bar; the lambda form
                        // reads it during drawing.
                        LinearProgressIndicator(
                            progress = { s.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // Without a known percentage, the bar overload with no progress argument
                        // animates in indeterminate mode.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }

                is UpdateState.ReadyToInstall -> {
                    StatusBlock(
                        icon = Icons.Filled.SystemUpdate,
                        tint = MaterialTheme.colorScheme.primary,
                        title = "Ready to install",
                        body = "Follow the system prompt to finish installing ${s.manifest.versionName}.",
                    )
                    // Reopens the system installer with the same APK if the automatic prompt from
                    // the effect above was dismissed.
                    Button(
                        onClick = { UpdateInstaller.install(context, s.apk) },
                        modifier = contentModifier
                            .height(52.dp)
                            .semantics { contentDescription = "Install the downloaded update" },
                        content = { Text("Install now") },
                    )
                }

                is UpdateState.NeedsInstallPermission -> {
                    // The settings intent is built by `UpdateInstaller` and started from the
                    // composition's context; returning from it triggers the resume observer.
                    InstallPermissionGuide(
                        onOpenSettings = {
                            context.startActivity(UpdateInstaller.unknownSourcesSettingsIntent(context))
                        },
                        modifier = contentModifier,
                    )
                }

                is UpdateState.Error -> {
                    StatusBlock(
                        icon = Icons.Filled.ErrorOutline,
                        tint = MaterialTheme.colorScheme.error,
                        title = "Something went wrong",
                        body = s.message,
                    )
                    // When `canRetry` is false, only the message is shown and the user's way out
                    // is the back action.
                    if (s.canRetry) {
                        CheckButton(
                            label = "Try again",
                            onClick = { viewModel.check() },
                            modifier = contentModifier,
                        )
                    }
                }
            }
        }
    }
}

/** Full-width primary button with a clear screen-reader action. */
@Composable
private fun CheckButton(
    modifier: Modifier,
    label: String = "Check for updates",
    onClick: () -> Unit,
) {
    // The description repeats the visible label, so a custom label such as "Try again" is also
    // what screen readers speak.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(52.dp)
            .semantics { contentDescription = label },
    ) { Text(label) }
}

/** Layout for the update-available state. */
@Composable
private fun AvailableBlock(
    modifier: Modifier,
    manifest: AppUpdateManifest,
    onUpdate: () -> Unit,
) {
    // The whole block is one polite live region, so moving into this state announces the new
    // version once.
    Column(
        modifier = modifier.semantics {
            liveRegion = LiveRegionMode.Polite
            contentDescription = "Update available, version ${manifest.versionName}"
        },
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Update available",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Version ${manifest.versionName} is ready to download.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Null, empty or whitespace-only notes hide both the "What's new" heading and the body.
        if (!manifest.notes.isNullOrBlank()) {
            Text(
                "What's new",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                manifest.notes,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Adds `Spacing.xs` on top of the `Spacing.sm` arrangement gap, setting the button further
        // apart from the text.
        Spacer(Modifier.height(Spacing.xs))
        // Primary action: Update. Starts the download; the screen hands the
        // APK to the installer once it is ready.
        Button(
            onClick = onUpdate,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .semantics {
                    contentDescription = "Update now to version ${manifest.versionName}"
                },
            content = { Text("Update") },
        )
    }
}

/**
 * Draws an icon, a title and a body as one centred, announced unit; used for the up-to-date,
 * ready-to-install and error states.
 */
@Composable
private fun StatusBlock(
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        modifier = Modifier.semantics {
            liveRegion = LiveRegionMode.Polite
            // Title and body are read as one sentence, for example "Something went wrong."
            // followed by the error message.
            contentDescription = "$title. $body"
        },
    ) {
        // A null description marks the icon as decorative, since the column's description already
        // carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = tint)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Guided, accessible setup for the one-time "Install unknown apps" grant.
 * One button opens the install-unknown-apps setting for Lot Hub.
 */
@Composable
private fun InstallPermissionGuide(modifier: Modifier, onOpenSettings: () -> Unit) {
    // Unlike the other blocks, this one sets no live region or combined description, so each text
    // is read on its own.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Allow Lot Hub to install updates",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "The update is downloaded and verified. Android needs your OK, once, " +
                "to let Lot Hub install it (it was installed outside the Play Store):",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Step numbers are passed in by hand, so adding or reordering steps means renumbering
        // these calls.
        GuideStep(1, "Tap the button below to open the setting for Lot Hub.")
        GuideStep(2, "Turn on \"Allow from this source\".")
        GuideStep(3, "Come back and tap \"Update\" again to finish installing.")
        Spacer(Modifier.height(Spacing.xs))
        // Only opens the settings page; picking up the grant is left to the resume observer and
        // the ViewModel.
        Button(
            onClick = onOpenSettings,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .semantics {
                    contentDescription = "Open the install-unknown-apps setting for Lot Hub"
                },
            content = { Text("Open App Settings") },
        )
    }
}

@Composable
private fun GuideStep(number: Int, text: String) {
    // Top alignment keeps the number level with the first line when the step text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
        Text(
            "$number.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
