package com.pridaro.lothub.ui.inventory.report

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.pridaro.lothub.data.model.Vehicle
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale

/**
 * Renders a [ReportData] into a US-Letter portrait PDF using android.graphics.pdf.PdfDocument.
 * Layout:
 *
 *  - two-column flow (column 1 top→bottom, then column 2) continuing across pages
 *  - a vehicle's identity rows move to the next column/page as a group rather than being split;
 *    note lines flow one at a time
 *  - report header on the first page; footer (dealership + "Page N of M") on every page
 *  - each note as a wrapped paragraph ("{timestamp} — {author}: {note}")
 *
 * Uses the regular sans-serif and monospace typefaces.
 */
object ReportPdfRenderer {

    // --- Page geometry (PDF points) ---
    private const val PAGE_W = 612
    private const val PAGE_H = 792
    private const val MARGIN_L = 44f
    private const val MARGIN_R = 44f
    private const val MARGIN_TOP = 46f
    private const val MARGIN_BOTTOM = 52f

    private const val CONTENT_LEFT = MARGIN_L
    private const val CONTENT_RIGHT = PAGE_W - MARGIN_R
    private const val CONTENT_WIDTH = CONTENT_RIGHT - CONTENT_LEFT
    private const val CONTENT_TOP = MARGIN_TOP
    private const val CONTENT_BOTTOM = PAGE_H - MARGIN_BOTTOM

    /** Two-column flow: GUTTER splits the content area into two COLUMN_WIDTH columns. */
    private const val GUTTER = 22f
    /**
     * (612 - 44 - 44 - 22) / 2 = 251 points per column. The right column starts at 44 + 251 + 22 =
     * 317.
     */
    private const val COLUMN_WIDTH = (CONTENT_WIDTH - GUTTER) / 2f
    /** Indent of note lines within a card. */
    private const val NOTE_INDENT = 16f

    private const val COL_LEFT_X = CONTENT_LEFT
    private const val COL_LEFT_RIGHT = CONTENT_LEFT + COLUMN_WIDTH
    private const val COL_RIGHT_X = CONTENT_LEFT + COLUMN_WIDTH + GUTTER
    private const val COL_RIGHT_RIGHT = CONTENT_RIGHT

    // --- Type (points) + colors ---
    private val ink = Color.rgb(17, 17, 17)
    private val gray = Color.rgb(90, 90, 90)
    private val faint = Color.rgb(130, 130, 130)

    private fun paint(size: Float, color: Int, typeface: Typeface): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        this.typeface = typeface
    }

    private val titlePaint = paint(17f, ink, Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
    private val metaPaint = paint(9.5f, gray, Typeface.DEFAULT)
    private val identityPaint = paint(11.5f, ink, Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
    private val subIdentityPaint = paint(9.5f, gray, Typeface.DEFAULT)
    private val vinSubPaint = paint(9.5f, gray, Typeface.MONOSPACE)
    private val needsPhotosPaint = paint(9.5f, ink, Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
    private val hasPhotosPaint = paint(9.5f, gray, Typeface.DEFAULT)
    private val notePaint = paint(9.5f, ink, Typeface.DEFAULT)
    private val noNotesPaint = paint(9.5f, faint, Typeface.create(Typeface.DEFAULT, Typeface.ITALIC))
    private val footerPaint = paint(8f, faint, Typeface.DEFAULT)
    private val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(220, 220, 220)
        strokeWidth = 0.7f
    }

    /**
     * One laid-out line, recorded in a pre-pass so the "Page N of M" footer, which needs the
     * final page count, can be drawn once every page has been laid out.
     */
    private class Ln(val text: String, val paint: Paint, val x: Float, var y: Float, val x2: Float = 0f)

    private const val SEP = "  ·  "

    /** Word-wrap [text] to [maxWidth] points. No hyphenation; over-long words are split by character. */
    private fun wrap(text: String, p: Paint, maxWidth: Float): List<String> {
        val words = text.trim().split(Regex("\\s+"))
        // Splitting an empty or blank string gives [""], so this early return keeps blank input to
        // exactly one empty line.
        if (text.trim().isEmpty()) return listOf("")
        val out = mutableListOf<String>()
        var line = StringBuilder()
        for (w in words) {
            val candidate = if (line.isEmpty()) w else "$line $w"
            if (p.measureText(candidate) <= maxWidth) {
                line = StringBuilder(candidate)
            } else {
                if (line.isNotEmpty()) out.add(line.toString())
                line = StringBuilder()
                if (p.measureText(w) <= maxWidth) {
                    line = StringBuilder(w)
                } else {
                    // Single word wider than the column: split as a last resort,
                    // one character at a time.
                    var chunk = StringBuilder()
                    for (c in w) {
                        if (p.measureText("$chunk$c") <= maxWidth) chunk.append(c)
                        else { if (chunk.isNotEmpty()) out.add(chunk.toString()); chunk = StringBuilder().append(c) }
                    }
                    // The leftover characters become the open line, so the following words can
                    // join it.
                    line = chunk
                }
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        // This guarantees at least one line, so callers always place something.
        return out.ifEmpty { listOf("") }
    }

    private fun lineHeight(p: Paint): Float {
        val m = p.fontMetrics
        // 1.12 adds 12% leading over the font's ascent + descent.
        return (-m.ascent + m.descent) * 1.12f
    }

    /** Year, make, model and trim, or "Vehicle" when all are missing. */
    private fun identityLine(v: Vehicle): String =
        buildString {
            v.year?.let { append(it).append(' ') }
            v.make?.let { append(it.trim()).append(' ') }
            v.model?.let { append(it.trim()).append(' ') }
            v.trimOrNull?.let { append(it) }
        }.trim().ifBlank { "Vehicle" }

    private fun stockLabel(v: Vehicle): String = "Stock #" + (v.stockNumber?.trim()?.takeIf { it.isNotBlank() } ?: "—")
    private fun colorValue(v: Vehicle): String = v.extColor?.trim()?.takeIf { it.isNotBlank() } ?: "—"
    private fun vinValue(v: Vehicle): String = v.vin?.trim()?.takeIf { it.isNotBlank() } ?: "—"
    private fun photoStatusText(v: Vehicle): String =
        if (v.needsPhotos) "NEEDS PHOTOS" else "${v.photoCount ?: 0} photos"

    private fun daysInStockText(v: Vehicle): String? =
        v.daysInStock?.let { d -> if (d == 1) "1 day in stock" else "$d days in stock" }

    private fun headerTitleLine(v: Vehicle): String = "${stockLabel(v)}$SEP${identityLine(v)}"

    /** Marker for a horizontal rule from x to x2 at y, drawn with rulePaint. */
    private const val RULE = "::RULE::"

    fun render(context: Context, data: ReportData): File {
        val doc = PdfDocument()

        // ---- Pre-pass: lay out every line with absolute coordinates, two-column ----
        // pages[p] holds a page's text lines; rules ride in the same list as RULE-marked
        // entries drawn from x to x2 at y.
        val pages = mutableListOf<MutableList<Ln>>()
        var cur = mutableListOf<Ln>().also { pages.add(it) }
        var y = CONTENT_TOP
        var col = 0 // 0 = left column, 1 = right column
        var x = COL_LEFT_X
        var colRight = COL_LEFT_RIGHT
        var columnsTop = CONTENT_TOP

        fun newPage() { cur = mutableListOf<Ln>().also { pages.add(it) }; col = 0; x = COL_LEFT_X; colRight = COL_LEFT_RIGHT; columnsTop = CONTENT_TOP; y = CONTENT_TOP }

        fun newColumn() {
            // The right column restarts at columnsTop, not CONTENT_TOP, so on the first page both
            // columns begin just under the header rule.
            if (col == 0) { col = 1; x = COL_RIGHT_X; colRight = COL_RIGHT_RIGHT; y = columnsTop }
            else newPage()
        }

        /** Draw one already-broken line at the current position, then advance; moves to the next column first if it would overflow. */
        fun place(text: String, p: Paint, indent: Float = 0f) {
            val h = lineHeight(p)
            if (y + h > CONTENT_BOTTOM) newColumn()
            // Ascent is negative, so subtracting it puts the baseline below the line's top y.
            cur.add(Ln(text, p, x + indent, y - p.fontMetrics.ascent))
            y += h
        }

        /**
         * Draw one line with x walked across it in several styles (e.g. color in gray + monospace VIN)
         * on a shared baseline; moves to the next column first if it would overflow.
         */
        fun placeRow(segments: List<Pair<String, Paint>>, indent: Float = 0f) {
            val h = segments.maxOf { lineHeight(it.second) }
            if (y + h > CONTENT_BOTTOM) newColumn()
            // All segments share the baseline set by the largest ascent, so mixed sizes and
            // typefaces line up.
            val baseline = y + segments.maxOf { -it.second.fontMetrics.ascent }

            var cx = x + indent
            for ((t, p) in segments) {
                cur.add(Ln(t, p, cx, baseline))
                cx += p.measureText(t)
            }
            y += h
        }

        // Header lines skip the overflow check and span the full content width from CONTENT_LEFT.
        // They are only placed at the top of the first page.
        fun placeHeader(text: String, p: Paint) {
            val h = lineHeight(p)
            cur.add(Ln(text, p, CONTENT_LEFT, y - p.fontMetrics.ascent))
            y += h
        }

        // --- Report header ---
        placeHeader("Vehicle Notes Report", titlePaint)
        y += 3f
        placeHeader(data.dealership, metaPaint)
        placeHeader("Generated ${formatGeneratedCentral(data.generatedAtEpochMillis)}", metaPaint)
        placeHeader("Filters: ${data.filterSummary}", metaPaint)
        // Count summary: "{n} vehicle(s)" plus "  ·  {n} need(s) photos" when any are flagged.
        val needingPhotos = data.vehicles.count { it.needsPhotos }
        val countLine = buildString {
            append(data.vehicles.size).append(" vehicle").append(if (data.vehicles.size == 1) "" else "s")
            if (needingPhotos > 0) {
                append("${SEP}").append(needingPhotos).append(" need").append(if (needingPhotos == 1) "s" else "").append(" photos")
            }
        }
        placeHeader(countLine, metaPaint)

        // --- Single report-header separator, then two columns continue below it ---
        y += 6f
        cur.add(Ln(RULE, rulePaint, CONTENT_LEFT, y, CONTENT_RIGHT))
        y += 10f
        // Only the first page's columns start below the report header. newPage resets columnsTop
        // to CONTENT_TOP, so later pages start at the top margin.
        columnsTop = y
        col = 0; x = COL_LEFT_X; colRight = COL_LEFT_RIGHT

        // --- Vehicle cards ---
        data.vehicles.forEachIndexed { index, v ->
            // Identity rows: stock + YMMT header, color/VIN, then photo status and days in stock.
            val idRows = mutableListOf<List<Pair<String, Paint>>>()
            for (w in wrap(headerTitleLine(v), identityPaint, COLUMN_WIDTH))
                idRows.add(listOf(w to identityPaint))
            // Color + a monospace "VIN {vin}" on one line when they fit; else each wraps on its own
            val colorText = colorValue(v)
            val vinText = "VIN ${vinValue(v)}"
            val lead = colorText + SEP
            // The widths are measured with separate paints because the VIN uses the monospace
            // face.
            if (subIdentityPaint.measureText(lead) + vinSubPaint.measureText(vinText) <= COLUMN_WIDTH) {
                idRows.add(listOf(lead to subIdentityPaint, vinText to vinSubPaint))
            } else {
                for (w in wrap(colorText, subIdentityPaint, COLUMN_WIDTH)) idRows.add(listOf(w to subIdentityPaint))
                idRows.add(listOf(vinText to vinSubPaint))
            }
            val flagSegs = mutableListOf(photoStatusText(v) to (if (v.needsPhotos) needsPhotosPaint else hasPhotosPaint))
            daysInStockText(v)?.let { flagSegs.add((SEP + it) to hasPhotosPaint) }
            idRows.add(flagSegs)

            // Keep the identity group whole: move it to the next column when it won't fit below.
            val identityHeight = idRows.sumOf { row -> row.maxOf { lineHeight(it.second).toDouble() } }.toFloat()
            // The y > columnsTop check stops a group taller than a whole column from hopping
            // columns forever. At a column top the group is placed anyway, and placeRow then
            // breaks it row by row.
            if (y + identityHeight > CONTENT_BOTTOM && y > columnsTop) {
                newColumn()
            }
            for (row in idRows) placeRow(row)

            val notes = data.notesFor(v)
            val noteText = notePaint
            if (notes.isEmpty()) {
                place("No notes", noNotesPaint, NOTE_INDENT)
            } else {
                for (n in notes) {
                    val ts = formatNoteTimestampCentral(n.createdAt)
                    val author = n.authorName?.trim()?.takeIf { it.isNotBlank() }
                    val tail = if (author != null) "$ts — $author: " else "$ts — "
                    val full = "$tail${n.body.trim().replace(Regex("\\s+"), " ")}"
                    // The wrap width is reduced by the indent so indented note lines stay inside
                    // the column.
                    for (w in wrap(full, noteText, COLUMN_WIDTH - NOTE_INDENT)) place(w, noteText, NOTE_INDENT)
                }
            }

            // Inter-card hairline drawn within the current column. Never trailing — nothing
            // follows the last card.
            if (index < data.vehicles.size - 1) {
                y += 5f
                // The hairline is skipped when it would reach into the bottom margin. y still
                // advances, so the next card's fit check moves it to the next column.
                if (y + 8f <= CONTENT_BOTTOM) cur.add(Ln(RULE, rulePaint, x, y, colRight))
                y += 8f
            }
        }

        // ---- Render: fill each buffered page with its content and footer ----
        val total = pages.size
        pages.forEachIndexed { i, lines ->
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, i + 1).create()
            val page = doc.startPage(pageInfo)
            val canvas = page.canvas

            // RULE entries are matched by reference to the constant, so a note whose text merely
            // equals "::RULE::" is still drawn as text.
            for (l in lines) {
                // The RULE marker (by identity) is a horizontal line at y; anything else is text at a baseline.
                if (l.text === RULE) canvas.drawLine(l.x, l.y, l.x2, l.y, l.paint) else canvas.drawText(l.text, l.x, l.y, l.paint)
            }

            // Footer: dealership + Page N of M.
            val footerY = PAGE_H - MARGIN_BOTTOM + 22f
            canvas.drawText(data.dealership, CONTENT_LEFT, footerY, footerPaint)
            val pageLabel = "Page ${i + 1} of $total"
            val w = footerPaint.measureText(pageLabel)
            canvas.drawText(pageLabel, CONTENT_RIGHT - w, footerY, footerPaint)

            doc.finishPage(page)
        }

        // FileOutputStream truncates an existing file, so a second report for the same dealership
        // and day replaces the first.
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        val file = File(dir, reportFileName(data.dealership, data.generatedAtEpochMillis))
        FileOutputStream(file).use { doc.writeTo(it) }
        // The document is closed only after writeTo, because its pages must still be open for
        // writing.
        doc.close()
        return file
    }

    /**
     * "<dealership>-notes-report-<yyyy-MM-dd>.pdf" (Central date), with the dealership reduced to
     * letters, digits, spaces, '_' and '-', whitespace runs turned into '-', at most 60 characters,
     * all lowercased.
     */
    fun reportFileName(dealership: String, epochMillis: Long): String {
        // The date is taken in CENTRAL_ZONE, so the filename matches the Central "Generated" date
        // rather than the device zone.
        val date = Instant.ofEpochMilli(epochMillis).atZone(CENTRAL_ZONE).toLocalDate().toString()
        val slug = dealership.trim().ifBlank { "Dealership" }
            .replace(Regex("[^A-Za-z0-9 _-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(60)
            .ifBlank { "Dealership" }
        // Locale.US keeps lowercasing stable, unaffected by locale rules such as Turkish dotted
        // and dotless i.
        return "$slug-notes-report-$date.pdf".lowercase(Locale.US)
    }
}
