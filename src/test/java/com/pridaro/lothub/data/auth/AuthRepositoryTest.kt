/*
 * Exercises AuthRepository, TokenStore and StoresRepository together against HubRule's server.
 * setUp only wires the objects and signs nobody in, so each test chooses its user. The tests cover
 * a refused and an accepted sign-in, refreshing an expired access token, clearing the session when
 * the refresh is refused, changing the password, and the admin's profile and connected stores.
 */
package com.pridaro.lothub.data.auth

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.model.Profile
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, the session's refresh, password change and the user's stores, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    @get:Rule val hub = HubRule()

    private lateinit var tokenStore: TokenStore
    private lateinit var auth: AuthRepository
    private lateinit var stores: StoresRepository

    /**
     * Each test gets fresh instances sharing one TokenStore, so a token saved by AuthRepository is
     * the one HubClient sends.
     */
    @Before fun setUp() {
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        val hubClient = HubClient(tokenStore)
        auth = AuthRepository(hubClient, tokenStore)
        stores = StoresRepository(hubClient)
    }

    @Test fun signInStoresTheSessionAndAWrongPasswordStoresNothing() = runBlocking {
        assertEquals(ApiResult.HttpError(400, "Wrong email or password"), auth.signIn(PHOTOGRAPHER, "not-it"))
        assertFalse(auth.hasSession())

        // The email is padded with spaces; the sign-in still succeeds, so it is trimmed before it
        // is sent.
        assertEquals(ApiResult.Success(Unit), auth.signIn(" $PHOTOGRAPHER ", PHOTOGRAPHER_PASSWORD))
        assertTrue(auth.hasSession())
        // SessionIdentity reads the user id from the stored session rather than from the server.
        assertEquals(PHOTOGRAPHER_ID, SessionIdentity(tokenStore, stores).userId)
    }

    @Test fun anExpiredTokenIsRefreshedOnceAndARefusedRefreshClearsTheSession() = runBlocking {
        auth.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // A token for the photographer that expired 60 seconds ago; saved beside the real refresh
        // token, it forces the next call to refresh.
        val expired = hub.server.issueAccessToken(PHOTOGRAPHER, -60)
        tokenStore.save(TokenResponse(expired, tokenStore.current()!!.refreshToken, 3600))

        assertEquals(ApiResult.Success(Profile("Jamie Rivera", "photographer")), stores.fetchProfile())
        // The profile call succeeded and the stored access token changed, so the refresh ran and
        // its result was saved.
        assertNotEquals(expired, tokenStore.accessToken)

        // The server refuses this refresh token, so the call ends in 401 and the stored session is
        // cleared.
        tokenStore.save(TokenResponse(expired, "refused", 3600))
        assertEquals(401, (stores.fetchProfile() as ApiResult.HttpError).code)
        assertFalse(auth.hasSession())
    }

    @Test fun changePasswordNeedsTheCurrentOneAndReplacesIt() = runBlocking {
        auth.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals(
            ApiResult.HttpError(401, "Current password is incorrect."),
            auth.changePassword("not-it", "new-lot-photos-2"),
        )
        // The wrong current password gives 401; the right one replaces it.
        assertEquals(ApiResult.Success(Unit), auth.changePassword(PHOTOGRAPHER_PASSWORD, "new-lot-photos-2"))

        auth.signOut()
        // After the change the old password no longer signs in.
        assertTrue(auth.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) is ApiResult.HttpError)
        assertEquals(ApiResult.Success(Unit), auth.signIn(PHOTOGRAPHER, "new-lot-photos-2"))
    }

    @Test fun theSignedInUsersProfileAndConnectedStores() = runBlocking {
        auth.signIn(ADMIN, ADMIN_PASSWORD)
        assertEquals(ApiResult.Success(Profile("Morgan Lee", "admin")), stores.fetchProfile())
        assertTrue(SessionIdentity(tokenStore, stores).isAdmin())
        // 1004 has neither an enabled AutoClip config nor a csv/lesa source.
        val connected = (stores.fetchStores() as ApiResult.Success).data.map { it.dealerId }
        // Of stores 1001 to 1004 only the first three are connected, for the reason the comment
        // above gives.
        assertEquals(listOf(1001L, 1002L, 1003L), connected)
    }
}
