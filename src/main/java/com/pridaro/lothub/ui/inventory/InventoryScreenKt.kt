/*
 * Declares the inventory screen composable, which gets its view model from Hilt and reads that
 * model's state flows as Compose state. Sheet, dialog and menu visibility flags are kept locally
 * with remember, so they survive recomposition but stay out of the view model. A lifecycle
 * observer calls the view model's membership refresh on each resume except the first.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.photolib.StoreManifest
import com.pridaro.lothub.ui.inventory.report.ReportUiState

@Suppress("LongMethod")
@OptIn(ExperimentalMaterial3Api::class) @Composable
fun InventoryScreen(
    onVehicleClick: (Long) -> Unit,
    onAISearch: () -> Unit,
    onSettings: () -> Unit,
    onReportBug: () -> Unit,
    onSearchVehicles: () -> Unit,
    onRediscoverVehicle: (Long, String) -> Unit,
    onRediscover: (Long) -> Unit
) {
    // hiltViewModel scopes the instance to the nearest ViewModelStoreOwner, so the same model and
    // its flows survive recomposition.
    val viewModel: InventoryViewModel =
        hiltViewModel()
    // collectAsState recomposes readers of state whenever uiState emits a new value.
    val state: InventoryUiState by viewModel.uiState.collectAsState()
    // Sort-by picker visibility.
    var showSortSheet by remember { mutableStateOf(false) }
    // Filters row expanded state.
    var filtersExpanded by remember { mutableStateOf(false) }
    // Header overflow menu state.
    var overflowOpen by remember { mutableStateOf(false) }
    val reportState: ReportUiState by viewModel.reportState.collectAsState()
    // Drives the clear confirmation dialog and the clearing spinner.
    var showClearConfirm by remember { mutableStateOf(false) }
    val clearing: Boolean by viewModel.clearing.collectAsState()
    // The vehicle whose note the quick-note sheet is editing.
    var quickNoteVehicle by remember { mutableStateOf<Vehicle?>(null) }
    val quickNoteUi: QuickNoteUi by viewModel.quickNoteUi.collectAsState()
    val showQuickNoteHint: Boolean by viewModel.showQuickNoteHint.collectAsState()
    var showShareSheet by remember { mutableStateOf(false) }
    val shareReportUi: ShareReportUi by viewModel.shareReportUi.collectAsState()
    val lifecycleOwner =
        LocalLifecycleOwner.current
    // Pull membership state fresh whenever the screen returns to the foreground (ON_RESUME),
    // skipping the first resume after the effect starts.
    DisposableEffect(lifecycleOwner, viewModel) {
        // The flag lives inside the effect, so it resets whenever lifecycleOwner or viewModel
        // changes and the effect restarts.
        var resumedOnce = false
        val observer =
            LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    if (resumedOnce) viewModel.refreshMembership() else resumedOnce = true
                }
            }
        // If the owner is already resumed, addObserver replays ON_RESUME at once, and that
        // replayed event is the one the flag skips. A later pause and resume then triggers a
        // refresh.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops a disposed effect from calling refreshMembership on a stale
        // view model.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val localManifests: Map<Long, StoreManifest> by viewModel.localManifests.collectAsState()
    val staleCovers: Map<Long, Map<Long, String>> by viewModel.staleCovers.collectAsState()
}
