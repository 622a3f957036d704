/*
 * Starts a new hub server before each test and stops it afterwards, and holds the accounts that
 * tests sign in with.
 */
package com.pridaro.lothub

import com.pridaro.lothub.hub.HubServer
import org.junit.rules.ExternalResource

/** Runs the hub stand-in (stubs/hub) on BuildConfig.HUB_URL's port for one test. */
class HubRule : ExternalResource() {
    /**
     * Assigned only in before(), so reading it outside a running test throws.
     */
    lateinit var server: HubServer
        private set

    override fun before() {
        server = HubServer().start()
    }

    override fun after() = server.stop()

    companion object {
        const val PHOTOGRAPHER = "photographer@lothub.test"
        const val PHOTOGRAPHER_PASSWORD = "lot-photos-1"
        const val PHOTOGRAPHER_ID = "5f3c1a2e-7b4d-4c8e-9a10-2f6b8d4e1c01"
        const val ADMIN = "admin@lothub.test"
        const val ADMIN_PASSWORD = "lot-admin-1"
    }
}
