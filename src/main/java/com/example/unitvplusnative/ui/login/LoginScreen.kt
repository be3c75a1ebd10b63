/*
 * Shows the login form bound to AuthViewModel's state, plus an optional trial button. The login
 * button passes the typed fields to login, and the trial button runs generateTrialAndLogin in the
 * screen's coroutine scope, handing it a TrialManager, the view model and the two trial flags.
 * Navigation happens only through onLoggedIn, which is called once the state reports loggedIn and
 * a username is saved in settings. An error in the state re-enables the trial button.
 */
package com.example.unitvplusnative.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.unitvplusnative.R
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.utils.TrialManager
import kotlinx.coroutines.launch

/**
 * Username and password checked by the panel, or a trial account from the API.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, viewModel: AuthViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomposes on every AuthState the view model publishes.
    val state by viewModel.state.collectAsState()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Both flags are state holders rather than values, so generateTrialAndLogin can change them
    // and the buttons recompose.
    val isGeneratingTrial = remember { mutableStateOf(false) }
    val isTrialAvailable = remember { mutableStateOf(true) }

    // The view model outlives a logout, so a saved account is checked as well
    LaunchedEffect(state.loggedIn) {
        // Runs whenever loggedIn changes; a new SettingsRepository reads the saved username each
        // time, and both checks must pass before leaving the screen.
        if (state.loggedIn && SettingsRepository(context).username != null) onLoggedIn()
    }
    // A trial whose login failed may be tried again
    LaunchedEffect(state.error) {
        // Each attempt passes through a loading state with no error, so the same message twice in
        // a row still re-runs this effect.
        if (state.error != null) isGeneratingTrial.value = false
    }

    // Shared by both fields so they look alike.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedBorderColor = Color(0xFFFF5722),
        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
        focusedLabelColor = Color(0xFFFF5722),
        unfocusedLabelColor = Color.White.copy(alpha = 0.6f)
    )

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0C0F12)),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 420dp, and the column scrolls when it is taller than the screen.
        Column(
            modifier = Modifier.widthIn(max = 420.dp).padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.login_logo),
                contentDescription = null,
                modifier = Modifier.size(160.dp)
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it.trim() },
                label = { Text("Usuário") },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it.trim() },
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
            state.error?.let { Text(it, color = Color(0xFFFF5252)) }
            // Disabled while a request runs, which also blocks a second submit, and until both
            // fields are non-empty.
            Button(
                onClick = { viewModel.login(username, password) },
                enabled = !state.isLoading && username.isNotEmpty() && password.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5722)),
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                // The spinner replaces the label while a login is in progress.
                if (state.isLoading) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                } else {
                    Text("Entrar", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // The trial button and its spacer disappear once isTrialAvailable is false.
            if (isTrialAvailable.value) {
                Spacer(modifier = Modifier.height(4.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // A new TrialManager is built for each click.
                            generateTrialAndLogin(TrialManager(context), viewModel, isGeneratingTrial, isTrialAvailable)
                        }
                    },
                    enabled = !isGeneratingTrial.value && !state.isLoading,
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) {
                    Text(if (isGeneratingTrial.value) "Gerando teste..." else "Gerar Teste Grátis", color = Color.White)
                }
            }
        }
    }
}
