package com.pridaro.lothub.ui.stores

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.model.Profile
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.ui.common.ErrorKind

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Loads the signed-in user's profile and their dealerships.
 *
 * When stores are available, the dealership the user used most recently (persisted
 * on-device by UiPrefs) is preselected, provided it is still in the list; otherwise
 * the list's first store is selected.
 *
 * The header greets with the user's first name, built from the profile's FullName,
 * or falls back to a generic greeting.
 */
class StoresViewModel(
    private val storesRepository: StoresRepository,
    private val authRepository: AuthRepository,
    private val carSyncStatusStore: CarSyncStatusStore,
    private val uiPrefs: UiPrefs,
    private val billingRepository: BillingRepository? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow<StoresUiState>(StoresUiState.Loading)
    val uiState: StateFlow<StoresUiState> = _uiState.asStateFlow()

    /**
     * How many queue entries the operator must act on. Two cases:
     *   1. NEEDS_ATTENTION entries.
     *   2. QUEUED / UPLOADING entries that look stuck: the status hasn't been touched
     *      for [STALLED_AFTER_MS] AND [CarSyncStatusStore.progress] has no entry for it.
     * Re-evaluated every [STALL_CHECK_MS] by the ticker below, because the staleness
     * test can flip to true with no status/progress emission to drive a recompute.
     */
    val syncNeedsAttentionCount: StateFlow<Int> = combine(
        carSyncStatusStore.statuses,
        carSyncStatusStore.progress,
        flow { while (true) { emit(Unit); delay(STALL_CHECK_MS) } },
    ) { statuses, progress, _ ->
        val now = System.currentTimeMillis()
        statuses.count { (id, st) ->
            when (st.state) {
                SyncState.NEEDS_ATTENTION -> true
                // Stuck means updatedAt is set (> 0), untouched for over 30 minutes and absent
                // from progress. For example, an UPLOADING entry last updated 31 minutes ago with
                // no progress entry is counted; at 29 minutes, or with progress, it is not.
                SyncState.QUEUED, SyncState.UPLOADING ->
                    st.updatedAt > 0 && now - st.updatedAt > STALLED_AFTER_MS && id !in progress
                else -> false
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** The signed-in operator's visits still awaiting dealer approval. */
    private val _unapprovedVisits = MutableStateFlow(0)
    val unapprovedVisits: StateFlow<Int> = _unapprovedVisits.asStateFlow()

    /** Emits when a 401/403 finds no session left, or on sign-out. */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    init { load(); refreshUnapprovedVisits() }

    /**
     * Re-read the signed-in user's unapproved-visit count
     * (BillingRepository.myUnapprovedVisitCount). Without a billing repository
     * nothing is fetched.
     */
    fun refreshUnapprovedVisits() {
        // With no billing repository the count stays at its initial 0.
        val billing = billingRepository ?: return
        viewModelScope.launch { _unapprovedVisits.value = billing.myUnapprovedVisitCount() }
    }

    fun load() {
        _uiState.value = StoresUiState.Loading
        viewModelScope.launch {
            // Fire the two independent reads concurrently.
            val profileDeferred = async { storesRepository.fetchProfile() }
            val storesDeferred = async { storesRepository.fetchStores() }
            // Both results are awaited before the auth check, so a failure in either one can
            // trigger sign-out.
            val profileResult = profileDeferred.await()
            val storesResult = storesDeferred.await()

            // A 401/403 from either call signs out only when no session is left. If one remains,
            // the stores result falls through to the `when` below, so a stores 401/403 shows a
            // Server error and a profile 401/403 only drops the greeting.
            if ((isAuthGone(profileResult) || isAuthGone(storesResult)) && !authRepository.hasSession()) {
                // With the buffer of 1, tryEmit succeeds without suspending while a collector is
                // busy. With no collector the event is not kept, because replay is 0.
                _signedOut.tryEmit(Unit)
                return@launch
            }

            when (storesResult) {
                is ApiResult.Success -> {
                    val greeting = buildGreeting(profileResult)
                    val items = storesResult.data.map {
                        StoreUi(it.dealerId, it.dealerName, it.dealerType)
                    }
                    // An empty list gives Empty rather than a Success with nothing to select.
                    _uiState.value = if (items.isEmpty()) {
                        StoresUiState.Empty
                    } else {
                        // Preselect the dealership the user last used, validated against the
                        // live list; a missing or unknown id falls back to the first store.
                        val remembered = uiPrefs.lastDealerId
                        // The remembered id is used only if it is still in the live list. A stale
                        // id falls back to the first store, so `selected` is always one of
                        // `items`.
                        val selected = items.firstOrNull { remembered != null && it.dealerId == remembered }
                            ?.dealerId ?: items.first().dealerId
                        StoresUiState.Success(greeting, items, selected)
                    }
                }
                // Network / HTTP failures are distinct from "no stores": they show an error
                // state whose kind drives the message, not an empty list.
                is ApiResult.NetworkError -> _uiState.value =
                    StoresUiState.Error(ErrorKind.Network)
                is ApiResult.HttpError -> _uiState.value =
                    StoresUiState.Error(ErrorKind.Server)
            }
        }
    }

    /** Persist the store the user just used for next launch. */
    fun rememberStore(dealerId: Long) { uiPrefs.lastDealerId = dealerId }

    /** Clear credentials; the nav graph returns to sign-in when [signedOut] emits. */
    fun signOut() {
        authRepository.signOut()
        // Credentials are cleared before emitting, so a collector that navigates away finds no
        // session.
        _signedOut.tryEmit(Unit)
    }

    /**
     * Build a header greeting from the profile. A successful profile yields
     * "Hi, <FirstName>" when FullName parses; any other outcome (missing FullName, error) yields
     * the generic "Welcome back".
     */
    private fun buildGreeting(profileResult: ApiResult<Profile?>): String {
        val fullName = (profileResult as? ApiResult.Success)?.data?.fullName
        // Takes the text before the first space after trimming: " Ada Lovelace " gives "Ada", and
        // a name with no space is used whole. A blank or all-space name becomes null.
        val first = fullName?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }
        return if (first != null) "Hi, $first" else "Welcome back"
    }

    /**
     * 401 and 403 are both treated as a possible lost session.
     */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)

    private companion object {
        /** How often stuck-entry detection re-evaluates (the status/progress flows can't). */
        const val STALL_CHECK_MS = 60_000L

        /** 30 min untouched with no progress counts as stuck. */
        const val STALLED_AFTER_MS = 30 * 60_000L
    }
}
