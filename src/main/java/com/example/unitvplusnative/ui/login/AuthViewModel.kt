/*
 * Checks a username and password against the configured panel and reports the outcome as one
 * AuthState per attempt. A login first publishes a loading state, requests the panel's
 * player_api.php on the IO dispatcher, parses the body as JSON and then publishes either success
 * or an error. Only on success are the credentials saved and the panel URL stored as the DNS URL.
 */
package com.example.unitvplusnative.ui.login

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.SettingsRepository
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each step replaces the whole state, so starting an attempt clears any earlier error.
 */
data class AuthState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false
)

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val settings = SettingsRepository(application)
    /**
     * A connect or read timeout throws inside login and ends as the connection-error state.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Asks the panel for the account; once it answers user_info.auth == 1 (or status "Active"),
     * the account is saved and the panel becomes the DNS the repositories use.
     */
    fun login(username: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState(isLoading = true)
            _state.value = try {
                val panelUrl = settings.panelUrl
                val body = withContext(Dispatchers.IO) {
                    // trimEnd keeps a panel URL ending in '/' from producing a double slash, and
                    // Uri.encode escapes reserved characters, so "a&b" is sent as a%26b.
                    val url = "${panelUrl.trimEnd('/')}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}"
                    // OkHttp does not throw on an HTTP error status, so an error page is parsed
                    // like any other body; a null body becomes an empty string.
                    client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() ?: "" }
                }
                // Anything but a JSON object with an accepted user_info (an empty body, a 401 page) is a refusal
                val json = try { JsonParser.parseString(body) } catch (e: Exception) { null }
                val userInfo = json?.takeIf { it.isJsonObject }?.asJsonObject?.get("user_info")?.takeIf { it.isJsonObject }?.asJsonObject
                // Reading with asString lets both a JSON number 1 and a string "1" match "1".
                val auth = userInfo?.get("auth")?.takeUnless { it.isJsonNull }?.asString
                val status = userInfo?.get("status")?.takeUnless { it.isJsonNull }?.asString
                if (auth == "1" || status == "Active") {
                    settings.username = username
                    settings.password = password
                    // Settings are written only on this branch; a refusal leaves the saved account
                    // as it was.
                    settings.dnsUrl = panelUrl
                    AuthState(loggedIn = true)
                } else {
                    AuthState(error = "Usuário ou senha inválidos")
                }
            } catch (e: Exception) {
                // Any exception from the request or from saving settings ends here with the same
                // message.
                AuthState(error = "Erro de conexão. Verifique sua internet e tente novamente.")
            }
        }
    }
}
