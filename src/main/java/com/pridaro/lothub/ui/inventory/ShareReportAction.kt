package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.model.DealerReportRepository
import com.pridaro.lothub.data.model.StoreContact
import com.pridaro.lothub.data.net.ApiResult

/**
 * "Share Report". Fetches the selected dealer's report link, appends the current filter
 * query so the recipient sees the same slice, and stages it as a [ShareReportLink] for the
 * UI to share.
 *
 * - On success we stage the link and CLEAR the sharing state.
 * - On an HTTP error with a dead session → sign out; otherwise SURFACE an error and never
 *   stage a link.
 */
internal class ShareReportAction internal constructor(
    private val model: InventoryViewModel,
    private val filters: ReportShareFilters,
    private val storeName: String,
    private val recipients: List<StoreContact>,
) {
    /**
     * Every outcome resets isSharing to false, and only Success emits a link, so an error never
     * comes with a staged link.
     */
    suspend fun share() {
        val api = model.dealerReportRepository.shareLink(model.dealerId)
        when (api) {
            is ApiResult.Success -> {
                val qs = filters.toQuery()
                // With a query "make=ford", the link becomes "<link>&make=ford". With an empty
                // query, the link is used unchanged.
                val url = if (qs.isEmpty()) api.data else "${api.data}&$qs"
                // Sharing state is cleared before the link is emitted.
                model._shareReport.value =
                    model._shareReport.value.copy(isSharing = false, error = null)
                // Stage the link for the UI to share.
                model._shareReportLink.tryEmit(
                    ShareReportLink(url, storeName, filters.summary(), recipients),
                )
            }
            is ApiResult.NetworkError ->
                model._shareReport.value = model._shareReport.value.copy(
                    isSharing = false,
                    error = "Couldn't reach the hub. Check your connection and try again.",
                )
            is ApiResult.HttpError -> when {
                // Auth rejected and the session is gone → sign out.
                model.isAuthGone(api) && !model.authRepository.hasSession() -> {
                    // No error text is set here, because the sign-out signal that follows replaces
                    // it.
                    model._shareReport.value =
                        model._shareReport.value.copy(isSharing = false)
                    model._signedOut.tryEmit(Unit)
                }
                // The hub reports no link for this store.
                api.message == "no_link" ->
                    model._shareReport.value = model._shareReport.value.copy(
                        isSharing = false,
                        error = "This store's report link is not available right now. Try again, or ask an admin to check it in the hub under Dealers, Settings.",
                    )
                else ->
                    model._shareReport.value = model._shareReport.value.copy(
                        isSharing = false,
                        error = "Couldn't get the report link (${api.message}).",
                    )
            }
        }
    }
}
