/*
 * Builds the app's root navigation graph and draws two app-wide overlays on top of it. The
 * application container is looked up once and passed, together with the single NavController, to
 * every route. The starting route depends on whether a session already exists. A one-time effect
 * follows the container's pending-review flow and hands each value to pendingReviewNavigation. The
 * update banner and the office-message dialog appear whenever their container flows hold a
 * non-null value, and sit over whichever route is active.
 */
package com.pridaro.lothub.ui.nav

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pridaro.lothub.LotHubApp
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Duration in milliseconds for every enter, exit and pop transition below, so all screen changes
 * animate at the same speed.
 */
private const val ANIM_MS = 250
private const val JUST_ATTACHED_HANDLE_KEY = "justAttachedPhotos"

/**
 * Root composable of the app UI. It owns the NavController, so the back stack lives as long as
 * this composable stays in composition.
 */
@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // Remembered so the lookup runs once per composition rather than on every recomposition. The
    // cast throws if the application object is not a LotHubApp.
    val container = remember { (context.applicationContext as LotHubApp).container }

    // Chosen only on first composition. A later sign-in or sign-out does not change the start
    // route; moving between "login" and "stores" after that has to happen through navigation.
    val startDestination = remember {
        if (container.authRepository.hasSession()) "stores" else "login"
    }

    // Keyed on Unit, so it starts once and runs until AppNavHost leaves composition. With
    // collectLatest, a new pending-review value cancels any pendingReviewNavigation call that is
    // still running for the previous value.
    LaunchedEffect(Unit) {
        container.pendingReview.collectLatest { pr ->
            pendingReviewNavigation(navController, container, pr)
        }
    }

    // Collection pauses while the lifecycle is below STARTED. A null value means no banner is
    // drawn.
    val launchUpdate by container.launchUpdateAvailable.collectAsStateWithLifecycle()
    // A non-null value shows the office-message dialog. When the value goes back to null after
    // acknowledgement, the dialog closes.
    val officeMessage by container.pendingMessage.collectAsStateWithLifecycle()
    // Scope tied to this composition, used to launch acknowledgeMessage from the Dismiss click.
    // Work still running when AppNavHost leaves composition is cancelled.
    val messageScope = rememberCoroutineScope()

    // The Box stacks its children in order: NavHost first, then the banner, then the dialog. This
    // lets both overlays draw above any route without each screen having to host them.
    Box(Modifier.fillMaxSize()) {
        // Forward navigation slides the new screen in from a quarter of the width while fading it
        // in. For example, with a width of 1080 px it starts 270 px to the right. Back navigation
        // reverses this: the popped screen slides out by the same quarter. The screens underneath
        // only fade.
        NavHost(
            navController = navController,
            startDestination = startDestination,
            enterTransition = {
                slideInHorizontally(tween(ANIM_MS)) { w -> w / 4 } + fadeIn(tween(ANIM_MS))
            },
            exitTransition = { fadeOut(tween(ANIM_MS)) },
            popEnterTransition = { fadeIn(tween(ANIM_MS)) },
            popExitTransition = {
                slideOutHorizontally(tween(ANIM_MS)) { w -> w / 4 } + fadeOut(tween(ANIM_MS))
            },
        ) {
            composable("login") { LoginRoute(it, container, navController) }
            // These routes build a helper from the controller and container, then call it with the
            // AnimatedContentScope receiver and the NavBackStackEntry that composable supplies.
            composable("stores") { StoresDestination(navController, container)(this, it) }
            composable("settings") { AppNavSettingsEntry(container, navController)(this, it) }
            composable("send-message") { SendMessageRoute(container, navController)(this, it) }
            composable("guide-sizing") { with(AppNavHostContent5(container, navController)) { Content(it) } }
            composable("app-probe") { with(AppNavHostContent6(navController)) { Content(it) } }
            composable("updates") { UpdatesRoute(it, navController, container) }
            composable("change-password") { ChangePasswordRoute(it, navController, container) }
            // dealerId is a required Long path segment. name is an optional query argument. For
            // example, "billing/42?name=Acme" yields 42 and "Acme", while "billing/42" yields 42
            // and the default "Invoicing". The screen content is passed in as a prebuilt lambda.
            composable(
                route = "billing/{dealerId}?name={name}",
                arguments = listOf(
                    navArgument("dealerId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "Invoicing" },
                ),
                content = billingNavDestination(navController, container),
            )
            // Same argument shape as billing, but the name defaults to "Lot notes" when the query
            // part is omitted.
            composable(
                route = "lot-notes/{dealerId}?name={name}",
                arguments = listOf(
                    navArgument("dealerId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "Lot notes" },
                ),
                content = lotNotesNavDestination(navController, container),
            )
            composable("user-dashboard") { UserDashboardRoute(navController, container)(this, it) }
            composable("time-clock") { TimeClockRoute(navController, container)(this, it) }
            composable("my-stats") { MyStatsRoute(navController, container)(this, it) }
            composable("keylist") { KeyListRoute(navController, container, it) }
            composable("print-queue") { PrintQueueRoute(navController, container, it) }
            composable("sync-stores") { SyncStoresRoute(this, it, navController, context, container) }
            composable("sync-hub") { SyncHubRoute(this, it, navController, context, container) }

            // Inventory and add-vehicle take identical arguments, and both fall back to the title
            // "Inventory".
            composable(
                route = "inventory/{dealerId}?name={name}",
                arguments = listOf(
                    navArgument("dealerId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "Inventory" },
                ),
            ) { InventoryRoute(navController, container)(this, it) }
            composable(
                route = "add-vehicle/{dealerId}?name={name}",
                arguments = listOf(
                    navArgument("dealerId") { type = NavType.LongType },
                    navArgument("name") { type = NavType.StringType; defaultValue = "Inventory" },
                ),
            ) { AddVehicleRoute(navController, container)(this, it) }
            // postingId is required. The title falls back to "Vehicle" when not given.
            composable(
                route = "vehicle/{postingId}?title={title}",
                arguments = listOf(
                    navArgument("postingId") { type = NavType.LongType },
                    navArgument("title") { type = NavType.StringType; defaultValue = "Vehicle" },
                ),
            ) { VehicleDetailComposable(navController, container)(this, it) }
            // justAttached is an Int query flag that is 0 when omitted, so the photos screen can
            // tell a plain visit from an arrival right after attaching photos.
            composable(
                route = "vehicle-photos/{postingId}?justAttached={justAttached}",
                arguments = listOf(
                    navArgument("postingId") { type = NavType.LongType },
                    navArgument("justAttached") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { VehiclePhotosComposable(navController, context, container)(this, it) }
            // dealerId falls back to -1L rather than null, so the videos screen has to treat -1 as
            // "no dealer supplied".
            composable(
                route = "vehicle-videos/{postingId}?dealerId={dealerId}",
                arguments = listOf(
                    navArgument("postingId") { type = NavType.LongType },
                    navArgument("dealerId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { VehicleVideosRoute(navController, context, container)(this, it) }
            composable("video-settings") { VideoSettingsRoute(container, navController)(this, it) }
            // windowStart has no default, unlike dealerId, so callers are expected to include it
            // in the route string. dealerId again falls back to -1L.
            composable(
                route = "session-review/{postingId}?windowStart={windowStart}&dealerId={dealerId}",
                arguments = listOf(
                    navArgument("postingId") { type = NavType.LongType },
                    navArgument("windowStart") { type = NavType.LongType },
                    navArgument("dealerId") { type = NavType.LongType; defaultValue = -1L },
                ),
            ) { with(AppNavHostContent41(navController, container, context)) { Content(it) } }
        }

        // Non-blocking, dismissible banner. Tapping update dismisses it and
        // navigates to the Updates screen.
        launchUpdate?.let { manifest ->
            UpdateAvailableBanner(
                versionName = manifest.versionName,
                onUpdate = {
                    container.dismissLaunchBanner()
                    navController.navigate("updates")
                },
                onDismiss = { container.dismissLaunchBanner() },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Office message, shown as a dialog over whatever screen is active.
        // It can only be closed through its Dismiss button.
        officeMessage?.let { msg ->
            AlertDialog(
                onDismissRequest = { /* require explicit Dismiss */ },
                confirmButton = {
                    TextButton(onClick = { messageScope.launch { acknowledgeMessage(container, msg) } }) { Text("Dismiss") }
                },
                title = {
                    Text(
                        if (msg.sentByName.isNullOrBlank()) "Message from the office"
                        else "Message from ${msg.sentByName}",
                    )
                },
                text = { Text(msg.body, style = MaterialTheme.typography.bodyLarge) },
            )
        }
    }
}

/** Non-blocking, dismissible banner shown when an app update is available. TalkBack-announced. */
@Composable
private fun UpdateAvailableBanner(
    versionName: String,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes before navigationBarsPadding, so the banner keeps a 12 dp margin and also
    // clears the system navigation bar. Width fills the screen but is capped at 520 dp on wide
    // displays.
    Surface(
        modifier = modifier
            .padding(12.dp)
            .navigationBarsPadding()
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .semantics {
                // A polite live region makes TalkBack announce the banner when it appears, without
                // interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
                // Gives the Surface a spoken description that includes the version, in addition to
                // what its children say.
                contentDescription = "Update available, version $versionName"
            },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Decorative only. The text next to it already says the same thing, so it has no
            // description.
            Icon(
                imageVector = Icons.Filled.SystemUpdate,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // weight(1f) lets the text take all leftover row space, which pushes the two buttons
            // to the end of the row.
            Text(
                text = "Update available (v$versionName)",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The semantic description tells screen-reader users what the short "Update" label
            // does, namely opening the updates screen.
            TextButton(onClick = onUpdate, modifier = Modifier.semantics { contentDescription = "Open updates" }) {
                Text("Update")
            }
            // Describes the Dismiss button as closing this banner, since the visible label alone
            // does not say what is being dismissed.
            TextButton(onClick = onDismiss, modifier = Modifier.semantics { contentDescription = "Dismiss update banner" }) {
                Text("Dismiss")
            }
        }
    }
}
