package com.pridaro.lothub.ui.billing

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.billing.VisitCharge
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Invoicing: the visit of one store today with its charges (prices for admins), a charge removed,
 * the visit approved, and the rep's other open visits to switch to.
 */
@Composable
fun BillingScreen(viewModel: BillingViewModel, onNavigateBack: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val openVisits by viewModel.openVisits.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.toast.collect { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = {
            LotHubTopBar(title = (state as? BillingUiState.Success)?.dealerName ?: "Invoicing", onBack = onNavigateBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val others = openVisits.filter { it.dealerId != viewModel.currentDealerId }
            if (others.isNotEmpty()) {
                Text("Other open visits", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = Spacing.lg))
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    others.forEach { visit ->
                        AssistChip(
                            onClick = { viewModel.switchTo(visit) },
                            label = { Text("${visit.dealerName ?: "Store ${visit.dealerId}"} · ${visit.visitDay} · ${visit.chargeCount}") },
                        )
                    }
                }
            }
            when (val s = state) {
                BillingUiState.Loading -> Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
                is BillingUiState.Error -> ErrorState(kind = s.kind, onRetry = { viewModel.load() })
                is BillingUiState.Success -> VisitLedger(s, onRemove = viewModel::onRemove, onApprove = viewModel::onApprove)
            }
        }
    }
}

@Composable
private fun VisitLedger(s: BillingUiState.Success, onRemove: (String) -> Unit, onApprove: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        item {
            Text("Visit ${s.visitDay} · ${if (s.isApproved) "Approved" else s.status.replaceFirstChar { it.uppercase() }}", style = MaterialTheme.typography.titleMedium)
            Text("${s.chargeCount} charge" + (if (s.chargeCount == 1) "" else "s") + (if (s.showPrices) " · ${s.totalDisplay}" else ""))
        }
        if (s.isEmpty) item { Text("No charges on this visit yet") }
        items(s.charges, key = { it.chargeId }) { charge ->
            ChargeRow(charge, s.showPrices, removing = s.removingChargeId == charge.chargeId, canRemove = !s.isApproved && s.removingChargeId == null) {
                onRemove(charge.chargeId)
            }
        }
        item {
            Button(
                onClick = onApprove,
                enabled = !s.isApproved && !s.isEmpty && !s.approving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (s.isApproved) "Approved" else if (s.approving) "Approving…" else "Approve visit") }
        }
    }
}

@Composable
private fun ChargeRow(charge: VisitCharge, showPrice: Boolean, removing: Boolean, canRemove: Boolean, onRemove: () -> Unit) {
    val vehicle = charge.vehicleLabel ?: "Posting ${charge.postingId}"
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(charge.itemName, style = MaterialTheme.typography.titleSmall)
                Text(listOfNotNull(vehicle, charge.stockNumber?.let { "#$it" }, charge.vin).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                if (showPrice) Text(charge.priceDisplay)
                charge.priorChargeNote?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
            if (removing) {
                CircularProgressIndicator(Modifier.size(24.dp))
            } else {
                IconButton(onClick = onRemove, enabled = canRemove) {
                    Icon(Icons.Filled.Delete, contentDescription = "Remove ${charge.itemName} for $vehicle")
                }
            }
        }
    }
}
