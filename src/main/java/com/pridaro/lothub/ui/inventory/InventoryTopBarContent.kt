/*
 * Builds the inventory screen's top bar, titled with the store name, with an add-vehicle button
 * and an overflow menu for generating a report, sharing, app updates and clearing store data. The
 * function keeps no state of its own: the caller owns the MutableState flags it writes (menu open,
 * share sheet, clear confirmation) and the read-only report and clearing states it reads. Each
 * menu item first sets overflowOpen to false, then either calls the view model, invokes a callback
 * or raises a flag for UI hosted elsewhere.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.inventory.report.ReportUiState

@Composable
internal fun InventoryTopBarContent(
  storeName: String,
  onBack: () -> Unit,
  onAddVehicle: () -> Unit,
  reportState: State<ReportUiState>,
  overflowOpen: MutableState<Boolean>,
  viewModel: InventoryViewModel,
  onOpenUpdates: () -> Unit,
  showShareSheet: MutableState<Boolean>,
  clearing: State<Boolean>,
  showClearConfirm: MutableState<Boolean>,
) {
  LotHubTopBar(
    title = storeName,
    onBack = onBack,
    actions = {
      // While generating, gate the overflow trigger and Generate so a second tap
      // can't stack onto the in-flight generation.
      val generating = reportState.value is ReportUiState.Generating
      IconButton(
        onClick = onAddVehicle,
        modifier = Modifier.semantics {
          // The inner Icon passes a null contentDescription, so this semantics label is the only
          // one a screen reader announces for the button.
          contentDescription = "Add a vehicle"
        },
      ) { Icon(Icons.Filled.Add, contentDescription = null) }
      IconButton(
        onClick = { overflowOpen.value = true },
        enabled = !generating,
        modifier = Modifier.semantics {
          contentDescription = "More options"
        },
      ) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
      DropdownMenu(
        expanded = overflowOpen.value,
        onDismissRequest = { overflowOpen.value = false },
      ) {
        // This is read from the same reportState snapshot as the trigger button, and only Generate
        // Report uses it, so Share, App updates and Clear stay enabled while a report is
        // generating.
        val notGenerating = !generating
        // The click closes the menu before generateReport runs, so the menu is already dismissed
        // when the Generating state disables the trigger.
        DropdownMenuItem(
          text = { Text("Generate Report") },
          enabled = notGenerating,
          leadingIcon = { Icon(Icons.Filled.Description, contentDescription = null) },
          modifier = Modifier.semantics {
            contentDescription = "Generate report of the current vehicle list"
          },
          onClick = {
            overflowOpen.value = false
            viewModel.generateReport(storeName)
          },
        )
        // The sheet flag is set in the same click right after openShareReport, so the sheet is
        // requested whatever that call does.
        DropdownMenuItem(
          text = { Text("Share") },
          leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) },
          modifier = Modifier.semantics {
            contentDescription = "Share this store's missing-photos report link"
          },
          onClick = {
            overflowOpen.value = false
            viewModel.openShareReport()
            showShareSheet.value = true
          },
        )
        // Updates go through the caller's callback rather than the view model, so this bar leaves
        // that handling to the caller.
        DropdownMenuItem(
          text = { Text("App updates") },
          leadingIcon = { Icon(Icons.Filled.SystemUpdate, contentDescription = null) },
          modifier = Modifier.semantics {
            contentDescription = "About Lot Hub and check for updates"
          },
          onClick = {
            overflowOpen.value = false
            onOpenUpdates()
          },
        )
        // Disabled while clearing so a double-tap can't kick off two wipes.
        DropdownMenuItem(
          text = { Text("Clear store data") },
          enabled = !clearing.value,
          leadingIcon = { Icon(Icons.Filled.DeleteForever, contentDescription = null) },
          modifier = Modifier.semantics {
            // Nothing is cleared from this handler; only showClearConfirm is set, and the wipe
            // itself is left to whatever reacts to that flag.
            contentDescription =
              "Clear this store's in-app photo data, opens a confirmation first"
          },
          onClick = {
            overflowOpen.value = false
            // Open the destructive confirmation dialog first.
            showClearConfirm.value = true
          },
        )
      }
    },
  )
}
