package com.example.unitvplusnative.data

import android.content.Context
import androidx.media3.ui.AspectRatioFrameLayout
import com.example.unitvplusnative.R
import com.example.unitvplusnative.api.RetrofitClient

/**
 * App settings in the "settings" preferences. Server addresses fall back to the defaults in
 * res/values/settings.xml. Constructing it also registers the app context the RetrofitClient reads
 * its base URL through.
 */
class SettingsRepository(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val prefs = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    init {
        RetrofitClient.appContext = appContext
    }

    private fun getString(key: String): String? = prefs.getString(key, null)
    private fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    private fun getOrDefault(key: String, defaultRes: Int): String = getString(key) ?: appContext.getString(defaultRes)

    // Conta salva; null quando não há login
    var dnsUrl: String?
        get() = getString("dns_url")
        set(value) = putString("dns_url", value)

    var username: String?
        get() = getString("username")
        set(value) = putString("username", value)

    var password: String?
        get() = getString("password")
        set(value) = putString("password", value)

    // AspectRatioFrameLayout mode (0 FIT, 3 FILL, 4 ZOOM). The JVM names leave room for the
    // get/setPlayerResizeMode functions below, so both forms compile.
    @get:JvmName("playerResizeModeValue")
    @set:JvmName("playerResizeModeValue")
    var playerResizeMode: Int
        get() = prefs.getInt("player_resize_mode", AspectRatioFrameLayout.RESIZE_MODE_FIT)
        set(value) = prefs.edit().putInt("player_resize_mode", value).apply()

    fun getPlayerResizeMode(): Int = playerResizeMode

    fun setPlayerResizeMode(mode: Int) {
        playerResizeMode = mode
    }

    var panelUrl: String
        get() = getOrDefault("panel_url", R.string.default_panel_url)
        set(value) = putString("panel_url", value)

    // Base da API do app, termina com "/"
    var apiUrl: String
        get() = getOrDefault("api_url", R.string.default_api_url)
        set(value) = putString("api_url", value)

    var weatherUrl: String
        get() = getOrDefault("weather_url", R.string.default_weather_url)
        set(value) = putString("weather_url", value)

    var speedTestUrl: String
        get() = getOrDefault("speed_test_url", R.string.default_speed_test_url)
        set(value) = putString("speed_test_url", value)

    // host:port para a busca SSDP (DLNA)
    var ssdpAddress: String
        get() = getOrDefault("ssdp_address", R.string.default_ssdp_address)
        set(value) = putString("ssdp_address", value)

    fun getFavorites(key: String): Set<String> = prefs.getStringSet("favorites_$key", null)?.toSet() ?: emptySet()

    fun setFavorites(key: String, ids: Set<String>) {
        prefs.edit().putStringSet("favorites_$key", ids.toSet()).apply()
    }

    fun clearAccount() {
        prefs.edit().remove("dns_url").remove("username").remove("password").apply()
    }
}
