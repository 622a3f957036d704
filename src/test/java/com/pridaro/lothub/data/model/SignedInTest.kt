/*
 * Builds, before each test, the objects the repositories under test are made from: one TokenStore
 * feeding a HubClient, which an AuthRepository, a SessionIdentity and an ActivityTracker then
 * share. Subclasses build their repository from these fields and call signIn, which puts the
 * session in the shared TokenStore.
 */
package com.pridaro.lothub.data.model

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** The hub stand-in and the pieces AppContainer builds data/model's repositories from. */
@RunWith(AndroidJUnit4::class)
abstract class SignedInTest {
    @get:Rule val hub = HubRule()

    lateinit var tokenStore: TokenStore
    lateinit var hubClient: HubClient
    lateinit var sessionIdentity: SessionIdentity
    lateinit var activityTracker: ActivityTracker
    private lateinit var auth: AuthRepository

    @Before fun container() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        tokenStore = TokenStore(context)
        hubClient = HubClient(tokenStore)
        auth = AuthRepository(hubClient, tokenStore)
        sessionIdentity = SessionIdentity(tokenStore, StoresRepository(hubClient))
        activityTracker = ActivityTracker(context, hubClient, tokenStore, sessionIdentity, CoroutineScope(SupervisorJob()))
    }

    /**
     * Signs out first, so calling it twice in one test switches users. The assertion fails the
     * test unless signIn returns exactly Success(Unit).
     */
    fun signIn(email: String, password: String) = runBlocking {
        auth.signOut()
        assertEquals(ApiResult.Success(Unit), auth.signIn(email, password))
    }

    /** The data of a successful result (fails the test otherwise). */
    fun <T> ApiResult<T>.ok(): T = (this as? ApiResult.Success)?.data ?: throw AssertionError("not a success: $this")
}
