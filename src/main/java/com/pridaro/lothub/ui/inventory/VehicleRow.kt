/*
 * Renders one inventory list entry for a vehicle as a Material card: a thumbnail with photo and
 * clip counts, a text column of title, badges, latest comment and details, then a sync-status
 * glyph and a key-list toggle. VehicleRow derives the title and the photo count once and feeds the
 * same values to the visible text and to a single hand-built accessibility label, so the two must
 * be changed together. The sync glyph, photo-count label, clip label and thumbnail are private
 * helpers that only read their arguments and the theme. Taps and long presses go back to the
 * caller through callbacks; the row keeps no state of its own beyond a remembered interaction
 * source.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.ui.common.PbMonogram
import com.pridaro.lothub.ui.common.formatMiles
import com.pridaro.lothub.ui.common.pressScale
import com.pridaro.lothub.ui.common.relativeTime
import com.pridaro.lothub.ui.common.shimmer
import com.pridaro.lothub.ui.common.toTitleCase
import com.pridaro.lothub.ui.theme.LocalAlertColors
import com.pridaro.lothub.ui.theme.Spacing
import com.pridaro.lothub.ui.theme.tabularLabel

/** A compact vehicle row: thumbnail with photo/clip counts, title, status
 *  badges, trim, stock #, color/mileage, days in stock and VIN. Tapping opens
 *  the vehicle details; the trailing button toggles the key list. */

/** Fixed 4:3 thumbnail box. */
private val THUMB_WIDTH = 96.dp
/**
 * 96 by 72 is the 4:3 ratio; THUMB_WIDTH is also given to the count labels so they centre under
 * the image.
 */
private val THUMB_HEIGHT = 72.dp

/** "New 2025 Ford Courier": year, title-cased make and model, with a
 *  "New"/"Used" prefix taken from the condition; "Vehicle" when all are missing. */
fun vehicleDisplayTitle(vehicle: Vehicle): String {
    // The condition is trimmed and lowercased first, so " NEW " still gives "New"; any other
    // value, such as "certified", or null, gives no prefix.
    val prefix = when (vehicle.condition?.trim()?.lowercase()) {
        "new" -> "New"
        "used" -> "Used"
        else -> null
    }
    // Each present part is followed by a space and the whole is trimmed afterwards. For example,
    // year 2025, a make and no model builds "2025 <Make> ", which trims to "2025 <Make>". With all
    // three null the blank result becomes "Vehicle".
    val core = buildString {
        vehicle.year?.let { append(it).append(' ') }
        vehicle.make?.let { append(it.toTitleCase()).append(' ') }
        vehicle.model?.let { append(it) }
    }.trim().ifBlank { "Vehicle" }
    // The prefix is added even to the fallback, so a "new" car with no year, make or model reads
    // "New Vehicle".
    return if (prefix != null) "$prefix $core" else core
}

/**
 * combinedClickable is under ExperimentalFoundationApi, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun VehicleRow(
    vehicle: Vehicle,
    onClick: () -> Unit,
    /** Long press; also offered to accessibility services as "Add note". */
    onLongClick: () -> Unit,
    onKey: Boolean,
    onToggleKey: () -> Unit,
    hasNote: Boolean,
    /** Highlights vehicles that already have a comment from today: a soft tint
     *  over the normal card color plus a colored border. */
    notedToday: Boolean = false,
    stagedCount: Int,
    clipCount: Int = 0,
    syncStatus: CarSyncStatus? = null,
    /** The newest comment on the vehicle, shown as a line in the row. Null
     *  when there are no comments yet. */
    latestNote: VehicleNote? = null,
    /** Optional local cover, used instead of the vehicle's thumbnail URL when
     *  non-null. */
    coverModel: Any? = null,
    modifier: Modifier = Modifier,
) {
    // Computed once and reused by the visible title, the accessibility label and the thumbnail's
    // image description, so all three always agree.
    val title = vehicleDisplayTitle(vehicle)
    // Prefer our staged count when there is one; otherwise fall back to the
    // vehicle's photo count.
    val usingOurCount = stagedCount > 0
    // For example, stagedCount 3 with photoCount 20 shows "3 in app". stagedCount 0 with
    // photoCount null gives 0, which both the label and the accessibility text treat as "needs
    // photos". A negative stagedCount also falls back to the vehicle's count.
    val displayCount = if (usingOurCount) stagedCount else (vehicle.photoCount ?: 0)
    // Shared by the click and pressScale: no ripple, the scale gives the press
    // feedback.
    val press = remember { MutableInteractionSource() }
    // The card fills the list width; its colour and border are the only parts that react to
    // notedToday.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            // Noted-today cars get a faint primary-container tint composited
            // over the normal card surface.
            containerColor = if (notedToday) {
                // compositeOver blends the translucent tint into one colour over surfaceContainer
                // instead of handing Card a see-through container colour.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.32f)
                    .compositeOver(MaterialTheme.colorScheme.surfaceContainer)
            } else {
                MaterialTheme.colorScheme.surfaceContainer
            },
        ),
        // Noted-today cars also get a primary outline.
        border = if (notedToday) {
            // 1.5 dp is thicker than a hairline so the outline stays visible next to the tint.
            BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
        } else {
            // A null border makes Card draw no outline for ordinary rows.
            null
        },
    ) {
        // The outer row holds the weighted tappable block, then the sync glyph, a small gap and
        // the fixed-size key button. Because of this order the block shrinks first when space is
        // tight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole leading block (thumb + text) is the tap target that opens
            // details; the key toggle sits outside it so the two don't overlap.
            // clearAndSetSemantics turns the block into a single accessibility
            // node whose label spells out what the row shows.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .pressScale(press)
                    .combinedClickable(
                        interactionSource = press, indication = null,
                        onLongClick = onLongClick, onClick = onClick,
                    )
                    .clearAndSetSemantics {
                        // Giving the merged node the Button role tells screen readers that the
                        // whole block is activatable.
                        role = Role.Button
                        // The label follows the visual order and must repeat every fact the row
                        // shows, because clearAndSetSemantics discards the children's own
                        // semantics.
                        contentDescription = buildString {
                            append(title)
                            // Only a non-null trim is read; nothing else filters it here.
                            vehicle.trimOrNull?.let { append(", ").append(it) }
                            // A blank stock number is skipped here, just as the visible "#" text
                            // skips it.
                            vehicle.stockNumber?.takeIf { it.isNotBlank() }?.let { append(", stock #").append(it) }
                            // These branches mirror UnifiedPhotoCount: zero is "needs photos", a
                            // staged count is "photos in app", and otherwise it is the vehicle's
                            // own count.
                            if (displayCount == 0) append(", needs photos")
                            else if (usingOurCount) append(", $displayCount photos in app")
                            else append(", $displayCount photos")
                            // Singular for exactly one clip; any other positive count reads
                            // "clips".
                            if (clipCount > 0) append(", $clipCount ${if (clipCount == 1) "clip" else "clips"}")
                            // This announces the decorative comment icon next to the stock number,
                            // which has no description of its own.
                            if (hasNote) append(", has notes")
                            // The latest comment, with its author and age.
                            latestNote?.let { n ->
                                append(", last comment: ").append(n.body.trim())
                                // The author falls back to "dealer" only when the name is blank
                                // and the source is exactly "dealer". This must stay in step with
                                // the same logic in the visible comment line.
                                val by = n.authorName?.takeIf { it.isNotBlank() }
                                    ?: if (n.source == "dealer") "dealer" else null
                                if (by != null) append(", by ").append(by)
                                // relativeTime may give null or blank, and then the age is left
                                // out instead of adding an empty ", ".
                                val ago = relativeTime(n.createdAt)
                                if (!ago.isNullOrBlank()) append(", ").append(ago)
                            }
                            // This is the spoken form of the tint, border and "Noted today" badge.
                            if (notedToday) append(", noted today")
                            // This matches the wholesale badge text. It is announced even when the
                            // photo count also says "needs photos".
                            if (vehicle.isWholesale) append(", wholesale, no photos needed")
                            if (vehicle.dealerReady) {
                                // Say who flagged it, as the badge does.
                                append(", dealer says ready for photos")
                                vehicle.dealerReadyBy?.takeIf { it.isNotBlank() }
                                    ?.let { append(" from ").append(it) }
                            }
                            // The key state is announced here as well as on the toggle, because
                            // the toggle is a separate node.
                            if (onKey) append(", on key list")
                            // daysInStock of 1 reads "1 day in stock"; 0 and every other value use
                            // "days".
                            vehicle.daysInStock?.let { d ->
                                append(", $d ${if (d == 1) "day" else "days"} in stock")
                            }
                            // The closing sentence tells the user what activating the node does.
                            append(". Opens vehicle details.")
                        }
                        // Exposes the long press to accessibility services.
                        customActions = listOf(
                            CustomAccessibilityAction("Add note") {
                                // Returning true reports the action as handled to the
                                // accessibility service.
                                onLongClick(); true
                            },
                        )
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail column centres its count labels under the image.
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Prefer the local cover; otherwise the vehicle's thumbnail URL.
                    Thumbnail(model = coverModel ?: vehicle.thumbnailUrl, contentDescriptionTitle = title)
                    // The label is pinned to the thumbnail width so longer text ellipsizes instead
                    // of widening the column.
                    UnifiedPhotoCount(displayCount = displayCount, usingOurCount = usingOurCount, modifier = Modifier.width(THUMB_WIDTH))
                    // A clip label appears only for a positive count, so rows without clips keep
                    // the column short.
                    if (clipCount > 0) ClipCount(clipCount = clipCount, modifier = Modifier.width(THUMB_WIDTH))
                }
                // This gap separates the thumbnail column from the text column.
                Spacer(Modifier.size(Spacing.md))
                // weight(1f) gives this column whatever width the thumbnail column leaves inside
                // the tappable block.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    // Title is one line, ellipsized.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // "Noted today" badge when the car already has a comment
                    // from today.
                    if (notedToday) {
                        // A 999 dp corner radius is clamped to half the height, which makes a
                        // fully rounded pill whatever the text height. The other badges reuse this
                        // shape.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(MaterialTheme.colorScheme.primaryContainer)
                                .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        ) {
                            Icon(
                                Icons.Filled.Today,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                            // Spacing.xs separates icon and text. The same gap is used in every
                            // badge.
                            Spacer(Modifier.width(Spacing.xs))
                            // The text is fixed and short, so any overflow is clipped instead of
                            // ellipsized.
                            Text(
                                "Noted today",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                maxLines = 1,
                                overflow = TextOverflow.Clip,
                            )
                        }
                    }
                    // Wholesale cars need no photos.
                    if (vehicle.isWholesale) {
                        // This badge has no icon, only neutral surfaceVariant colours.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        ) {
                            // The same wording appears in the accessibility label, so keep the two
                            // in step.
                            Text(
                                "Wholesale · no photos needed",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Clip,
                            )
                        }
                    }
                    // The dealer flagged this car as ready for photos.
                    if (vehicle.dealerReady) {
                        // The tertiary container colours set this badge apart from the primary
                        // noted-today and secondary comment badges.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(MaterialTheme.colorScheme.tertiaryContainer)
                                .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        ) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onTertiaryContainer,
                            )
                            // This gap matches the one in the noted-today badge.
                            Spacer(Modifier.width(Spacing.xs))
                            // Name who flagged it when known, falling back to
                            // the bare label otherwise.
                            val who = vehicle.dealerReadyBy?.takeIf { it.isNotBlank() }
                            // The overflow here is Ellipsis, unlike the fixed badges, because the
                            // appended name can be any length.
                            Text(
                                if (who != null) "Ready for photos · $who" else "Ready for photos",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onTertiaryContainer,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The newest comment: body, author and age on one line.
                    latestNote?.let { n ->
                        val who = n.authorName?.takeIf { it.isNotBlank() }
                            ?: if (n.source == "dealer") "dealer" else null
                        // The age is computed before the Row so that it is ready for the
                        // buildString below.
                        val ago = relativeTime(n.createdAt)
                        // Secondary container colours mark this as the comment pill, and its icon
                        // matches the has-notes hint.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(MaterialTheme.colorScheme.secondaryContainer)
                                .padding(horizontal = Spacing.sm, vertical = 2.dp),
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.Comment,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                            Spacer(Modifier.width(Spacing.xs))
                            // Pieces are joined with " · ". For example, body "  Wash  ", a blank
                            // authorName and source "dealer" give "Wash · dealer", followed by " ·
                            // " and the age when relativeTime returns one.
                            val line = buildString {
                                append(n.body.trim())
                                if (who != null) append(" · ").append(who)
                                if (!ago.isNullOrBlank()) append(" · ").append(ago)
                            }
                            // This is a single ellipsized line, so a long body pushes the author
                            // and age out of view first.
                            Text(
                                line,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium,
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The trim line appears only when trimOrNull is non-null.
                    vehicle.trimOrNull?.let { trim ->
                        Text(
                            trim,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The stock number and the notes hint share one line, so the icon sits right
                    // after the number or starts the line when there is no number.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Stock # in the tabular label style, with a notes hint
                        // when present.
                        vehicle.stockNumber?.takeIf { it.isNotBlank() }?.let { s ->
                            Text(
                                "#$s",
                                style = tabularLabel,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The spacer sits inside the condition so no stray gap remains when there
                        // are no notes.
                        if (hasNote) {
                            Spacer(Modifier.width(Spacing.sm))
                            Icon(
                                Icons.AutoMirrored.Outlined.Comment,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // listOfNotNull drops a missing colour or a null mileage result, so a lone
                    // value shows with no separator. A blank colour is filtered before
                    // title-casing.
                    val infoLine = listOfNotNull(
                        vehicle.extColor?.takeIf { it.isNotBlank() }?.toTitleCase(),
                        formatMiles(vehicle.miles),
                    ).joinToString("  •  ")
                    // With both values missing the join gives "", and the whole line is skipped
                    // rather than leaving an empty Text in the column spacing.
                    if (infoLine.isNotBlank()) {
                        Text(
                            infoLine,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Days in stock, shown in every row that has it.
                    vehicle.daysInStock?.let { days ->
                        Text(
                            if (days == 1) "1 day in stock" else "$days days in stock",
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // VIN in monospace, up to two lines.
                    vehicle.vin?.takeIf { it.isNotBlank() }?.let { vin ->
                        Text(
                            text = vin,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                letterSpacing = (-0.3).sp,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
            // SyncBadge draws nothing for a null or idle status, so the key button moves right by
            // the badge's 40 dp in that case.
            SyncBadge(status = syncStatus)
            // This gap separates the sync glyph from the key button.
            Spacer(Modifier.width(Spacing.sm))
            // 48 dp keeps the key toggle at the usual minimum touch size. It sits outside the
            // clickable block, so tapping it never opens details.
            IconButton(
                onClick = onToggleKey,
                modifier = Modifier
                    .size(48.dp)
                    // Announced as a switch with an On/Off state.
                    .semantics(mergeDescendants = false) {
                        // The Switch role with an On/Off stateDescription lets screen readers
                        // announce the key toggle as a two-state control.
                        role = Role.Switch
                        // This state is read alongside the role and the description on the next
                        // line.
                        stateDescription = if (onKey) "On" else "Off"
                        // The description changes with the state, so it names the action a tap
                        // will take.
                        contentDescription = if (onKey) "On key list, tap to remove" else "Add to key list"
                    },
            ) {
                // The filled key in primary marks on-list, and the outlined key in a muted colour
                // marks off-list. The description is null because the button's semantics already
                // say it.
                Icon(
                    if (onKey) Icons.Filled.Key else Icons.Outlined.Key,
                    contentDescription = null,
                    tint = if (onKey) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** The photo count is the primary metric, shown for EVERY vehicle (used & new).
 *  0 is the actionable gap (needs photos). */
@Composable
private fun UnifiedPhotoCount(
    displayCount: Int,
    usingOurCount: Boolean,
    modifier: Modifier = Modifier,
) {
    // Zero is the only case drawn in the alert colour from LocalAlertColors, with no icon.
    if (displayCount == 0) {
        val alert = LocalAlertColors.current
        Text(
            "Needs photos",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = alert.alert, // alert red for the gap
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = modifier,
        )
    } else {
        // A centred Row lets the optional camera icon and the count sit together under the
        // thumbnail.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = modifier) {
            // Our in-app count is emphasized (secondary, bold, camera icon);
            // the vehicle's own count stays muted.
            if (usingOurCount) {
                // The camera icon appears only for in-app counts, so it marks which source the
                // number came from.
                Icon(
                    Icons.Filled.PhotoCamera, contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                // This 4 dp gap matches the one in ClipCount.
                Spacer(Modifier.width(4.dp))
            }
            // For example, displayCount 5 shows "5 in app" in bold secondary when usingOurCount is
            // true, and "5 photos" in normal weight otherwise. There is no singular form, so 1
            // reads "1 photos".
            Text(
                if (usingOurCount) "$displayCount in app" else "$displayCount photos",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (usingOurCount) FontWeight.Bold else FontWeight.Normal,
                color = if (usingOurCount) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Video clip count shown under the thumbnail. */
@Composable
private fun ClipCount(clipCount: Int, modifier: Modifier = Modifier) {
    // The layout matches UnifiedPhotoCount, so both labels line up at THUMB_WIDTH.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = modifier) {
        // Tertiary colouring sets clips apart from the secondary in-app photo count.
        Icon(
            Icons.Filled.Videocam,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.tertiary,
        )
        // This gap matches the one between the camera icon and the photo count.
        Spacer(Modifier.width(4.dp))
        // The singular is used only for exactly one clip; callers show this only for positive
        // counts.
        Text(
            if (clipCount == 1) "1 clip" else "$clipCount clips",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.tertiary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Per-car photo sync status glyph; hidden when there is no status or it is
 *  idle. */
@Composable
private fun SyncBadge(status: CarSyncStatus?) {
    // A null status leaves the row with no badge and no reserved space.
    val s = status ?: return
    // The early return means nothing is composed for IDLE. The IDLE branch in the when below is
    // still required because the when must be exhaustive.
    if (s.state == SyncState.IDLE) return
    // This local class keeps the icon, the spoken text and the error flag together so the tint can
    // be chosen after the when.
    data class Badge(val icon: ImageVector, val desc: String, val error: Boolean)
    // Each state maps to one icon and one description; the description is the badge's only
    // accessible text.
    val badge = when (s.state) {
        /**
         * A queued status that carries a lastError is worded as a retry, with the same schedule
         * icon.
         */
        SyncState.QUEUED -> Badge(Icons.Filled.Schedule, if (s.lastError != null) "Retrying photo sync" else "Queued to sync photos", false)
        /**
         * Uploading gets the upload cloud icon and, further down, the primary tint.
         */
        SyncState.UPLOADING -> Badge(Icons.Filled.CloudUpload, "Syncing photos to the listing", false)
        /**
         * Synced gets the done cloud icon and the primary tint.
         */
        SyncState.SYNCED -> Badge(Icons.Filled.CloudDone, "Photos synced to the listing", false)
        /**
         * NEEDS_ATTENTION is the only state flagged as an error, so it alone is tinted red.
         */
        SyncState.NEEDS_ATTENTION -> Badge(Icons.Filled.ErrorOutline, "Photo sync needs attention, reopen the car", true)
        /**
         * This waiting state uses the offline cloud icon and the muted tint.
         */
        SyncState.WAITING_NOT_SWITCHED_ON -> Badge(Icons.Filled.CloudOff, "Waiting to sync, sending not switched on yet", false)
        /**
         * This branch is never reached after the early return, but the when needs it.
         */
        SyncState.IDLE -> return
    }
    // Errors in red, uploading and synced in primary, everything else muted.
    val tint = when {
        // The error flag is checked first, so it would take precedence over any state-based tint.
        badge.error -> MaterialTheme.colorScheme.error
        // UPLOADING and SYNCED share the primary tint; QUEUED and WAITING_NOT_SWITCHED_ON fall
        // through to the muted colour.
        s.state == SyncState.SYNCED || s.state == SyncState.UPLOADING -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The box carries the description; the glyph has none of its own.
    Box(
        modifier = Modifier
            .size(40.dp)
            .semantics(mergeDescendants = false) { contentDescription = badge.desc },
        contentAlignment = Alignment.Center,
    ) {
        // The 18 dp glyph is centred in a 40 dp box, giving a larger focus area than the icon
        // itself.
        Icon(badge.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
    }
}

/**
 * Shows a cropped image for a usable model and the PbMonogram placeholder otherwise, inside a
 * fixed, rounded, tinted box.
 */
@Composable
private fun Thumbnail(model: Any?, contentDescriptionTitle: String) {
    // The same shape clips the box and is passed to shimmer, so the loading effect follows the
    // rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .width(THUMB_WIDTH)
            .height(THUMB_HEIGHT)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // A null model or a blank String skips the image request entirely. Non-String models, such
        // as a local cover, are always tried. For example, "" and "  " both go straight to the
        // monogram.
        if (model != null && !(model is String && model.isBlank())) {
            // Shimmer while loading; the monogram stands in when the load fails
            // and when there is no model at all.
            SubcomposeAsyncImage(
                model = model,
                contentDescription = "Photo of $contentDescriptionTitle",
                contentScale = ContentScale.Crop,
                loading = { Box(Modifier.fillMaxSize().shimmer(shape)) },
                success = { SubcomposeAsyncImageContent() },
                error = { PbMonogram(modifier = Modifier.fillMaxSize()) },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // This branch uses the same full-size monogram as the load-error state, so a failed
            // load and a missing image look the same.
            PbMonogram(modifier = Modifier.fillMaxSize())
        }
    }
}
