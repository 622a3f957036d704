/*
 * Builds the home hub shown after sign-in, where the user picks one dealership and opens its
 * inventory or other tools. StoresScreen collects the view model's UI state and two badge counts,
 * then draws a scaffold with a clock strip and a screen that depends on the current state. For a
 * Success state it hands everything to StoresHub. StoresHub keeps the selected store in its own
 * saveable state, reports selections back through onStoreSelected, and passes the selected store's
 * id and name to the store-scoped callbacks. The time clock repository is shared by the top-bar
 * indicator, the strip and sign-out.
 */
package com.pridaro.lothub.ui.stores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pridaro.lothub.data.timeclock.TimeClockRepository
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.HubActionCardEnabled
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.StoresShimmer
import com.pridaro.lothub.ui.common.TypeChip
import com.pridaro.lothub.ui.theme.Spacing
import com.pridaro.lothub.ui.timeclock.ClockIndicator
import com.pridaro.lothub.ui.timeclock.ClockStrip

/**
 * Draws the screen and routes every navigation through the callbacks passed in; it navigates
 * nowhere by itself. Only the Success branch reaches the hub, and that branch also gets the two
 * badge counts.
 */
@Composable
fun StoresScreen(
    viewModel: StoresViewModel,
    onStoreClick: (Long, String) -> Unit,
    onKeyListClick: () -> Unit,
    onPrintQueueClick: () -> Unit,
    onSyncClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onInvoicingClick: (Long, String) -> Unit,
    onLotNotesClick: (Long, String) -> Unit,
    onUserDashboardClick: () -> Unit,
    timeClockRepository: TimeClockRepository,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting when the lifecycle drops below STARTED, so the
    // screen stops following these flows while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val syncNeedsAttentionCount by viewModel.syncNeedsAttentionCount.collectAsStateWithLifecycle()
    // This count feeds the Invoicing badge and is refreshed by the LaunchedEffect below.
    val unapprovedVisits by viewModel.unapprovedVisits.collectAsStateWithLifecycle()

    // Refreshes the unapproved visits once on entry.
    LaunchedEffect(Unit) { viewModel.refreshUnapprovedVisits() }

    // The padding that Scaffold passes to the content lambda makes room for the top and bottom
    // bars, so the column below must apply it or content slides under them.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            LotHubTopBar(
                title = "Lot Hub",
                actions = {
                    // Compact clock status + entry to the dashboard.
                    ClockIndicator(timeClockRepository, onUserDashboardClick)
                    IconButton(onClick = onSettingsClick) {
                        Icon(Icons.Filled.Settings, contentDescription = "Settings")
                    }
                    // Account menu: sign out; the nav graph returns to login when signedOut emits.
                    var menuOpen by remember { mutableStateOf(false) }
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "More options")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu closes first, then the clock repository is cleared before the
                        // view model signs out, so no clock state from this user is left behind
                        // when the screen is left.
                        DropdownMenuItem(text = { Text("Sign out") }, onClick = { menuOpen = false; timeClockRepository.forget(); viewModel.signOut() })
                    }
                },
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                tonalElevation = 3.dp,
                shadowElevation = 8.dp,
            ) {
                // Same destination as the clock indicator and the clock strip, so the dashboard
                // can be reached from three places.
                TextButton(
                    onClick = onUserDashboardClick,
                    modifier = Modifier.fillMaxWidth().padding(Spacing.sm),
                ) {
                    Text("My dashboard")
                }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Sits above the weighted Box, so the strip stays fixed while only the hub content
            // scrolls.
            ClockStrip(repository = timeClockRepository, onClick = onUserDashboardClick)
            // weight(1f) gives the Box all the height the strip leaves free, which gives the
            // scrolling column in StoresHub a bounded height.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Binding the state to s smart-casts it in each branch, so Error can read kind and
                // Success can be passed as the subtype StoresHub needs. Retry calls load again.
                when (val s = state) {
                    is StoresUiState.Loading -> StoresShimmer(Modifier)
                    is StoresUiState.Empty -> EmptyState(
                        icon = Icons.Filled.Storefront,
                        title = "No stores assigned yet",
                        subtitle = "Ask your admin to add you to a store.",
                    )
                    is StoresUiState.Error -> ErrorState(
                        kind = s.kind,
                        onRetry = { viewModel.load() },
                    )
                    is StoresUiState.Success -> StoresHub(
                        state = s,
                        contentPadding = PaddingValues(0.dp),
                        onStoreClick = onStoreClick,
                        onStoreSelected = viewModel::rememberStore,
                        onKeyListClick = onKeyListClick,
                        onPrintQueueClick = onPrintQueueClick,
                        onSyncClick = onSyncClick,
                        syncNeedsAttentionCount = syncNeedsAttentionCount,
                        unapprovedVisits = unapprovedVisits,
                        onInvoicingClick = onInvoicingClick,
                        onLotNotesClick = onLotNotesClick,
                        onUserDashboardClick = onUserDashboardClick,
                    )
                }
            }
        }
    }
}

/**
 * Lays out the greeting, a store selector, the selected store's main inventory action, and a
 * "More" list of cards. Each store-scoped action works on the one store chosen here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoresHub(
    state: StoresUiState.Success,
    contentPadding: PaddingValues,
    onStoreClick: (Long, String) -> Unit,
    onStoreSelected: (Long) -> Unit,
    onKeyListClick: () -> Unit,
    onPrintQueueClick: () -> Unit,
    onSyncClick: () -> Unit,
    syncNeedsAttentionCount: Int,
    unapprovedVisits: Int,
    onInvoicingClick: (Long, String) -> Unit,
    onLotNotesClick: (Long, String) -> Unit,
    onUserDashboardClick: () -> Unit,
) {
    // Selected store id — defaults to initialSelectedId, falling back to the first
    // store. The whole hub operates on this single selected store.
    var selectedId by rememberSaveable(state.stores) {
        // rememberSaveable keyed on state.stores keeps the pick across recreation, but a changed
        // store list resets it. Example: stores [5, 9] and no initialSelectedId give 5.
        mutableStateOf(state.initialSelectedId ?: state.stores.firstOrNull()?.dealerId)
    }
    // The lookup guards against a stale or unknown id. If initialSelectedId is 7 but the stores
    // are [5, 9], selectedId stays 7 while selected falls back to store 5. It is null only when
    // the list is empty.
    val selected = state.stores.firstOrNull { it.dealerId == selectedId }
        ?: state.stores.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        // contentPadding is zero here, but the spacer is still a child, so spacedBy still puts one
        // Spacing.lg gap after it.
        Spacer(Modifier.height(contentPadding.calculateTopPadding()))

        // Greeting, store count and build version.
        Column {
            Text(
                text = state.greeting,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val count = state.stores.size
            Spacer(Modifier.height(Spacing.xs))
            // One store reads "1 dealership"; any other count, including zero, takes the plural
            // form.
            Text(
                text = if (count == 1) "1 dealership" else "$count dealerships",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Build version stamp.
            Text(
                text = "v1.1.80-debug",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                modifier = Modifier.semantics { contentDescription = "App version 1.1.80-debug" },
            )
        }

        // Store selector: a dealership dropdown when the user has more than one store,
        // a read-only field otherwise.
        if (state.stores.size > 1) {
            // Plain remember, not saveable, so the menu comes back closed after recreation.
            var expanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The field is read-only and ignores input. The PrimaryNotEditable anchor makes a
                // tap on the field open the menu instead of the keyboard.
                OutlinedTextField(
                    value = selected?.name ?: "",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Dealership") },
                    leadingIcon = { Icon(Icons.Filled.Storefront, contentDescription = null) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Each item updates the local selectedId first, so the hub redraws at once,
                    // then reports the id to the caller and closes the menu. A selection made in
                    // this branch is reported only when the user picks it.
                    state.stores.forEach { store ->
                        DropdownMenuItem(
                            text = { Text(store.name, style = MaterialTheme.typography.bodyLarge) },
                            onClick = {
                                selectedId = store.dealerId
                                onStoreSelected(store.dealerId)
                                expanded = false
                            },
                        )
                    }
                }
            }
        } else if (selected != null) {
            // Single store: report it as the selected store and show it read-only.
            LaunchedEffect(selected.dealerId) {
                // Keyed on the id, this runs once per distinct store instead of on every
                // recomposition, so the single store is reported without user action.
                onStoreSelected(selected.dealerId)
            }
            // Disabled, since there is nothing to choose. clearAndSetSemantics replaces the
            // field's inner semantics with one description, so a screen reader announces the
            // dealership once.
            OutlinedTextField(
                value = selected.name,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("Dealership") },
                leadingIcon = { Icon(Icons.Filled.Storefront, contentDescription = null) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        contentDescription = "Dealership: ${selected.name}"
                    },
            )
        }

        // Main action: open the selected store's inventory.
        if (selected != null) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Text(
                        text = selected.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // isNullOrBlank hides the chip for a null, empty or whitespace-only type, so
                    // TypeChip only ever gets a non-blank value.
                    if (!selected.type.isNullOrBlank()) {
                        TypeChip(selected.type)
                    }
                }
                // The click passes both the id and the display name, matching the (Long, String)
                // shape of onStoreClick.
                Button(
                    onClick = { onStoreClick(selected.dealerId, selected.name) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .semantics {
                            contentDescription = "View inventory for ${selected.name}"
                        },
                ) {
                    Icon(Icons.Filled.Inventory2, contentDescription = null)
                    Spacer(Modifier.width(Spacing.sm))
                    Text("View inventory", style = MaterialTheme.typography.titleSmall)
                }
            }
        }

        // Bottom: More — labeled section of action cards.
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
            Text(
                text = "More",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The key list and print queue cards take no store argument, unlike the invoicing and
            // lot-notes cards.
            HubActionCardEnabled(
                icon = Icons.Filled.Key,
                label = "My Key List",
                onClick = onKeyListClick,
            )
            HubActionCardEnabled(
                icon = Icons.Filled.Print,
                label = "Print Queue",
                onClick = onPrintQueueClick,
            )
            // takeIf turns a count of zero or less into null, so no badge is drawn. Only this card
            // passes alert = true.
            HubActionCardEnabled(
                icon = Icons.Filled.CloudSync,
                label = "Sync",
                onClick = onSyncClick,
                badgeCount = syncNeedsAttentionCount.takeIf { it > 0 },
                alert = true,
            )
            // With no selected store the click does nothing. The badge follows the
            // unapprovedVisits count that StoresScreen refreshes on entry.
            HubActionCardEnabled(
                icon = Icons.Filled.ReceiptLong,
                label = "Invoicing",
                onClick = { selected?.let { s -> onInvoicingClick(s.dealerId, s.name) } },
                badgeCount = unapprovedVisits.takeIf { it > 0 },
            )
            // Like Invoicing, this card is silent when no store is selected and otherwise passes
            // that store's id and name.
            HubActionCardEnabled(
                icon = Icons.Filled.Info,
                label = "Lot notes",
                onClick = { selected?.let { s -> onLotNotesClick(s.dealerId, s.name) } },
            )
        }
    }
}
