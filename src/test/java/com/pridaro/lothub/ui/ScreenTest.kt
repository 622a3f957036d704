package com.pridaro.lothub.ui

import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.app.ActivityOptionsCompat
import com.pridaro.lothub.AppTest
import com.pridaro.lothub.data.media.TestMediaStore
import com.pridaro.lothub.ui.theme.LothubTheme
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A screen on the Compose host, signed in, with the phone's media store registered by the test. */
abstract class ScreenTest : AppTest() {
    @get:Rule val compose = createComposeRule()

    @Before fun signedInWithMediaStore() {
        TestMediaStore.register()
        signIn()
    }

    /** Shows [content]; every launch (photo picker, camera app) is answered at once with [answer]'s result for its input. */
    fun show(answer: (Any?) -> Any? = { null }, content: @Composable () -> Unit) {
        val results = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, answer(input))
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) { LothubTheme(content = content) } }
    }

    /** Waits for [done], letting the main thread run what the ViewModel hands it. */
    fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    fun waitFor(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's list to [m] and clicks it. */
    fun tap(m: SemanticsMatcher) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(m)
        compose.onNode(m).performClick()
    }
}
