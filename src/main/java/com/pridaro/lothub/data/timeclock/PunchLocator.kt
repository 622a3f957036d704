package com.pridaro.lothub.data.timeclock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A one-shot location fix for a clock punch, from the framework's [LocationManager] (no Play
 * Services). Best-effort: no permission, no enabled provider or no fix in time gives [PunchFix.NONE].
 */
class PunchLocator(private val context: Context) {

    /** Whether fine or coarse location is granted. */
    fun hasPermission(): Boolean = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** The current location, waiting at most [TIMEOUT_MS]. */
    suspend fun fix(): PunchFix {
        val manager = context.getSystemService(LocationManager::class.java) ?: return PunchFix.NONE
        // GPS only with fine location; the network provider serves coarse location too.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val provider = listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { fine }, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) } ?: return PunchFix.NONE
        val location = withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                try {
                    LocationManagerCompat.getCurrentLocation(manager, provider, signal, Runnable::run) { cont.resume(it) }
                } catch (e: SecurityException) {
                    cont.resume(null)
                }
            }
        } ?: return PunchFix.NONE
        return PunchFix(location.latitude, location.longitude, location.accuracy.toDouble().takeIf { location.hasAccuracy() })
    }

    private companion object {
        const val TIMEOUT_MS = 15_000L
    }
}
