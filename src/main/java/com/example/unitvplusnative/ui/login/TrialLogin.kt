/*
 * Fetches trial credentials and logs in with them when both are non-empty; a null result instead
 * resets the generating flag and marks trials unavailable.
 */
package com.example.unitvplusnative.ui.login

import androidx.compose.runtime.MutableState
import com.example.unitvplusnative.utils.TrialManager

suspend fun generateTrialAndLogin(
    trialManager: TrialManager,
    viewModel: AuthViewModel,
    isGeneratingTrial: MutableState<Boolean>,
    isTrialAvailable: MutableState<Boolean>
) {
    isGeneratingTrial.value = true
    // Suspends until generateTrial returns; a null result is treated as no trial being available.
    val trialData = trialManager.generateTrial()

    if (trialData != null) {
        val username = trialData.optString("username", "")
        val password = trialData.optString("password", "")

        if (username.isNotEmpty() && password.isNotEmpty()) {
            viewModel.login(username, password)
        }
    } else {
        isGeneratingTrial.value = false
        isTrialAvailable.value = false
    }
}
