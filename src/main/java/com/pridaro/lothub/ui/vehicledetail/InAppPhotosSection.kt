/*
 * Renders two Compose sections for a vehicle's photos: photos staged inside the app, and photos
 * already saved on the listing. The staged section prints a count header and hands the backend
 * record state to a status line. It then shows either an empty-state hint or a lazy row of
 * thumbnails, with an optional manage button below. The listing section switches on
 * ListingPhotosStatus and, when ready, shows the count and the first image, fetched through a
 * request whose cache keys combine the URL and a version string. Both thumbnail composables build
 * the same 96dp rounded box, which is clickable only when a handler is given and is announced as
 * one accessibility item while the inner image's semantics are cleared.
 */
package com.pridaro.lothub.ui.vehicledetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.pridaro.lothub.data.staged.StagedPhoto
import com.pridaro.lothub.ui.common.shimmer
import com.pridaro.lothub.ui.theme.Spacing

/**
 * "Photos in Lot Hub" — photos staged in-app. Shows the staged count, the
 * durable record status line, a row of on-device thumbnails and, when a
 * handler is given, a button to open the photo manager.
 */
@Composable
fun InAppPhotosSection(
    photos: List<StagedPhoto>,
    status: StagedRecordStatus,
    modifier: Modifier = Modifier,
    onManagePhotos: (() -> Unit)? = null,
    hasListingPhotos: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Picks the singular only for exactly one, so 1 gives "1 photo in Lot Hub" and 0 gives "0
        // photos in Lot Hub".
        Text(
            text = "${photos.size} ${if (photos.size == 1) "photo" else "photos"} in Lot Hub",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )

        // Durable backend record state: a held record is reported even though
        // the local gallery may look empty.
        StagedStatusLine(status)

        if (photos.isEmpty()) {
            // Only a reconstructed-empty gallery over a known-empty record wants
            // "no photos yet"; otherwise the status line above already tells the truth.
            if (status is StagedRecordStatus.None || status is StagedRecordStatus.Error) {
                // The outer check already excludes Loading and Held. Among the rest, an Error
                // whose localCount is, say, 3 has its held line drawn by StagedStatusLine, so the
                // hint appears only for None or for an Error with zero local photos.
                if (status is StagedRecordStatus.None ||
                    (status is StagedRecordStatus.Error && status.localCount == 0)
                ) {
                    Text(
                        text = "No photos staged yet — tap Take photos to capture some.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            // LazyRow composes only the thumbnails that scroll into view, so long staged lists
            // stay cheap to render.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Keying by mediaId keeps each thumbnail's state attached to its photo across
                // reorders and removals; keys must be unique within the row.
                items(photos, key = { it.mediaId }) { photo ->
                    StagedThumb(photo, onManagePhotos = onManagePhotos)
                }
            }
        }

        // With no handler the button is omitted entirely, and the thumbnails below also stay
        // non-clickable.
        onManagePhotos?.let {
            // The plain label is used only when there are neither staged nor listing photos; for
            // example, zero staged photos with hasListingPhotos true gives "View & manage photos".
            val manageLabel = if (photos.isEmpty() && !hasListingPhotos) "Manage photos" else "View & manage photos"
            OutlinedButton(
                onClick = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .semantics { contentDescription = manageLabel },
            ) {
                // No description on the icon, because the button's semantics already carry the
                // label text.
                Icon(Icons.Filled.Reorder, contentDescription = null)
                Spacer(Modifier.width(Spacing.sm))
                Text(manageLabel)
            }
        }
    }
}

/** The durable-record status line. */
@Composable
private fun StagedStatusLine(status: StagedRecordStatus) {
    // Exhaustive over the record states; only Loading, Held and an Error with local photos produce
    // a visible line.
    when (status) {
        // No line for None; the section itself decides whether to show the empty-state hint.
        StagedRecordStatus.None -> Unit
        StagedRecordStatus.Loading -> Text(
            text = "Checking Lot Hub…",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.semantics {
                contentDescription = "Checking Lot Hub for staged photos"
            },
        )
        is StagedRecordStatus.Held -> HeldLine(count = status.count, pending = status.pending)
        is StagedRecordStatus.Error -> if (status.localCount > 0) {
            // An Error with local photos reports those photos as held and never pending, so the
            // error itself is not shown; an Error with localCount 0 draws nothing here.
            HeldLine(count = status.localCount, pending = false)
        }
    }
}

/**
 * Builds the held-photos sentence once and uses the same string for display and for TalkBack.
 */
@Composable
private fun HeldLine(count: Int, pending: Boolean) {
    val plural = if (count == 1) "photo" else "photos"
    // With count 2 and pending true this gives "2 photos shot in LotHub - held, not on the listing
    // yet · saving…"; the conditional suffix binds as one operand of the concatenation.
    val line = "$count $plural shot in LotHub - held, not on the listing yet" +
        if (pending) " · saving…" else ""
    Text(
        text = line,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        // One combined sentence for TalkBack — not count label + status label
        modifier = Modifier.semantics { contentDescription = line },
    )
}

/**
 * "Photos saved to the listing" — the current listing photo count plus its
 * first image, loaded through a version-keyed image request.
 */
@Composable
fun ListingPhotosSection(
    status: ListingPhotosStatus,
    version: String,
    modifier: Modifier = Modifier,
    onManagePhotos: (() -> Unit)? = null,
) {
    // Hidden: render nothing at all.
    if (status is ListingPhotosStatus.Hidden) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        when (status) {
            // Unreachable because of the early return, but kept so the when stays exhaustive over
            // the status type.
            ListingPhotosStatus.Hidden -> Unit // handled above
            ListingPhotosStatus.Loading ->
                Row(
                    modifier = Modifier.semantics {
                        contentDescription = "Loading listing photos"
                    },
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The shimmer boxes roughly stand in for a thumbnail and a title line while
                    // the status is loading.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .shimmer(RoundedCornerShape(12.dp)),
                    )
                    Box(
                        modifier = Modifier
                            .width(140.dp)
                            .height(18.dp)
                            .shimmer(RoundedCornerShape(6.dp)),
                    )
                }
            ListingPhotosStatus.Empty ->
                Text(
                    text = "No listing photos for this vehicle yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.semantics {
                        contentDescription = "No listing photos for this vehicle yet"
                    },
                )
            ListingPhotosStatus.Error ->
                Text(
                    text = "Couldn't load listing photos right now.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.semantics {
                        contentDescription = "Couldn't load listing photos right now"
                    },
                )
            is ListingPhotosStatus.Ready -> {
                // Adds an "s" except for exactly one, giving "1 listing photo" or "5 listing
                // photos".
                Text(
                    text = "${status.count} listing photo${if (status.count == 1) "" else "s"}",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = "Photos on file.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Passes the version through so the first image reloads whenever the caller's
                // version changes.
                ListingFirstThumb(status.firstThumbnailUrl, version, onManagePhotos)
            }
        }
    }
}

/**
 * Shows the listing's first image in a 96dp rounded tile, loaded through versionedImageModel and
 * exposed to accessibility as a single item.
 */
@Composable
private fun ListingFirstThumb(url: String, version: String, onManagePhotos: (() -> Unit)? = null) {
    val thumbShape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(thumbShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(
                if (onManagePhotos != null) {
                    // The tile is tappable only when a manage handler exists; otherwise the bare
                    // Modifier leaves it non-interactive.
                    Modifier.clickable(
                        onClickLabel = "Open photo manager",
                        role = Role.Button,
                        onClick = onManagePhotos,
                    )
                } else {
                    Modifier
                },
            )
            // Focusable as ONE item with its own description
            .semantics { contentDescription = "First listing photo" },
    ) {
        // Versioned request so a new version invalidates the cached image.
        val model = versionedImageModel(url, version)
        // The image's own semantics are cleared so only the enclosing box's description is
        // announced, and a shimmer in the same shape fills the tile while loading.
        SubcomposeAsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
            loading = {
                Box(modifier = Modifier.fillMaxSize().shimmer(thumbShape))
            },
            contentScale = ContentScale.Crop,
        )
    }
}

/** An image request for [url] cached under [url] and [version], so a new version loads afresh. */
@Composable
private fun versionedImageModel(url: String, version: String): ImageRequest {
    // The context is read here because composition locals cannot be read inside the non-composable
    // remember lambda.
    val context = LocalContext.current
    // Rebuilt only when url or version changes. For url "a.jpg", version "3" gives cache keys
    // "a.jpg#3", and version "4" gives "a.jpg#4", which is a new memory and disk entry, so the old
    // copy is not reused.
    return remember(url, version) {
        ImageRequest.Builder(context)
            .data(url)
            .memoryCacheKey("$url#$version")
            .diskCacheKey("$url#$version")
            .build()
    }
}

/**
 * Shows one staged photo from its on-device uri in a 96dp rounded tile. It is announced by its
 * 1-based position, so an order of 0 is read as "Staged photo 1".
 */
@Composable
internal fun StagedThumb(photo: StagedPhoto, onManagePhotos: (() -> Unit)? = null) {
    val thumbShape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(thumbShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(
                if (onManagePhotos != null) {
                    // A tap on any thumbnail opens the general photo manager through the shared
                    // handler, not a view of that particular photo.
                    Modifier.clickable(
                        onClickLabel = "Open photo manager",
                        role = Role.Button,
                        onClick = onManagePhotos,
                    )
                } else {
                    Modifier
                },
            )
            // Focusable as ONE item, numbered by its order
            .semantics { contentDescription = "Staged photo ${photo.order + 1}" },
    ) {
        // On-device original.
        SubcomposeAsyncImage(
            model = photo.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
            loading = {
                Box(modifier = Modifier.fillMaxSize().shimmer(thumbShape))
            },
            contentScale = ContentScale.Crop,
        )
    }
}
