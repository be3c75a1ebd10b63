package com.example.unitvplusnative.utils

import android.content.Context

/**
 * Parental-control PIN and lock, kept in SharedPreferences across starts. A PIN of "0000" means
 * no PIN: the control is off.
 */
class ParentalControlManager(context: Context) {
    private val prefs = context.getSharedPreferences("parental_control", Context.MODE_PRIVATE)

    fun getPin(): String = prefs.getString(KEY_PIN, null) ?: NO_PIN

    // Setting a PIN locks again; setPin("0000") turns the control off
    fun setPin(pin: String) {
        prefs.edit().putString(KEY_PIN, pin).putBoolean(KEY_UNLOCKED, false).apply()
    }

    fun isEnabled(): Boolean = getPin().let { it != NO_PIN && it.isNotEmpty() }

    fun isUnlocked(): Boolean = prefs.getBoolean(KEY_UNLOCKED, false)

    fun unlock(pin: String): Boolean {
        val ok = pin == getPin()
        if (ok) prefs.edit().putBoolean(KEY_UNLOCKED, true).apply()
        return ok
    }

    companion object {
        const val NO_PIN = "0000"
        private const val KEY_PIN = "pin"
        private const val KEY_UNLOCKED = "unlocked"
    }
}
