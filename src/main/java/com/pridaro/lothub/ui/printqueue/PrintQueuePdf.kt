package com.pridaro.lothub.ui.printqueue

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.IOException

/**
 * Combines rendered HTML documents into one print job per page size and hands
 * each job to the system print dialog.
 *
 * The combined HTML is written to internal storage, rendered by a WebView on the
 * main thread, and submitted through PrintManager. The WebView is held in
 * [inFlight] until its print job reports a terminal state or the poll gives up.
 */
object PrintQueuePdf {

    /**
     * Page-size spec for a combined job. [cssSize] drives the CSS `@page`
     * rule, the pixel dimensions size each `.page` element, and the mil
     * dimensions (thousandths of an inch) drive the print MediaSize.
     */
    data class PageSpec(
        val key: String,
        val cssSize: String,
        val widthPx: Int,
        val heightPx: Int,
        val mediaLabel: String,
        val widthMils: Int,
        val heightMils: Int,
    )

    val LETTER = PageSpec(
        key = "letter",
        cssSize = "letter",
        widthPx = 816,
        heightPx = 1056,
        mediaLabel = "Letter",
        widthMils = 8500,
        heightMils = 11000,
    )

    /**
     * Addendum label — 3.75" x 10.5".
     *
     * Dims: 3.75" = 3.75 * 96 = 360px, 10.5" = 10.5 * 96 = 1008px.
     */
    val ADDENDUM_LABEL = PageSpec(
        key = "addendum_label",
        cssSize = "3.75in 10.5in",
        widthPx = 360,
        heightPx = 1008,
        mediaLabel = "Addendum 3.75 × 10.5 in",
        widthMils = 3750,
        heightMils = 10500,
    )

    /**
     * Page specs are matched by key, not by object. Only "letter" uses the platform's NA_LETTER,
     * and every other key becomes a custom MediaSize with the key as its id.
     */
    internal fun mediaSizeOf(page: PageSpec): PrintAttributes.MediaSize =
        if (page.key == LETTER.key) {
            PrintAttributes.MediaSize.NA_LETTER
        } else {
            PrintAttributes.MediaSize(
                page.key,
                page.mediaLabel,
                page.widthMils,
                page.heightMils,
            )
        }

    /**
     * Joins the bodies of the given HTML documents into one document with the
     * page CSS for [page]. Returns an empty string when [htmls] is empty.
     */
    fun combineHtml(htmls: List<String>, page: PageSpec = LETTER): String {
        if (htmls.isEmpty()) return ""
        val pages = htmls.joinToString(separator = "") { html -> extractBody(html) }
        return buildString {
            append("<!doctype html><html><head><meta charset=\"utf-8\"><style>")
            append("@page{size:")
            append(page.cssSize)
            // Zero page margin matches the NO_MARGINS minimum set on the print attributes.
            append(";margin:0;}")
            append("html,body{margin:0;padding:0;background:#ffffff;}")
            append("*{box-sizing:border-box;}")
            // overflow:hidden clips anything larger than the page box, so one source document
            // never spills onto a second sheet.
            append(".page{position:relative;width:${page.widthPx}px;height:${page.heightPx}px;overflow:hidden;background:#ffffff;page-break-after:always;break-after:page;}")
            // Without this, the break after the final page could add a trailing blank sheet.
            append(".page:last-child{page-break-after:auto;break-after:auto;}")
            append("</style></head><body>")
            append(pages)
            append("</body></html>")
        }
    }

    /**
     * Returns the content between the opening `<body ...>` tag and the last
     * `</body>`. Returns the input unchanged if no usable body is found.
     */
    private fun extractBody(html: String): String {
        val bodyOpenStart = html.indexOf("<body")
        if (bodyOpenStart < 0) return html
        // If the opening tag has no '>', the check below fails and the full input is returned.
        val bodyOpenEnd = html.indexOf('>', bodyOpenStart)
        val bodyCloseStart = html.lastIndexOf("</body>")
        // The body must hold at least one character. For "<body>x</body>", the '>' is at 5 and
        // "</body>" at 7; since 7 > 6, "x" is returned. An empty "<body></body>" returns the whole
        // document instead.
        return if (bodyOpenEnd >= 0 && bodyCloseStart >= 0 && bodyCloseStart > bodyOpenEnd + 1) {
            html.substring(bodyOpenEnd + 1, bodyCloseStart)
        } else {
            html
        }
    }

    /**
     * Like [printCombined] but groups [docs] by [PageSpec] key, in first-seen
     * order, and prints each group as its own print job. When there is more
     * than one group, each job is named `"${jobName} — <media label>"`.
     */
    fun printGrouped(context: Context, docs: List<Pair<String, PageSpec>>, jobName: String) {
        if (docs.isEmpty()) return
        // groupBy keeps first-seen key order. Each group takes its PageSpec from its first
        // document, so a later spec with the same key but other dimensions is ignored.
        val groups = docs.groupBy { it.second.key }
        val multi = groups.size > 1
        groups.values.forEach { group ->
            val page = group.first().second
            val name = if (multi) "$jobName — ${page.mediaLabel}" else jobName
            printCombined(context, group.map { it.first }, name, page)
        }
    }

    private const val TAG = "PrintQueuePdf"
    private const val JOB_DIR = "print_jobs"
    private const val JOB_POLL_INTERVAL_MS = 1_000L
    private const val JOB_POLL_MAX_ATTEMPTS = 120

    /**
     * WebViews whose print jobs are still running. Held strongly so a WebView
     * is not collected before its print job has finished with it.
     */
    private val inFlight = mutableListOf<WebView>()

    /**
     * Builds one combined document from [htmls] and submits it through
     * [PrintManager.print]. Runs on the main thread, posting there if needed.
     */
    fun printCombined(context: Context, htmls: List<String>, jobName: String, page: PageSpec = LETTER) {
        val combined = combineHtml(htmls, page)
        // Blank only when htmls is empty, since any non-empty list produces the head and style.
        if (combined.isBlank()) return
        val run = Runnable {
            val staged: File? = try {
                stage(context, combined)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stage print document for '$jobName'", e)
                null
            }
            if (staged == null) return@Runnable

            val webView = WebView(context)
            webView.settings.javaScriptEnabled = false
            webView.settings.loadsImagesAutomatically = true
            webView.settings.blockNetworkLoads = true
            // Needed to load the staged document through a file:// URL.
            webView.settings.allowFileAccess = true
            // Registered only after staging, so stage() still sees an empty list when no other job
            // is running.
            inFlight.add(webView)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    try {
                        val printManager =
                            context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val adapter = webView.createPrintDocumentAdapter(jobName)
                        val attrs = PrintAttributes.Builder()
                            .setMediaSize(mediaSizeOf(page))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build()
                        val job = printManager.print(jobName, adapter, attrs)
                        // Clean up only after the job leaves the queue, bounded
                        // by a finite poll — a job that never starts must not
                        // pin the WebView forever.
                        pollUntilDone(webView, job, staged)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to submit print job '$jobName'", e)
                        // Nothing was queued, so resources are released right away instead of
                        // polling.
                        cleanUp(webView, staged)
                    }
                }
            }
            webView.loadUrl("file://${staged.absolutePath}")
        }
        // WebView must be created and used on the main thread. On that thread this runs
        // synchronously; otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run()
        } else {
            Handler(Looper.getMainLooper()).post(run)
        }
    }

    @Throws(IOException::class)
    private fun stage(context: Context, combined: String): File {
        val root = File(context.filesDir, JOB_DIR)
        root.mkdirs()
        if (inFlight.isEmpty()) {
            // Nothing is mid-flight: clear leftovers from earlier jobs. Never
            // while a job is in flight — its files belong to that WebView.
            // Failures are ignored.
            root.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        }
        // Identical combined HTML always maps to the same directory and file. toUInt keeps the
        // hash name free of a minus sign, so a hash of -1 gives "job-4294967295-<length>".
        val jobDir = File(root, "job-${combined.hashCode().toUInt()}-${combined.length}")
        jobDir.mkdirs()
        val staged = File(jobDir, "doc.html")
        staged.writeText(combined)
        return staged
    }

    /**
     * Releases the WebView and deletes the staged document once the print job
     * reaches a terminal state, or after [JOB_POLL_MAX_ATTEMPTS] polls.
     */
    private fun pollUntilDone(
        webView: WebView,
        job: PrintJob?,
        staged: File,
        attempt: Int = 0,
    ) {
        // A null job is treated as finished and cleaned up at once.
        val done = job == null || job.isCompleted || job.isFailed || job.isCancelled
        // 120 attempts at 1,000 ms each give up after about two minutes.
        if (done || attempt >= JOB_POLL_MAX_ATTEMPTS) {
            cleanUp(webView, staged)
            return
        }
        Handler(Looper.getMainLooper()).postDelayed(
            { pollUntilDone(webView, job, staged, attempt + 1) },
            JOB_POLL_INTERVAL_MS,
        )
    }

    internal fun cleanUp(webView: WebView, staged: File?) {
        inFlight.remove(webView)
        webView.destroy()
        // Deletes this job's staging directory; other in-flight jobs keep theirs.
        if (staged != null) {
            runCatching {
                // Removes the whole per-job directory, and falls back to the file alone if it has
                // no parent.
                staged.parentFile?.deleteRecursively() ?: staged.delete()
            }
        }
    }

    /**
     * Prints a diagnostic test label at 3.75" × 10.5" with the [ADDENDUM_LABEL]
     * page size: a border flush with the label edge, 1-inch black rules at two
     * corners, and the intended dimensions called out in text.
     */
    fun printTestLabel(context: Context) {
        val w = ADDENDUM_LABEL.widthPx
        val h = ADDENDUM_LABEL.heightPx
        val body = buildString {
            append("<div class=\"page\">")
            // 1-inch rules at the top-left and bottom-right corners.
            append("<div style=\"position:absolute;left:0;top:0;width:96px;height:8px;background:#000;\"></div>")
            append("<div style=\"position:absolute;left:0;top:0;width:8px;height:96px;background:#000;\"></div>")
            append("<div style=\"position:absolute;right:0;bottom:0;width:96px;height:8px;background:#000;\"></div>")
            append("<div style=\"position:absolute;right:0;bottom:0;width:8px;height:96px;background:#000;\"></div>")
            // box-sizing:border-box from the combined style keeps this 2px border inside the
            // 360×1008 page box.
            append("<div style=\"position:absolute;left:0;top:0;width:${w}px;height:${h}px;")
            append("border:2px solid #000;\"></div>")
            append("<div style=\"position:absolute;left:0;top:140px;width:${w}px;text-align:center;")
            append("font-family:Helvetica,Arial,sans-serif;font-size:20px;font-weight:700;\">")
            append("LOT HUB TEST LABEL</div>")
            append("<div style=\"position:absolute;left:0;top:180px;width:${w}px;text-align:center;")
            append("font-family:Helvetica,Arial,sans-serif;font-size:14px;line-height:1.5;\">")
            append("Should measure<br>3.75 in wide<br>10.5 in tall<br><br>")
            append("Each black rule<br>should be exactly<br>1 inch long<br><br>")
            append("The border should sit<br>flush with the label edge</div>")
            append("</div>")
        }
        // Only the body content survives combineHtml, which adds the @page and .page styles for
        // ADDENDUM_LABEL.
        val html = "<!doctype html><html><body>$body</body></html>"
        printCombined(context, listOf(html), "Lot Hub test label", ADDENDUM_LABEL)
    }
}
