package com.pridaro.lothub.ui.printqueue

import android.content.Context
import com.pridaro.lothub.data.net.ApiResult

/** Renders every doc in selection order and hands the rendered pages,
 *  each with its page spec, to PrintQueuePdf.printGrouped. */
private class PrintDocsJob(
    private val docs: List<DocRenderJob>,
    private val model: PrintQueueViewModel,
    private val context: Context,
    private val jobName: String,
) {
    /**
     * Renders docs one by one; the print only goes ahead if at least one doc rendered.
     */
    suspend operator fun invoke() {
        try {
            val pairs = ArrayList<Pair<String, PrintPageSpec>>(docs.size)
            var failed = 0
            // Distinct reason codes across the whole batch, so the user
            // sees one explanation per distinct reason, not one line per doc.
            val errorCodes = LinkedHashSet<String>()
            docs.forEachIndexed { index, doc ->
                when (val r = model.repository.renderDocumentHtml(doc.templateId, doc.postingId, doc.buyersGuideOverrideId, doc.docType)) {
                    is ApiResult.Success -> pairs += r.data to model.pageSpecFor(doc.docType)
                    // Render failed for this one doc. Skip it rather than
                    // killing the whole batch — one bad doc shouldn't
                    // block printing the rest. The reason code is collected
                    // and surfaced in the final summary; a blank code falls
                    // back to "render_failed".
                    is ApiResult.HttpError -> {
                        // failed counts docs but errorCodes keeps distinct codes, so three
                        // failures can yield one code.
                        failed++
                        errorCodes += r.message.ifBlank { "render_failed" }
                        // Keep the queue UI in sync: on an addendum
                        // "msrp_changed", mark the posting right away.
                        if (doc.docType == "addendum" && r.message == "msrp_changed") {
                            model.markMsrpChanged(doc.postingId)
                        }
                    }
                    is ApiResult.NetworkError -> { failed++; errorCodes += "network" }
                }
                // Progress advances after every doc, rendered or not, so done ends equal to
                // docs.size.
                model._renderState.value = PrintRenderState.Rendering(index + 1, docs.size)
            }
            // Error state only when no doc rendered; a partial success still prints the rest.
            if (pairs.isEmpty()) {
                model._renderState.value = PrintRenderState.Error(
                    model.renderFailureMessage(errorCodes)
                        ?: "Couldn't prepare any documents to print. Please try again.",
                )
                return
            }

            PrintQueuePdf.printGrouped(context, pairs, jobName)
            // Idle is set only after printGrouped returns, replacing the last Rendering progress.
            model._renderState.value = PrintRenderState.Idle
            // When no specific message exists, the toast falls back to the skipped count.
            if (failed > 0) {
                val specific = model.renderFailureMessage(errorCodes)
                model._toast.tryEmit(
                    if (specific != null) "Printed the rest. $specific"
                    else "Printed. Skipped $failed document${if (failed == 1) "" else "s"} that couldn't be prepared",
                )
            }
        } finally {
            // Runs on every exit: after printing, after the all-failed return, and on exceptions
            // or cancellation.
            model.printing = false
        }
    }
}
