package com.pridaro.lothub

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** LotHubApp as the tests run it, its container against the hub stand-in, WorkManager in test mode with the app's configuration. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val hub = HubRule()

    val app: LotHubApp = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    @Before fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)

    fun signIn() = runBlocking {
        assertEquals(ApiResult.Success(Unit), container.authRepository.signIn(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD))
    }

    fun queued(name: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Lets the queued request of unique work [name] run now (delay and constraints met) and waits,
     * bounded, until it has run: finished, sent back for a retry, or replaced (null).
     */
    fun runWork(name: String): WorkInfo? {
        val id = queued(name).single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setInitialDelayMet(id) }
        var info: WorkInfo? = null
        eventually("$name to run") {
            info = WorkManager.getInstance(app).getWorkInfoById(id).get()
            info.let { it == null || it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) }
        }
        return info
    }
}

/** Waits, bounded, for [done]: workers and the app's own threads run beside the test. */
fun eventually(what: String, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
