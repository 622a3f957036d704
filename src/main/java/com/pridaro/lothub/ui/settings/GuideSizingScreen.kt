/*
 * A Compose screen that loads guide sets from the repository and lets the user pick a set and one
 * of its shots that has wireframe artwork. It previews that artwork in a 4:3 frame and edits two
 * things, saving each through the repository and then reloading the sets: a per-shot nudge
 * (optional size override, offset and turn) and a whole-set size multiplier. All editing state
 * lives in remembered variables inside GuideSizingScreen, while GuidePreview only draws what it is
 * given. Loading runs once on entry, and changing the shown shot resets the per-shot draft to that
 * shot's saved values. A separate action clears and refetches the stored guides, then reselects.
 */
package com.pridaro.lothub.ui.settings

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.data.guides.ShootGuideArt
import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.guides.ShootGuideSet
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Sets how big each set's guide artwork is drawn in the camera frame, and nudges single shots.
 * Edits preview live and are saved through [repository].
 */
@Composable
fun GuideSizingScreen(
    repository: ShootGuideRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Launches the save and refetch coroutines; they run outside the click handlers, which return
    // immediately.
    val scope = rememberCoroutineScope()
    // Needed by ShootGuideArt.existingFile to find the stored artwork for a step.
    val context = LocalContext.current

    // Empty until the first load completes; together with loading this decides which of the three
    // branches below is shown.
    var sets by remember { mutableStateOf<List<ShootGuideSet>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Stays null when there are no sets; a null or unmatched id makes selected null and hides the
    // editing controls.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // The whole-guide size multiplier being edited, saved with the whole-guide save button.
    var draft by remember { mutableStateOf(1f) }
    // Index into the selected set's guide steps (the shots that have artwork).
    var stepIndex by remember { mutableStateOf(0) }

    // The selected shot's nudge, edited live and previewed, committed on "Save this shot".
    var shotScale by remember { mutableStateOf<Float?>(null) }
    // Offsets are fractions of the frame's width and height, kept within ±0.35 by the nudge
    // buttons; rotation is degrees, kept in [-180, 180] by wrapDegrees. A null shotScale means the
    // shot follows the whole-guide size.
    var shotX by remember { mutableStateOf(0f) }
    var shotY by remember { mutableStateOf(0f) }
    var shotRot by remember { mutableStateOf(0f) }
    // One flag shared by all three async actions, so while any save or refetch runs, every button
    // gated on it is disabled.
    var saving by remember { mutableStateOf(false) }
    // Status line for the last action; most edits clear it so a stale "Saved" does not linger.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition. With no sets, selectedId
    // stays null and draft falls back to 1.
    LaunchedEffect(Unit) {
        val data = repository.load()
        sets = data.sets
        selectedId = data.sets.firstOrNull()?.id
        draft = data.sets.firstOrNull()?.artScale ?: 1f
        loading = false
    }

    // Recomputed on every recomposition from sets, so after a save reloads the sets, selected
    // carries the newly saved values.
    val selected = sets.firstOrNull { it.id == selectedId }
    // Only steps with a non-blank wireframePath are editable here; stepIndex indexes this filtered
    // list, not selected.steps.
    val artSteps = selected?.steps?.filter { !it.wireframePath.isNullOrBlank() }.orEmpty()
    // Clamps without writing back to stepIndex. With 3 art steps and stepIndex 5, index 2 is
    // shown. With no art steps, the range is 0..0 and getOrNull returns null, which hides the
    // per-shot section.
    val step = artSteps.getOrNull(stepIndex.coerceIn(0, (artSteps.size - 1).coerceAtLeast(0)))

    // Load the step's wireframe artwork so the preview shows what the phones draw.
    val artBitmap = remember(step?.wireframePath) {
        // Re-runs only when the path changes. A missing file, a failed decode or a thrown
        // exception all yield null, and the preview then draws just the frame.
        step?.wireframePath?.let { path ->
            ShootGuideArt.existingFile(context, path)?.let { file ->
                runCatching { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }.getOrNull()
            }
        }
    }

    // Reset the per-shot draft whenever the shown subject or side changes, to that shot's saved nudge.
    LaunchedEffect(step?.id) {
        // Keyed on the step id, so it does not re-run after a save reloads the sets. The draft,
        // which already equals what was saved, is kept as it is.
        shotScale = step?.artScale
        shotX = step?.artOffsetX ?: 0f
        shotY = step?.artOffsetY ?: 0f
        shotRot = step?.artRotation ?: 0f
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { LotHubTopBar("Guide sizing", onBack) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Spinner until the first load, a hint when there are no sets, otherwise the editor.
            if (loading) {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (sets.isEmpty()) {
                Text(
                    "No guides are set up yet. Add one in the hub first.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    "How large the artwork is drawn inside the camera frame. Saving sets it for " +
                        "everyone, on every phone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Subject picker.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScrollRow(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Picking a set discards any unsaved whole-guide draft, replacing it with that
                    // set's saved scale. It also jumps to the first shot; the per-shot draft then
                    // resets through the step-id effect.
                    sets.forEach { set ->
                        FilterChip(
                            selected = set.id == selectedId,
                            onClick = {
                                selectedId = set.id
                                draft = set.artScale
                                stepIndex = 0
                                message = null
                            },
                            label = { Text(set.id) },
                        )
                    }
                }

                // Null only when selectedId matches no set.
                if (selected != null) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                        ),
                    ) {
                        // A shot with its own size override ignores the whole-guide draft;
                        // otherwise the preview shows the unsaved whole-guide size live.
                        GuidePreview(
                            bitmap = artBitmap,
                            artScale = shotScale ?: draft,
                            offsetX = shotX,
                            offsetY = shotY,
                            rotation = shotRot,
                            frameColor = MaterialTheme.colorScheme.primary,
                        )
                        // Shot picker within the selected guide.
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScrollRow(),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        ) {
                            // Highlighting compares ids with the clamped step rather than indices,
                            // so the right chip is lit even when stepIndex is out of range.
                            artSteps.forEachIndexed { index, artStep ->
                                FilterChip(
                                    selected = artStep.id == step?.id,
                                    onClick = { stepIndex = index },
                                    label = { Text(artStep.label) },
                                )
                            }
                        }
                    }

                    // ── This shot's position, in its own section ──
                    step?.let { s ->
                        SectionLabel("This shot: ${s.label}")

                        // Each press moves by 0.01, i.e. 1% of the frame dimension.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The clamp makes the last press land exactly on the limit, which then
                            // disables the button. For example, -0.345 minus 0.01 becomes -0.35.
                            NudgeButton("←", "Move left", shotX > -0.35f) {
                                shotX = (shotX - 0.01f).coerceAtLeast(-0.35f); message = null
                            }
                            NudgeButton("→", "Move right", shotX < 0.35f) {
                                shotX = (shotX + 0.01f).coerceAtMost(0.35f); message = null
                            }
                            // Canvas y grows downward, so "up" subtracts from shotY.
                            NudgeButton("↑", "Move up", shotY > -0.35f) {
                                shotY = (shotY - 0.01f).coerceAtLeast(-0.35f); message = null
                            }
                            NudgeButton("↓", "Move down", shotY < 0.35f) {
                                shotY = (shotY + 0.01f).coerceAtMost(0.35f); message = null
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Rotation never disables; wrapping keeps it bounded. For example, 180
                            // + 1 = 181 becomes -179.
                            NudgeButton("↺", "Rotate left", true) {
                                shotRot = wrapDegrees(shotRot - 1f); message = null
                            }
                            NudgeButton("↻", "Rotate right", true) {
                                shotRot = wrapDegrees(shotRot + 1f); message = null
                            }
                            // When the shot follows the guide, the first press starts from the
                            // whole-guide draft. For example, draft 1.0 gives an override of 0.95.
                            // Clamped to 0.5, but this button is never disabled at the limit.
                            OutlinedButton(onClick = {
                                val base = shotScale ?: draft
                                shotScale = (base - 0.05f).coerceAtLeast(0.5f); message = null
                            }) { Text("Smaller") }
                            // Same as Smaller but upward, clamped to 1.25.
                            OutlinedButton(onClick = {
                                val base = shotScale ?: draft
                                shotScale = (0.05f + base).coerceAtMost(1.25f); message = null
                            }) { Text("Bigger") }
                        }

                        // Below it, shotChanged compares the draft with the shot's saved values by
                        // exact float equality. shotNudged tells whether the draft differs from
                        // plain following.
                        Text(
                            shotSummary(shotScale, shotX, shotY, shotRot),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only a change that differs from the saved nudge can be saved.
                        val shotChanged = !(s.artScale == shotScale &&
                            shotX == s.artOffsetX &&
                            shotY == s.artOffsetY &&
                            shotRot == s.artRotation)
                        // Whether the draft differs from simply following the guide.
                        val shotNudged = !(shotScale == null &&
                            shotX == 0f &&
                            shotY == 0f &&
                            shotRot == 0f)
                        // Save is enabled only for a real change, while nothing else is saving,
                        // and when the step has a non-empty id.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Saves only this shot's nudge.
                            Button(
                                onClick = {
                                    saving = true; message = null
                                    scope.launch {
                                        try {
                                            // check throws IllegalStateException when the
                                            // repository reports false, so a refused save reaches
                                            // the same failure message as a thrown error.
                                            check(repository.saveStepTransform(s.id, shotScale, shotX, shotY, shotRot))
                                            // Reloading makes s hold the saved values, so
                                            // shotChanged turns false and the button reads "Shot
                                            // saved".
                                            sets = repository.load().sets
                                            message = "Saved this shot."
                                        } catch (e: Exception) {
                                            message = "Couldn't save this shot."
                                        } finally {
                                            // Runs on success and failure alike, so the buttons
                                            // are always re-enabled.
                                            saving = false
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = shotChanged && !saving && s.id.isNotEmpty(),
                            ) {
                                Text(if (shotChanged) "Save this shot" else "Shot saved")
                            }
                            // Reset only clears the draft back to following the guide; it still
                            // has to be saved to take effect.
                            if (shotNudged) {
                                OutlinedButton(onClick = { shotScale = null; shotX = 0f; shotY = 0f; shotRot = 0f; message = null }) {
                                    Text("Reset")
                                }
                            }
                        }
                        Spacer(Modifier.height(Spacing.sm))
                    }

                    // ── Whole-guide size, in its own section ──
                    SectionLabel("Whole guide")

                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        // Range 0.5 to 1.25 in 0.05 steps; each button disables at its limit.
                        OutlinedButton(onClick = { draft = (draft - 0.05f).coerceAtLeast(0.5f); message = null }, enabled = draft > 0.5f) { Text("-") }
                        OutlinedButton(onClick = { draft = (draft + 0.05f).coerceAtMost(1.25f); message = null }, enabled = draft < 1.25f) { Text("+") }
                        // Shown rounded, so small float drift still reads cleanly. For example,
                        // 0.85 shows as 85%.
                        Text("${(draft * 100).roundToInt()}%", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    }
                    if (draft != 1f) {
                        OutlinedButton(onClick = { draft = 1f; message = null }) { Text("Reset to 100%") }
                    }

                    // Compared against the saved value of the selected set, not against 1.
                    val sizeChanged = selected.artScale != draft
                    Button(
                        onClick = {
                            saving = true; message = null
                            scope.launch {
                                try {
                                    // Same false-to-exception pattern as the shot save.
                                    check(repository.saveArtScale(selected.id, draft))
                                    // Reload so selected.artScale matches draft and the button
                                    // settles on "Guide size saved".
                                    sets = repository.load().sets
                                    message = "Saved for every phone."
                                } catch (e: Exception) {
                                    message = "Couldn't save the guide size."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = sizeChanged && !saving,
                    ) {
                        Text(
                            when {
                                // saving is shared, so this also reads "Saving…" while a shot save
                                // or refetch runs.
                                saving -> "Saving…"
                                sizeChanged -> "Save guide size"
                                else -> "Guide size saved"
                            },
                        )
                    }
                    // Shared by all three actions, so it shows whichever finished last.
                    message?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }

                    // ── This phone's cache, in its own section ──
                    Spacer(Modifier.height(Spacing.sm))
                    SectionLabel("This phone")
                    OutlinedButton(
                        onClick = {
                            saving = true; message = null
                            scope.launch {
                                try {
                                    // Order matters: invalidate drops the stored copy, prefetch
                                    // pulls it again, then load reads the fresh data.
                                    val data = repository.run { invalidate(); prefetch(); load() }
                                    sets = data.sets
                                    // Keeps the chosen set if it still exists, else falls back to
                                    // the first. stepIndex is left alone; the clamp on step
                                    // handles a shorter list.
                                    val current = data.sets.firstOrNull { it.id == selectedId }
                                        ?: data.sets.firstOrNull()
                                    selectedId = current?.id
                                    draft = current?.artScale ?: 1f
                                    message = "Guides downloaded again."
                                } catch (e: Exception) {
                                    message = "Couldn't download the guides."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving,
                    ) {
                        // Also shows "Working…" during either save, since the flag is shared.
                        Text(if (saving) "Working…" else "Download guides again")
                    }
                    Text(
                        "Throws away this phone's stored guides and artwork and pulls them down " +
                            "again. Use it after editing a guide in the hub. Other phones pick " +
                            "changes up when the app is next restarted.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    Spacer(Modifier.height(Spacing.xl))
                }
            }
        }
    }
}

/**
 * Draws the wireframe inside a 4:3 frame, moved by [offsetX]/[offsetY] (fractions of the frame),
 * sized by [artScale] and turned by [rotation] degrees. Artwork that runs off the frame is clipped.
 */
@Composable
private fun GuidePreview(
    bitmap: ImageBitmap?,
    artScale: Float,
    offsetX: Float,
    offsetY: Float,
    rotation: Float,
    frameColor: Color,
) {
    // The canvas itself is the 4:3 frame, so every size below is a fraction of it.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f),
    ) {
        // The whole canvas is the frame.
        val frame = Rect(0f, 0f, size.width, size.height)

        // Drawn before the bitmap check, so the frame shows even with no artwork.
        drawRect(
            color = frameColor.copy(alpha = 0.55f),
            topLeft = Offset(frame.left, frame.top),
            size = androidx.compose.ui.geometry.Size(frame.width, frame.height),
            style = Stroke(width = 3f),
        )

        if (bitmap == null) return@Canvas
        // An 80% inset scaled by the multiplier, fit by the bitmap's ratio.
        val inset = (0.8f * artScale).coerceIn(0.3f, 1f)
        // The inset is 0.8 times artScale, clamped to 0.3–1. Scale 1 gives 0.8, 1.25 gives 1.0 and
        // 0.5 gives 0.4; the lower clamp is reached only below 0.375.
        val boxW = frame.width * inset
        val boxH = frame.height * inset
        // Fits the image inside the box while keeping its ratio. A 400×300 frame at inset 0.8
        // gives a 320×240 box; a 1000×500 bitmap gets fit = min(0.32, 0.48) = 0.32 and draws at
        // 320×160.
        val fit = minOf(boxW / bitmap.width, boxH / bitmap.height)
        val drawW = (bitmap.width * fit).roundToInt()
        val drawH = (bitmap.height * fit).roundToInt()
        // The centre shifts by offset times frame size. For example, offsetX 0.1 on a 400-wide
        // frame gives cx = 40 + 200 = 240.
        val cx = frame.width * offsetX + frame.width / 2f
        val cy = frame.height * offsetY + frame.height / 2f
        // Clip to the frame before rotating; rotation is degrees about the drawn centre.
        clipRect(frame.left, frame.top, frame.right, frame.bottom) {
            // The clip sits outside the rotation, so the clip rectangle stays axis-aligned with
            // the frame while the image turns about its own centre.
            rotate(rotation, Offset(cx, cy)) {
                // The top-left is the centre minus half the drawn size, rounded to whole pixels.
                drawImage(
                    image = bitmap,
                    dstOffset = IntOffset((cx - drawW / 2f).roundToInt(), (cy - drawH / 2f).roundToInt()),
                    dstSize = IntSize(drawW, drawH),
                    alpha = 0.78f,
                )
            }
        }
    }
}

/** A small heading above a group of controls. */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A small toolbar button showing a text glyph, with a minimum touch target and an a11y description. */
@Composable
private fun NudgeButton(glyph: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    // The minimum size keeps a single-glyph button a usable touch target; the semantics
    // description lets screen readers announce the action instead of the arrow character.
    androidx.compose.material3.OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .defaultMinSize(minWidth = 56.dp, minHeight = 48.dp)
            .semantics { contentDescription = description },
        enabled = enabled,
    ) {
        Text(glyph, style = MaterialTheme.typography.titleMedium)
    }
}

/** Wrap an angle into [-180, 180] so rotation reads cleanly rather than climbing without bound. */
private fun wrapDegrees(deg: Float): Float {
    // Each loop step shifts by a full turn. 190 becomes -170 and -200 becomes 160; exactly 180 and
    // -180 are left as they are.
    var d = deg
    while (d > 180f) d -= 360f
    while (d < -180f) d += 360f
    return d
}

/** Plain-language read-out of a shot's size, move and turn. */
private fun shotSummary(scale: Float?, x: Float, y: Float, rot: Float): String {
    // The size part is always added first, so parts is never empty.
    val parts = mutableListOf<String>()
    parts += if (scale == null) {
        "size: same as guide"
    } else {
        "size: ${(scale * 100).roundToInt()}% (this shot only)"
    }
    // Offsets are shown as whole percent of the frame. x = -0.05, y = 0.02 reads "moved -5%
    // across, 2% down".
    if (x != 0f || y != 0f) {
        parts += "moved ${(x * 100).roundToInt()}% across, ${(y * 100).roundToInt()}% down"
    }
    if (rot != 0f) parts += "turned ${rot.roundToInt()}°"
    // One part with a null scale means only "size: same as guide" was added, i.e. nothing is
    // nudged.
    if (parts.size == 1 && scale == null) return "Unchanged — follows the guide."
    return parts.joinToString(" · ")
}

/**
 * Composable because it calls rememberScrollState; each row that uses it keeps its own scroll
 * position.
 */
@Composable
private fun Modifier.horizontalScrollRow(): Modifier = this.then(Modifier.horizontalScroll(rememberScrollState()))
