/*
 * Renders the visible key items in a full-size, padded LazyColumn and hands each row to
 * KeyListRowContent with the view model, the click callback and the shared quick-note state. The
 * item-building lambda is remembered, so it is rebuilt only when the list, view model or click
 * callback change.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pridaro.lothub.ui.theme.Spacing

internal class KeyListPullToRefreshContent(
    private val visible: List<KeyListItemUi>,
    private val viewModel: KeyListViewModel,
    private val onItemClick: (Long, String) -> Unit,
    private val quickNoteItem: MutableState<KeyListItemUi?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        val lazyContent = remember(visible, viewModel, onItemClick) {
            fun LazyListScope.() {
                // Items are keyed by id, so Compose keeps each row's state with the same key when
                // the list reorders or shrinks.
                items(
                    count = visible.size,
                    key = { visible[it].id },
                ) {
                    KeyListRowContent(visible, viewModel, onItemClick, quickNoteItem).invoke(this, it)
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.lg,
                end = Spacing.lg,
                top = Spacing.xs,
                bottom = Spacing.xl,
            ),
            content = lazyContent,
        )
    }
}
