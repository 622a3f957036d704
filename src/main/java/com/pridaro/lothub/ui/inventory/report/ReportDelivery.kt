/*
 * Sends an already rendered PDF out of the app in one of two ways. share wraps an ACTION_SEND
 * intent that carries a FileProvider content URI in a system chooser. print gives the system
 * PrintManager a private adapter, with US Letter as the starting paper size. Both paths depend on
 * a FileProvider whose authority is the package name plus ".fileprovider" and which can serve the
 * file's folder. The adapter does no layout work; it reports an unknown page count and copies the
 * file's bytes into whatever descriptor the framework passes to onWrite.
 */
package com.pridaro.lothub.ui.inventory.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Hands a finished PDF off to either the system print framework or the share sheet.
 */
object ReportDelivery {

    /**
     * getUriForFile resolves the provider by this exact string, so it must match the authority the
     * provider is declared under.
     */
    private fun authority(context: Context) = "${context.packageName}.fileprovider"

    /**
     * Open the standard Android chooser and hand off the PDF; the user picks
     * the delivery target.
     */
    fun share(context: Context, file: File, subject: String) {
        val uri = FileProvider.getUriForFile(context, authority(context), file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TITLE, file.name)
            // The read grant lets the receiving app open the content URI, which it could not reach
            // through a plain file path.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Share report").apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a context that is not an Activity requires NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    /**
     * Hand the PDF to the system print framework. The user picks a printer in the
     * framework's own print sheet — we just supply the adapter that streams the file bytes.
     */
    fun print(context: Context, file: File, jobName: String) {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(
            jobName,
            FilePrintDocumentAdapter(file, jobName),
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                .build(),
        )
    }

    /** Streams a pre-rendered PDF file to the print framework's ParcelFileDescriptor. */
    private class FilePrintDocumentAdapter(
        private val file: File,
        private val jobName: String,
    ) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            // A cancelled layout must end in onLayoutCancelled and nothing else.
            if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            // The second argument reports whether the layout changed, which happens whenever the
            // attributes differ, so the framework asks for a fresh write.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) {
            try {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        val buf = ByteArray(16 * 1024)
                        // Copies in 16 KiB chunks and checks for cancellation before each read, so
                        // a cancel takes effect within one chunk.
                        while (true) {
                            if (cancellationSignal?.isCanceled == true) {
                                // Returning here skips onWriteFinished, and the use blocks still
                                // close both streams.
                                callback.onWriteCancelled(); return
                            }
                            // read returns -1 at end of stream, which ends the copy.
                            val n = input.read(buf); if (n < 0) break
                            output.write(buf, 0, n)
                        }
                    }
                }
                // The whole file is written whatever ranges were asked for, so it reports
                // ALL_PAGES.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                // Any I/O failure is passed to the framework; the message may be null.
                callback.onWriteFailed(e.message)
            }
        }
    }
}
