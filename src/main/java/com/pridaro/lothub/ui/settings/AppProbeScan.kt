package com.pridaro.lothub.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Section 6 of the probe: reads [packageName]'s own APK files (code, resources and assets/). */

/** Every URI literal the app ships ("scheme://…"), distinct and sorted, into [report]. */
suspend fun scanAllUris(
    context: Context,
    packageName: String,
    report: MutableState<String>,
    scanning: MutableState<Boolean>,
) = scan(report, scanning, packageName) {
    val found = sortedSetOf<String>()
    apkTexts(context, packageName) { _, text -> URI.findAll(text).forEach { found += it.value } }
    "--- EVERY URI IN $packageName (${found.size}) ---\n" + found.ifEmpty { setOf("none found") }.joinToString("\n")
}

/** Every string in the app that contains [needle] (any case), with the file it sits in, into [report]. */
suspend fun scanForNeedle(
    context: Context,
    packageName: String,
    needle: String,
    report: MutableState<String>,
    scanning: MutableState<Boolean>,
) = scan(report, scanning, packageName) {
    val word = needle.trim()
    val found = linkedSetOf<String>()
    apkTexts(context, packageName) { entry, text ->
        var at = text.indexOf(word, ignoreCase = true)
        while (at >= 0) {
            // The hit is widened to the printable run around it: the string it belongs to.
            var start = at
            while (start > 0 && text[start - 1] in PRINTABLE) start--
            var end = at + word.length
            while (end < text.length && text[end] in PRINTABLE) end++
            found += "$entry: ${text.substring(start, end).take(200)}"
            at = text.indexOf(word, end, ignoreCase = true)
        }
    }
    "--- \"$word\" IN $packageName (${found.size}) ---\n" + found.ifEmpty { setOf("not found") }.joinToString("\n")
}

/** Runs [work] off the main thread, puts its text (or the failure) in [report] and ends [scanning]. */
private suspend fun scan(
    report: MutableState<String>,
    scanning: MutableState<Boolean>,
    packageName: String,
    work: () -> String,
) {
    report.value = try {
        withContext(Dispatchers.IO) { work() }
    } catch (e: Exception) {
        "Couldn't read $packageName: ${e.javaClass.simpleName}"
    } finally {
        scanning.value = false
    }
}

/** Hands each dex file, resources.arsc and assets/ file of the app's APKs to [each], read as Latin-1. */
private fun apkTexts(context: Context, packageName: String, each: (String, String) -> Unit) {
    val info = context.packageManager.getApplicationInfo(packageName, 0)
    for (path in listOf(info.sourceDir) + info.splitSourceDirs.orEmpty()) {
        ZipFile(File(path)).use { zip ->
            for (entry in zip.entries()) {
                val name = entry.name
                if (entry.isDirectory || !(name.endsWith(".dex") || name == "resources.arsc" || name.startsWith("assets/"))) continue
                each(name, zip.getInputStream(entry).use { String(it.readBytes(), Charsets.ISO_8859_1) })
            }
        }
    }
}

private val URI = Regex("""[A-Za-z][A-Za-z0-9+.\-]{1,30}://[!#-&(-;=?-\[\]-~]*""")
private val PRINTABLE = ' '..'~'
