package com.example.unitvplusnative.models

import com.google.gson.annotations.SerializedName

// Answer of get_series_info; episodes are keyed by the season number as a string
data class XtreamSeriesInfoResponse(
    val seasons: List<XtreamSeason>?,
    val info: XtreamSeriesInfo?,
    val episodes: Map<String, List<XtreamEpisode>>?
)

// The series' own details in get_series_info; the lists and cast come as comma-separated text
data class XtreamSeriesInfo(
    val cover: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?,
    @SerializedName("episode_run_time") val episodeRunTime: String?
)

data class XtreamSeason(
    @SerializedName("season_number") val seasonNumber: Int?
)

data class XtreamEpisode(
    val id: String?,
    @SerializedName("episode_num") val episodeNum: String?,
    val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    val info: XtreamEpisodeInfo?
)

data class XtreamEpisodeInfo(
    @SerializedName("movie_image") val movieImage: String?
)
