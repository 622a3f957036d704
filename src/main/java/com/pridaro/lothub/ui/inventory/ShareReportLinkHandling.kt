package com.pridaro.lothub.ui.inventory

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

/**
 * Shares the link. If any recipient has an email, a mail composer is opened with all emailed
 * recipients on To; if none have email but some have a dialable phone, an SMS composer is opened
 * the same way. Falls back to the generic share chooser if there is no direct target or no app can
 * handle it. When the mail composer was opened and phone-only contacts were left out, a snackbar
 * names them.
 */
internal suspend fun shareReportLink(
  link: ShareReportLink,
  shareContext: Context,
  snackbarHostState: SnackbarHostState,
  showShareSheet: MutableState<Boolean>,
) {
  // The sheet is hidden before any composer or chooser is started.
  showShareSheet.value = false
  val body = buildString {
    append("Cars at ")
    append(link.storeName)
    append(" still waiting on photos")
    if (link.summary.isNotBlank()) append(" (").append(link.summary).append(")")
    append(":\n")
    append(link.url)
  }
  val subject = "${link.storeName} — vehicles missing photos"
  val fallback =
    Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_SUBJECT, subject)
      putExtra(Intent.EXTRA_TEXT, body)
    }
  val chooser =
    Intent.createChooser(fallback, "Share report link").apply {
      // NEW_TASK lets startActivity work when shareContext is not an Activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

  val emails = link.recipients.mapNotNull { it.email?.trim()?.takeIf { e -> e.isNotBlank() } }
  // Recipients with no usable email but a dialable number: SMS targets when nobody has email,
  // otherwise the ones named in the snackbar.
  val phoneOnly =
    link.recipients.filter { (it.email.isNullOrBlank()) && it.dialable != null }
  val direct: Intent? = when {
    emails.isNotEmpty() ->
      Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emails.joinToString(","))).apply {
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
      }
    phoneOnly.isNotEmpty() ->
      Intent(
          Intent.ACTION_SENDTO,
          Uri.parse("smsto:" + phoneOnly.joinToString(";") { it.dialable!! }),
        )
        .apply { putExtra("sms_body", body) }
    else -> null
  }

  val launched =
    direct?.let {
      try {
        shareContext.startActivity(it)
        true
      } catch (_: ActivityNotFoundException) {
        false
      }
    } ?: false
  if (!launched) shareContext.startActivity(chooser)
  // Only after the mail composer actually opened can phone-only contacts have been dropped.
  if (launched && emails.isNotEmpty() && phoneOnly.isNotEmpty()) {
    val names = phoneOnly.joinToString(", ") { it.name }
    val verb = if (phoneOnly.size == 1) "has" else "have"
    snackbarHostState.showSnackbar(
      "$names $verb no email address, so they were left out. Send again with just them to text.",
      duration = SnackbarDuration.Long,
    )
  }
}
