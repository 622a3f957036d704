/*
 * Renders the key list's overflow menu only while the list state is Success, and renders nothing
 * otherwise. Every flag it changes is a MutableState owned by the caller. The button sets
 * menuExpanded, and dismissing the menu clears it. Each entry closes the menu before raising its
 * own confirmation flag, so a dialog drawn elsewhere can take over. The two counts only decide
 * whether each entry is enabled; nothing here deletes data.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Top bar actions of the key list: an overflow button opening a menu with
 * "clear collected" and "clear all" entries, shown only once the list has loaded.
 */
class KeyListActionsContent(
    private val currentState: KeyListUiState,
    private val menuExpanded: MutableState<Boolean>,
    private val collectedCount: Int,
    private val totalCount: Int,
    private val showClearConfirm: MutableState<Boolean>,
    private val showClearAllConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Loading or error states show no button, so neither clear action can be reached until the
        // list is in Success.
        if (currentState is KeyListUiState.Success) {
            IconButton(
                onClick = { menuExpanded.value = true },
                modifier = Modifier.semantics { contentDescription = "Key list actions" },
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Key list actions")
            }
            // Whether the menu shows depends only on menuExpanded. Tapping outside or pressing
            // back goes through onDismissRequest, which resets that flag.
            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
            ) {
                // Disabled when collectedCount is 0. For example, 0 collected out of 5 total
                // leaves only Clear all usable.
                DropdownMenuItem(
                    text = { Text("Clear collected") },
                    onClick = {
                        menuExpanded.value = false
                        showClearConfirm.value = true
                    },
                    enabled = collectedCount > 0,
                    modifier = Modifier.semantics { contentDescription = "Clear collected keys" },
                )
                HorizontalDivider()
                // Enabled only when totalCount > 0. Like the entry above, it only raises
                // showClearAllConfirm and leaves the removal to whoever watches that flag.
                DropdownMenuItem(
                    text = { Text("Clear all", color = MaterialTheme.colorScheme.error) },
                    onClick = {
                        menuExpanded.value = false
                        showClearAllConfirm.value = true
                    },
                    enabled = totalCount > 0,
                    modifier = Modifier.semantics {
                        contentDescription = "Clear all vehicles from key list"
                    },
                )
            }
        }
    }
}
