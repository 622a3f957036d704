package com.pridaro.lothub.data.sync

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Per-car lock provider: hands out one [Mutex] per posting so sync passes for
 * the same car can be serialized.
 */
class CarSyncSerializer {

    private val locks = ConcurrentHashMap<Long, Mutex>()

    /**
     * Callers for the same posting always get the same Mutex. Under a race, one instance is kept.
     */
    fun mutexFor(postingId: Long): Mutex =
        locks.getOrPut(postingId) { Mutex() }
}
