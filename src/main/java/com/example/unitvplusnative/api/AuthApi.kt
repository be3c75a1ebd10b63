/*
 * Declares the app's own API as Retrofit suspend calls. Each path is relative and resolves against
 * the base URL the client was built with. Gson maps the JSON replies onto the shapes declared here
 * and in the models package.
 */
package com.example.unitvplusnative.api

import com.example.unitvplusnative.models.KaraokeClip
import com.example.unitvplusnative.models.Match
import com.example.unitvplusnative.models.TeamStanding
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET

// The app's own API (base URL = SettingsRepository.apiUrl)
interface AuthApi {
    /**
     * Gson fills NotificationResponse by property name. Title and message may be absent.
     */
    @GET("notification")
    suspend fun getNotification(): NotificationResponse

    // {"username":..,"password":..}; 404 or {"status":false} when no trial is available
    @GET("trial")
    suspend fun generateTrial(): Response<ResponseBody>

    @GET("version")
    suspend fun getLatestVersion(): VersionResponse

    /**
     * The games and karaoke endpoints below return bare JSON arrays, which Gson decodes straight
     * into lists of model objects.
     */
    @GET("games/standings")
    suspend fun getStandings(): List<TeamStanding>

    @GET("games/matches")
    suspend fun getMatches(): List<Match>

    @GET("karaoke")
    suspend fun getKaraokeClips(): List<KaraokeClip>
}

data class NotificationResponse(
    val status: Boolean,
    val title: String?,
    val message: String?,
    val version: Int
)

/**
 * The latest app version number, and a url that may be null.
 */
data class VersionResponse(
    val version: Int,
    val url: String?
)
