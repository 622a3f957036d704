package com.pridaro.lothub.ui.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.billing.OpenVisit
import com.pridaro.lothub.data.billing.VisitSummary
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.ui.common.ErrorKind

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the dealer's VISIT ledger and the two actions on it: remove one charge,
 * and approve the whole day.
 *
 *   - Approving sets the visit's status from the server's answer, so the
 *     screen can switch the actions off without waiting for a re-fetch.
 *   - Removing and approving each have their own in-flight flag on the
 *     success state, so a double-tap does not fire the same call twice.
 */
class BillingViewModel(
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val sessionIdentity: SessionIdentity,
    initialDealerId: Long,
    initialDealerName: String?,
) : ViewModel() {

    /** The dealer whose open visit is on screen; follows [switchTo]. */
    private var dealerId: Long = initialDealerId
    /**
     * Shown name comes from the constructor or switchTo, never from the visit response.
     */
    private var dealerName: String? = initialDealerName
    /** The day of the open visit on screen; null for today's, until [switchTo] picks another. */
    private var visitDay: String? = null

    /** Every dealer with an open visit today. Re-fetched after an approve. */
    private val _openVisits = MutableStateFlow<List<OpenVisit>>(emptyList())
    val openVisits: StateFlow<List<OpenVisit>> = _openVisits.asStateFlow()

    /** The dealer whose open visit is currently on screen. */
    val currentDealerId: Long get() = dealerId

    private val _uiState = MutableStateFlow<BillingUiState>(BillingUiState.Loading)
    val uiState: StateFlow<BillingUiState> = _uiState.asStateFlow()

    /**
     * With one slot of buffer, tryEmit from non-suspending code succeeds even if the collector is
     * briefly busy. With no collector at all, the message is dropped because nothing is replayed.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    /** One emission to bounce to sign-in. */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    /** One emission when the screen is done: the day's visit was approved. */
    private val _closeRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val closeRequests: SharedFlow<Unit> = _closeRequests.asSharedFlow()

    init {
        // Both fetches run concurrently; neither waits on the other.
        load()
        loadOpenVisits()
    }

    /** Fire-and-forget refresh of [openVisits]. */
    private fun loadOpenVisits() {
        viewModelScope.launch {
            _openVisits.value = billingRepository.myOpenVisits()
        }
    }

    /**
     * Switches the screen to another open visit (dealer and day); a no-op for the
     * visit already shown.
     */
    fun switchTo(visit: OpenVisit) {
        // Re-picking the shown visit would otherwise reset the screen to Loading for nothing.
        if (visit.dealerId == dealerId && visit.visitDay == visitDay) return
        dealerId = visit.dealerId
        visitDay = visit.visitDay
        dealerName = visit.dealerName
        load()
    }

    fun load() {
        // Loading is set before the launch, so onRemove and onApprove bail out at their Success
        // cast until the fetch lands.
        _uiState.value = BillingUiState.Loading
        viewModelScope.launch {
            // Admin-ness is re-read on every load so price visibility never goes stale.
            val showPrices = sessionIdentity.isAdmin()
            when (val r = billingRepository.listVisit(dealerId, visitDay)) {
                is ApiResult.Success -> applyVisit(r.data, showPrices)
                is ApiResult.NetworkError -> _uiState.value = BillingUiState.Error(ErrorKind.Network)
                is ApiResult.HttpError -> {
                    // Bounce to sign-in only if the session really is gone.
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        _uiState.value = BillingUiState.Error(ErrorKind.Server)
                    }
                }
            }
        }
    }

    private fun applyVisit(v: VisitSummary, showPrices: Boolean) {
        _uiState.value = BillingUiState.Success(
            dealerName = dealerName,
            visitDay = v.visitDay,
            status = v.status,
            chargeCount = v.chargeCount,
            totalDisplay = v.totalDisplay,
            charges = v.charges,
            showPrices = showPrices,
        )
    }

    /**
     * Remove one charge. Ignored while a removal is already in flight and once
     * the visit is approved.
     */
    fun onRemove(chargeId: String) {
        val cur = _uiState.value as? BillingUiState.Success ?: return
        // There is a single removal slot for the whole screen, so only one charge can be removed
        // at a time, not one per row.
        if (cur.removingChargeId != null || cur.isApproved) return
        _uiState.value = cur.copy(removingChargeId = chargeId)
        viewModelScope.launch {
            when (val r = billingRepository.removeCharge(chargeId)) {
                is ApiResult.Success -> {
                    // load() replaces the state, which also clears the spinner.
                    load()
                }
                is ApiResult.NetworkError -> {
                    // The request never got through, so the row returns to rest with a toast.
                    (_uiState.value as? BillingUiState.Success)?.let {
                        // Re-read the live state rather than `cur`, because a reload may have
                        // replaced it meanwhile. If it is no longer Success, there is no spinner
                        // to clear.
                        _uiState.value = it.copy(removingChargeId = null)
                    }
                    _toast.tryEmit("Couldn't remove — check your connection")
                }
                is ApiResult.HttpError -> {
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        // Skip the toast and reload because the screen is leaving for sign-in.
                        return@launch
                    }
                    val message = when (r.message) {
                        "not_found" -> "Already removed"
                        "visit_void" -> "This visit was voided"
                        "visit_locked" -> "Today's billing is already approved"
                        else -> "Couldn't remove that charge"
                    }
                    _toast.tryEmit(message)
                    // The server's view differs from ours (already removed, voided or approved),
                    // so refetch. The new state also clears removingChargeId.
                    load()
                }
            }
        }
    }

    /**
     * Approve the whole visit. Requires a visit with charges that is neither
     * already approved nor being approved.
     */
    fun onApprove() {
        val cur = _uiState.value as? BillingUiState.Success ?: return
        // An empty visit is never sent. The server's "nothing_to_approve" covers a visit emptied
        // since the last fetch.
        if (cur.approving || cur.isApproved || cur.isEmpty) return
        _uiState.value = cur.copy(approving = true)
        viewModelScope.launch {
            when (val r = billingRepository.approveVisit(dealerId, visitDay)) {
                is ApiResult.Success -> {
                    // Reflect the new status immediately rather than on the next fetch.
                    (_uiState.value as? BillingUiState.Success)?.let {
                        // Only status and the flag change. Charges and totals stay as fetched
                        // until the next load.
                        _uiState.value = it.copy(status = r.data.status, approving = false)
                    }
                    // The approved visit has left today's open set.
                    loadOpenVisits()
                    _closeRequests.tryEmit(Unit)
                }
                is ApiResult.NetworkError -> {
                    // Nothing was approved, so the controls come back.
                    (_uiState.value as? BillingUiState.Success)?.let {
                        _uiState.value = it.copy(approving = false)
                    }
                    _toast.tryEmit("Couldn't approve — check your connection")
                }
                is ApiResult.HttpError -> {
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        return@launch
                    }
                    val message = when (r.message) {
                        "visit_locked" -> "Already approved"
                        "nothing_to_approve" -> "Nothing to approve"
                        "visit_void" -> "This visit was voided"
                        else -> "Couldn't approve"
                    }
                    _toast.tryEmit(message)
                    // Refetch so the status and charges match whatever made the server refuse.
                    load()
                }
            }
        }
    }

    /**
     * Both 401 and 403 only make the session suspect. Callers confirm with hasSession before
     * signing out; otherwise these show as a server error.
     */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)
}
