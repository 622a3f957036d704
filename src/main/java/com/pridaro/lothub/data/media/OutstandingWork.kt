package com.pridaro.lothub.data.media

/**
 * Work on this phone that has not reached the server yet, as tallied by
 * [CameraRollPurgeReadiness.evaluate]. [degraded] means a store could not be read, so the
 * tally may be short.
 */
data class OutstandingWork(
    val photosStaged: Int,
    val clipsStaged: Int,
    val clipCars: Int,
    val photoCarsPending: Int,
    val videoCarsPending: Int,
    val carsNeedingAttention: Int,
    val openShoots: Int,
    val degraded: Boolean,
) {
    /** Nothing outstanding and every store was read: the camera roll may be purged. */
    val isClear: Boolean
        get() = !degraded && photosStaged == 0 && clipsStaged == 0 && clipCars == 0 &&
            photoCarsPending == 0 && videoCarsPending == 0 && carsNeedingAttention == 0 && openShoots == 0

    /** What is still outstanding, one line per kind, e.g. "3 photos staged and not yet uploaded". */
    fun summary(): String = buildList {
        if (photosStaged > 0) add("${count(photosStaged, "photo", "photos")} staged and not yet uploaded")
        if (clipsStaged > 0) add("${count(clipsStaged, "clip", "clips")} staged for ${count(clipCars, "vehicle", "vehicles")}")
        if (photoCarsPending > 0) add("${count(photoCarsPending, "vehicle", "vehicles")} with photos still syncing")
        if (videoCarsPending > 0) add("${count(videoCarsPending, "vehicle", "vehicles")} with clips still syncing")
        if (carsNeedingAttention > 0) add("${count(carsNeedingAttention, "vehicle", "vehicles")} needing attention")
        if (openShoots > 0) add("${count(openShoots, "shoot", "shoots")} not yet reviewed")
        if (degraded) add("Some upload records on this phone couldn't be read")
    }.joinToString("\n")

    private fun count(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"
}
