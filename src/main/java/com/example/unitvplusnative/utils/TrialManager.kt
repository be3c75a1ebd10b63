package com.example.unitvplusnative.utils

import android.content.Context
import com.example.unitvplusnative.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TrialManager(context: Context) {
    /**
     * Asks the API for trial credentials ({"username","password"}). Null when the server has none
     * (an error status or {"status":false}) or cannot be reached.
     */
    suspend fun generateTrial(): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.authApi.generateTrial()
            val body = response.body()?.string()
            if (!response.isSuccessful || body.isNullOrEmpty()) return@withContext null
            val json = JSONObject(body)
            if (json.optBoolean("status", true)) json else null
        } catch (e: Exception) {
            null
        }
    }
}
