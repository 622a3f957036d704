/*
 * Drives KeyListRepository as the photographer, whom the @Before method signs in. Posting 700103
 * is already on the list on the server, and the tests add, mark collected and remove cars around
 * it.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class KeyListRepositoryTest : SignedInTest() {
    /**
     * lazy defers construction to first use, inside a test, after SignedInTest's fields are in
     * place.
     */
    private val keys by lazy { KeyListRepository(hubClient, sessionIdentity, activityTracker) }

    @Before fun photographer() = signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)

    @Test fun addTwiceCollectAndRemove() = runBlocking {
        assertEquals(ApiResult.Success(Unit), keys.add(700101))
        // Adding a car already on the list still succeeds, and the sorted ids below show it listed
        // once.
        assertEquals(ApiResult.Success(Unit), keys.add(700101))
        val item = keys.list().ok().last()
        assertEquals(listOf(700101L, 700103L), keys.list().ok().map { it.postingId }.sorted())
        assertEquals("T24101", item.vehicle?.stockNumber)

        keys.setCollected(item.id, true)
        assertEquals(true, keys.list().ok().single { it.id == item.id }.collected)
        // Removal is by posting id, leaving only 700103.
        keys.remove(700101)
        assertEquals(setOf(700103L), keys.membershipIds().ok())
    }

    @Test fun removeManyKeepsUncollectedKeysWhenOnlyCollectedOnesGo() = runBlocking {
        keys.add(700101)
        keys.add(700102)
        keys.setCollected(keys.list().ok().single { it.postingId == 700101L }.id, true)
        val all = listOf(700101L, 700102L, 700103L)

        // With onlyCollected, only 700101, the one marked collected, goes; the uncollected 700102
        // and 700103 stay.
        keys.removeMany(all, onlyCollected = true)
        assertEquals(setOf(700102L, 700103L), keys.membershipIds().ok())
        keys.removeMany(all, onlyCollected = false)
        assertEquals(emptySet<Long>(), keys.membershipIds().ok())
    }
}
