/*
 * Renders a change-password form whose text and submit state come from ChangePasswordViewModel's
 * uiState, with every edit and the submit action routed back through the view model's callbacks.
 * The screen's status decides what it shows: a Submitting status disables the fields and shows a
 * spinner in the button, an Error status marks the fields and shows the message, and a Success
 * status swaps the whole form for a confirmation block. The private PasswordField composable wraps
 * each of the three inputs with its own show/hide toggle. SuccessBlock's Done button reuses
 * onBack, so leaving after success works the same as leaving from the top bar.
 */
package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Change-password form: Current / New / Confirm. Max-width centred column, password fields with
 * visibility toggles, Material progress button.
 * On success shows a confirmation state with a Done button.
 */
@Composable
fun ChangePasswordScreen(
    viewModel: ChangePasswordViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collecting with the lifecycle means the screen does not collect updates while it is stopped.
    // The three flags below are derived from the single status value, so at most one of them is
    // set at a time.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val submitting = state.status is ChangePasswordStatus.Submitting
    val success = state.status is ChangePasswordStatus.Success
    // The safe cast gives null for every status other than Error, so error != null is the only
    // check the fields and message need.
    val error = (state.status as? ChangePasswordStatus.Error)?.message

    Scaffold(
        modifier.fillMaxSize().semantics { contentDescription = "Change password" },
        topBar = { LotHubTopBar("Change password", onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The max width is applied before fillMaxWidth, so the form fills narrow screens but
            // stops at 520dp on wide ones. For example, an 800dp-wide content area still gets a
            // 520dp column, centred by the Column's alignment. Every child reuses this modifier so
            // their edges line up.
            val formWidth = Modifier.widthIn(max = 520.dp).fillMaxWidth()
            if (success) {
                SuccessBlock(formWidth, onDone = onBack)
            } else {
                // These flags are remembered inside the else branch, so when the success block
                // replaces the form they leave composition and reset to hidden.
                var currentVisible by remember { mutableStateOf(false) }
                var newVisible by remember { mutableStateOf(false) }
                var confirmVisible by remember { mutableStateOf(false) }
                Text(
                    "Enter your current password and choose a new one.",
                    modifier = formWidth,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Spacing.xs))
                // All three fields get the same isError, so a single error message outlines every
                // field, not just the one at fault.
                PasswordField(
                    label = "Current password",
                    value = state.currentPassword,
                    onValueChange = viewModel::onCurrentPasswordChange,
                    visible = currentVisible,
                    onToggleVisible = { currentVisible = !currentVisible },
                    enabled = !submitting,
                    isError = error != null,
                    imeAction = ImeAction.Next,
                    modifier = formWidth,
                )
                PasswordField(
                    label = "New password",
                    value = state.newPassword,
                    onValueChange = viewModel::onNewPasswordChange,
                    visible = newVisible,
                    onToggleVisible = { newVisible = !newVisible },
                    enabled = !submitting,
                    isError = error != null,
                    imeAction = ImeAction.Next,
                    modifier = formWidth,
                )
                // Only this last field passes onDone, so the keyboard's Done key can submit the
                // form from here.
                PasswordField(
                    label = "Confirm new password",
                    value = state.confirmPassword,
                    onValueChange = viewModel::onConfirmPasswordChange,
                    visible = confirmVisible,
                    onToggleVisible = { confirmVisible = !confirmVisible },
                    enabled = !submitting,
                    isError = error != null,
                    imeAction = ImeAction.Done,
                    modifier = formWidth,
                    onDone = { if (state.canSubmit) viewModel.submit() },
                )
                if (error != null) {
                    // An assertive live region makes screen readers announce a new error straight
                    // away, interrupting current speech.
                    Text(
                        error,
                        modifier = formWidth.semantics { liveRegion = LiveRegionMode.Assertive },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Button(
                    onClick = viewModel::submit,
                    enabled = state.canSubmit,
                    modifier = formWidth.height(52.dp).semantics {
                        // This description replaces the button's visible text for accessibility,
                        // so the announced label follows the submitting state.
                        contentDescription = if (submitting) "Changing password" else "Change password"
                    },
                ) {
                    if (submitting) {
                        // clearAndSetSemantics removes the spinner from the accessibility tree,
                        // leaving the button's description as the only announcement.
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp).clearAndSetSemantics {},
                            strokeWidth = 2.5.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(Modifier.size(Spacing.sm))
                        Text("Changing…", style = MaterialTheme.typography.labelLarge)
                    } else {
                        Text("Change password", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/**
 * Wraps a single-line OutlinedTextField with a password keyboard and a visibility toggle. The
 * caller owns both the text and the visible flag, so this composable holds no state of its own.
 */
@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onToggleVisible: () -> Unit,
    enabled: Boolean,
    isError: Boolean,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    // Only the Done action is overridden, so other IME actions such as Next keep their default
    // handling and move focus to the next field. For fields with no onDone, the safe call makes
    // Done do nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        trailingIcon = {
            IconButton(onClick = onToggleVisible, enabled = enabled) {
                // The icon and its description show the action a tap will perform, not the current
                // state, so a visible password shows VisibilityOff and "Hide …".
                Icon(
                    imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) "Hide $label" else "Show $label",
                )
            }
        },
    )
}

/**
 * Shows the confirmation after a successful change. The modifier passed in carries the same 520dp
 * width cap as the form.
 */
@Composable
private fun SuccessBlock(modifier: Modifier, onDone: () -> Unit) {
    Column(
        modifier.semantics {
            // A polite live region waits for current speech to finish, then announces the
            // confirmation when this block appears.
            liveRegion = LiveRegionMode.Polite
            contentDescription = "Your password has been changed."
        },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The icon has no description because the column's contentDescription already gives the
        // message.
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text("Your password has been changed.", style = MaterialTheme.typography.titleMedium)
        // fillMaxWidth here fills the column, which is itself capped by the width modifier the
        // caller passed in.
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .semantics { contentDescription = "Done, return to the previous screen" },
        ) {
            Text("Done", style = MaterialTheme.typography.labelLarge)
        }
    }
}
