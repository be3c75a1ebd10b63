package com.example.unitvplusnative.api

import android.content.Context
import com.example.unitvplusnative.data.SettingsRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the app's API. The base URL is read from SettingsRepository on every access, and the
 * client is rebuilt when it changed. SettingsRepository's constructor sets appContext.
 */
object RetrofitClient {
    lateinit var appContext: Context

    private var cachedUrl: String? = null
    private var cachedApi: AuthApi? = null

    val authApi: AuthApi
        @Synchronized get() {
            val url = SettingsRepository(appContext).apiUrl
            val api = cachedApi
            if (api != null && url == cachedUrl) return api
            return Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi::class.java)
                .also {
                    cachedApi = it
                    cachedUrl = url
                }
        }
}
