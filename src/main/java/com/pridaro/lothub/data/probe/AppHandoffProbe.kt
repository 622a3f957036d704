package com.pridaro.lothub.data.probe

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import org.xmlpull.v1.XmlPullParser

/**
 * The developer probe behind Settings › App handoff probe: finds installed apps and reports how
 * another app (e.g. a SiriusXM activation app) could be handed a VIN — the intents it answers and
 * the URI schemes its manifest registers. It only reads the PackageManager (QUERY_ALL_PACKAGES).
 */
object AppHandoffProbe {
    data class ProbeApp(val label: String, val packageName: String, val versionName: String?, val isSystem: Boolean)

    /** Installed apps whose label or package name contains [query] (every app for a blank one), by label. */
    fun search(context: Context, query: String): List<ProbeApp> {
        val pm = context.packageManager
        val q = query.trim()
        return pm.getInstalledPackages(0).mapNotNull { p ->
            val app = p.applicationInfo ?: return@mapNotNull null
            val label = app.loadLabel(pm).toString()
            if (!label.contains(q, ignoreCase = true) && !p.packageName.contains(q, ignoreCase = true)) return@mapNotNull null
            ProbeApp(label, p.packageName, p.versionName, app.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        }.sortedBy { it.label.lowercase() }
    }

    /** Every activity that accepts shared text, as "label — package/activity". */
    fun shareTargets(context: Context): List<String> =
        handlers(context.packageManager, Intent(Intent.ACTION_SEND).setType("text/plain"))

    /** Report text: the activities that would open [uri]. */
    fun resolveUri(context: Context, uri: String): String {
        val target = uri.trim()
        val found = handlers(context.packageManager, Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        return "--- WHAT OPENS $target ---\n" + found.ifEmpty { listOf("nothing on this phone") }.joinToString("\n")
    }

    /** Report text on [packageName]: version, launcher, exported activities, the intents it answers, its URI schemes. */
    fun report(context: Context, packageName: String): String {
        val pm = context.packageManager
        val info = runCatching { pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) }.getOrNull()
            ?: return "$packageName is not installed"
        fun answers(intent: Intent) = handlers(pm, intent.setPackage(packageName)).ifEmpty { listOf("no") }
        return buildString {
            appendLine("--- ${info.applicationInfo?.loadLabel(pm) ?: packageName} ($packageName) ---")
            appendLine("version: ${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})")
            appendLine("launcher: ${pm.getLaunchIntentForPackage(packageName)?.component?.className ?: "none"}")
            appendLine("exported activities:")
            info.activities.orEmpty().filter { it.exported }.forEach { appendLine("  ${it.name}") }
            appendLine("shared text (ACTION_SEND):")
            answers(Intent(Intent.ACTION_SEND).setType("text/plain")).forEach { appendLine("  $it") }
            appendLine("search (ACTION_SEARCH):")
            answers(Intent(Intent.ACTION_SEARCH)).forEach { appendLine("  $it") }
            append("URI schemes: ${schemes(pm, packageName).joinToString().ifEmpty { "none" }}")
        }
    }

    /** The URI schemes in [packageName]'s manifest (`<data android:scheme>` of its intent filters), in order. */
    fun schemes(pm: PackageManager, packageName: String): List<String> = runCatching {
        val found = LinkedHashSet<String>()
        pm.getResourcesForApplication(packageName).assets.openXmlResourceParser("AndroidManifest.xml").use { xml ->
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "data") {
                    xml.getAttributeValue(ANDROID_NS, "scheme")?.let { found += it }
                }
            }
        }
        found.toList()
    }.getOrDefault(emptyList())

    private fun handlers(pm: PackageManager, intent: Intent): List<String> =
        pm.queryIntentActivities(intent, 0).map {
            "${it.loadLabel(pm)} — ${it.activityInfo.packageName}/${it.activityInfo.name}"
        }

    private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
}
