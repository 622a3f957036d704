/*
 * Builds the navigation route strings, with ids in the path and other values as query parameters.
 * Free text goes through Uri.encode, and an absent dealer id is sent as -1.
 */
package com.pridaro.lothub.ui.nav

import android.net.Uri

/** The concrete route strings for AppNavHost's parameterised destinations; free text is URL-encoded. */
object Routes {
    /**
     * A null or blank title leaves the query out entirely.
     */
    fun vehicleDetail(postingId: Long, title: String?): String =
        if (title.isNullOrBlank()) "vehicle/$postingId" else "vehicle/$postingId?title=${Uri.encode(title)}"

    fun vehiclePhotos(postingId: Long, justAttached: Int = 0): String =
        "vehicle-photos/$postingId?justAttached=$justAttached"

    fun vehicleVideos(postingId: Long, dealerId: Long?): String =
        "vehicle-videos/$postingId?dealerId=${dealerId ?: -1L}"

    fun inventory(dealerId: Long, name: String): String = "inventory/$dealerId?name=${Uri.encode(name)}"

    fun billing(dealerId: Long, name: String): String = "billing/$dealerId?name=${Uri.encode(name)}"

    fun lotNotes(dealerId: Long, name: String): String = "lot-notes/$dealerId?name=${Uri.encode(name)}"

    fun addVehicle(dealerId: Long, name: String): String = "add-vehicle/$dealerId?name=${Uri.encode(name)}"

    /**
     * windowStart goes through unchanged, and a null dealerId becomes -1 as in vehicleVideos.
     */
    fun sessionReview(postingId: Long, windowStart: Long, dealerId: Long?): String =
        "session-review/$postingId?windowStart=$windowStart&dealerId=${dealerId ?: -1L}"
}
