/*
 * Plain data shapes that Gson fills from the app's API (standings, matches, karaoke clips), plus a
 * weather location. Fields map by property name. Match scores and channel fields are nullable, so
 * a match can come without a score or a channel.
 */
package com.example.unitvplusnative.models

data class TeamStanding(
    val position: Int,
    val team: String,
    val played: Int,
    val wins: Int,
    val draws: Int,
    val losses: Int,
    val points: Int
)

data class Match(
    val id: String,
    val homeTeam: String,
    val awayTeam: String,
    val time: String,
    val homeScore: Int?,
    val awayScore: Int?,
    val channelId: String?,
    val channelName: String?
)

data class KaraokeClip(
    val id: String,
    val title: String,
    val artist: String,
    val thumbnail: String?,
    val url: String
)

data class WeatherLocation(
    val name: String,
    val country: String?,
    val latitude: Double,
    val longitude: Double
)
