/*
 * Draws the print queue body from state handles and callbacks that the caller supplies, reading
 * the render state first, then the UI state, then the success snapshot. Taps on buttons and cards
 * go to the view model. The clear-all and change-dialog actions only set the shared MutableState
 * values, which the caller also holds, and never open a dialog here. The three State handles are
 * read inside invoke, so a change to any of them recomposes this body.
 */
package com.pridaro.lothub.ui.printqueue

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Scaffold body of the print queue screen: shows render progress, the empty queue,
 * or the store filter with the queue controls and the list of queued vehicles.
 */
internal class PrintQueueScreenPaddingContent(
    private val success: PrintQueueUiState.Success?,
    private val renderState: State<PrintRenderState>,
    private val state: State<PrintQueueUiState>,
    private val model: PrintQueueViewModel,
    private val list: List<PrintQueueItemUi>,
    private val context: Context,
    private val redownloading: State<Set<Long>>,
    private val addendumRows: State<Map<Long, AddendumRowUi>>,
    private val showClearAllDialog: MutableState<Boolean>,
    private val changeGuideDialogPostingId: MutableState<Long?>,
    private val changeStickerDialogPostingId: MutableState<Long?>,
) {
    /**
     * Because of the operator modifier, an instance can be called like a function, as
     * content(padding), with the Scaffold's inner padding; that padding is applied once to the
     * outer Box so every branch below sits inside it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // The branches are tried in order: an ongoing render hides everything else, even a
            // filled queue, and an Empty UI state wins over a non-null success snapshot; any other
            // combination leaves the Box blank.
            when {
                renderState.value is PrintRenderState.Rendering -> {
                    // The explicit cast is needed because a State's value is an interface
                    // property, so the is-check above does not smart-cast it.
                    with((renderState.value as PrintRenderState.Rendering)) {
                        RenderingState(
                            done = done,
                            total = total
                        )
                    }
                }

                state.value is PrintQueueUiState.Empty -> {
                    EmptyState(
                        icon = Icons.Outlined.Print,
                        title = "Your print queue is empty",
                        subtitle = "Add a vehicle from its detail screen, or swipe a vehicle in inventory, to queue its window sticker and buyers guides for printing."
                    )
                }

                // This branch tests the success snapshot given to the constructor, not
                // state.value, so the queue is drawn from that snapshot and from list.
                success != null -> {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // The store filter row stays visible in both inner branches, so the user
                        // can still change stores when the chosen store has nothing queued.
                        DealerFilterRow(
                            options = success.dealerOptions,
                            selectedKey = success.selectedDealerKey,
                            onSelect = { model.selectDealerFilter(it) }
                        )
                        when {
                            // When the chosen store has no queued vehicles, only the area below
                            // the filter changes, offering a button that resets the filter.
                            success.isFilterEmpty -> {
                                EmptyState(
                                    icon = Icons.Outlined.Print,
                                    title = "No vehicles queued for this store",
                                    subtitle = "Switch back to \"All stores\" to see the rest of your print queue.",
                                    actionLabel = "Show all stores",
                                    // "__all__" selects every store again
                                    onAction = { model.selectDealerFilter("__all__") }
                                )
                            }

                            else -> {
                                val allIncluded = success.allIncluded
                                val anyIncluded = success.anyIncluded
                                // These callbacks are built once per composition and handed to the
                                // controls row, which only calls them; select and deselect act on
                                // every vehicle through the view model.
                                val onSelectAll: () -> Unit = { model.selectAllVehicles() }
                                val onDeselectAll: () -> Unit =
                                    { model.deselectAllVehicles() }
                                val onClearAll: () -> Unit =
                                    { showClearAllDialog.value = true }
                                // Every document of every item in list is scanned on each
                                // recomposition; a match needs the exact lowercase docType
                                // "addendum", so for three vehicles where only the second has an
                                // addendum document the result is true.
                                val hasAnyAddendum =
                                    (list.any { item -> item.documents.any { it.docType == "addendum" } })
                                val onPrintTest: () -> Unit =
                                    { PrintQueuePdf.printTestLabel(context) }
                                QueueControlsRow(
                                    allIncluded = allIncluded,
                                    anyIncluded = anyIncluded,
                                    onSelectAll = onSelectAll,
                                    onDeselectAll = onDeselectAll,
                                    onClearAll = onClearAll,
                                    hasAnyAddendum = hasAnyAddendum,
                                    onPrintTest = onPrintTest
                                )
                                val queueListDescription = "Queued vehicles"
                                // The padding is given as start, top, end and bottom, which leaves
                                // more room at the bottom than at the top. Items are keyed by
                                // postingId, so each postingId may appear only once in list, since
                                // the lazy list rejects duplicate keys. For each card, the
                                // redownloading flag comes from a set lookup, and the addendum row
                                // can be null when the map has no entry for that id. The include
                                // toggle sends the opposite of the included value the card was
                                // drawn with.
                                LazyColumn(
                                    modifier = Modifier.fillMaxSize().semantics {
                                        // The list is given a single accessibility label so screen
                                        // readers can name the scrolling region as a whole.
                                        contentDescription = queueListDescription
                                    },
                                    contentPadding = PaddingValues(
                                        Spacing.lg,
                                        Spacing.sm,
                                        Spacing.lg,
                                        Spacing.xl
                                    ),
                                    content = {
                                        items(
                                            items = list,
                                            key = { item -> item.postingId },
                                            itemContent = { item ->
                                                PrintQueueItemCard(
                                                    item = item,
                                                    isRedownloading = item.postingId in redownloading.value,
                                                    addendumRow = addendumRows.value[item.postingId],
                                                    onRedownload = { model.redownloadDocuments(item.postingId) },
                                                    onRemove = { model.removeItem(item.postingId) },
                                                    onChangeGuide = { changeGuideDialogPostingId.value = item.postingId },
                                                    onChangeSticker = { changeStickerDialogPostingId.value = item.postingId },
                                                    onToggleIncluded = { model.setIncluded(item.postingId, !item.included) },
                                                    onToggleDoc = { model.toggleDoc(item.postingId, it) },
                                                    onOpenAddendum = { model.openAddendum(item.postingId) }
                                                )
                                            }
                                        )
                                    }
                                )
                            }
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}
