/*
 * Draws the sign-in form and mirrors LoginViewModel's state. Every keystroke goes to the view
 * model and comes back through uiState, so the fields show only what the state holds. Sign-in
 * starts from the button or from the keyboard's Done action. The status decides whether an error
 * line appears and whether the button shows a spinner.
 */
package com.pridaro.lothub.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.ui.theme.Spacing

/** Where a sign-in attempt stands. */
sealed interface LoginStatus {
    data object Idle : LoginStatus
    data object Loading : LoginStatus
    /**
     * Carries the text shown under the fields; Idle and Loading carry nothing.
     */
    data class Error(val message: String) : LoginStatus
}

/** Email and password, and the Sign in button; a failure shows its message under the fields. */
@Composable
fun LoginScreen(vm: LoginViewModel) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, and each new
    // state recomposes the form.
    val state by vm.uiState.collectAsStateWithLifecycle()
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Lot Hub", style = MaterialTheme.typography.headlineMedium)
            // ImeAction.Next lets the keyboard move focus on to the password field.
            OutlinedTextField(
                value = state.email,
                onValueChange = vm::onEmailChange,
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
            // The text is masked with dots, and the keyboard's Done key starts sign-in just as the
            // button does.
            OutlinedTextField(
                value = state.password,
                onValueChange = vm::onPasswordChange,
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { vm.signIn() }),
                modifier = Modifier.fillMaxWidth(),
            )
            (state.status as? LoginStatus.Error)?.let {
                // Only an Error status shows a line here, in the theme's error colour.
                Text(it.message, color = MaterialTheme.colorScheme.error)
            }
            // canSubmit from the view model's state enables the button; while Loading, a small
            // spinner replaces the label inside the full-width button.
            Button(onClick = vm::signIn, enabled = state.canSubmit, modifier = Modifier.fillMaxWidth()) {
                if (state.status == LoginStatus.Loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Sign in")
                }
            }
        }
    }
}
