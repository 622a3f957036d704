/*
 * Drives AddendumRepository against the server that HubRule runs, with the photographer already
 * signed in by setUp. The first test adds an item to store 1001's catalogue, then captures a car's
 * addendum from a package, two extras and a markup, and checks the stored totals. The second test
 * checks that a later capture replaces an earlier one, that a new package can be made the store
 * default, and that capturing for a car with no MSRP is refused.
 */
package com.pridaro.lothub.data.addendum

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A store's add-on catalogue and the addendum captured for a car, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class AddendumRepositoryTest {
    @get:Rule val hub = HubRule()

    private lateinit var addenda: AddendumRepository

    @Before fun setUp() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        addenda = AddendumRepository(hubClient, context, tokenStore)
        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        Unit
    }

    /**
     * Casts to Success, so any other ApiResult fails the test with a ClassCastException at the
     * call that produced it.
     */
    private fun <T> ApiResult<T>.data() = (this as ApiResult.Success).data

    @Test fun addAnItemThenCaptureACarsAddendumAndReadItBack() = runBlocking {
        // The name is given with spaces around it; the next assertion expects it stored trimmed,
        // with the price in cents.
        val mudFlaps = addenda.createItem(1001, " Mud flaps ", 12950).data()
        assertEquals(AddonItem(mudFlaps, "Mud flaps", 12950, 5, true), addenda.catalogue(1001)!!.items.last())

        // The sixth argument overrides the MSRP (null keeps the car's own, as the next check's
        // 4630500 shows), and the fifth is a markup in cents.
        addenda.capture(1001, 700102, PROTECTION, listOf(mudFlaps, WHEEL_LOCKS), 2500, null, " Lifetime powertrain ").data()
        val lines = listOf(
            CapturedLine("Nitrogen-filled tires", 19900), CapturedLine("Paint protection film", 89500),
            CapturedLine("Mud flaps", 12950), CapturedLine("Wheel locks", 7950),
        )
        // options = package 995.00 + extras 129.50 + 79.50 + markup 25.00; final = MSRP 46,305.00 + options
        assertEquals(CapturedAddendum(1, 4630500, "Cedar Ridge Protection", 122900, 4753400, lines), addenda.captured(1001, 700102))
    }

    /**
     * The first capture is replaced by the second, so the read-back has a leading 2 rather than 1,
     * no package, zero options and the overridden MSRP of 4500000 as its final price.
     */
    @Test fun aRecaptureSupersedesAPackageCanTakeTheDefaultAndACarWithoutMsrpIsRefused() = runBlocking {
        addenda.capture(1001, 700102, PROTECTION, emptyList(), 0, null, null).data()
        addenda.capture(1001, 700102, null, emptyList(), 0, 4500000, null).data()
        assertEquals(CapturedAddendum(2, 4500000, null, 0, 4500000, emptyList()), addenda.captured(1001, 700102))

        val basics = addenda.createPackage(1001, "Basics", 15000, listOf(WHEEL_LOCKS), makeDefault = true).data()
        // makeDefault = true comes back as the catalogue's defaultPackage.
        assertEquals(AddonPackage(basics, "Basics", 15000, true, 2, true, listOf(WHEEL_LOCKS)), addenda.catalogue(1001)!!.defaultPackage)

        // Posting 700103 has no MSRP on the server and the call passes none, so the hub answers
        // 400.
        assertEquals(
            ApiResult.HttpError(400, "No MSRP for this vehicle; enter one"),
            addenda.capture(1001, 700103, null, listOf(WHEEL_LOCKS), 0, null, null),
        )
    }

    /**
     * Package and item ids that store 1001's catalogue already holds; PROTECTION reads back as the
     * package named in the first test.
     */
    private companion object {
        const val PROTECTION = "ad0a2001-0000-4000-8000-000000000001"
        const val WHEEL_LOCKS = "ad0a1001-0000-4000-8000-000000000003"
    }
}
