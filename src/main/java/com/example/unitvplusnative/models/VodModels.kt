package com.example.unitvplusnative.models

import com.google.gson.annotations.SerializedName

/**
 * A movie or a series as the screens show it. For series, streamUrl is "" and type is "series".
 * The details after type are filled in later (get_vod_info, metadata), so they have defaults.
 */
data class VodItem(
    val id: String,
    val title: String,
    val categoryId: String = "",
    val poster: String? = null,
    val rating: Double = 0.0,
    val streamUrl: String? = null,
    val type: String = "movie",
    val backdrop: String? = null,
    val year: Int = 0,
    val director: String? = null,
    val duration: String? = null,
    val genre: List<String>? = null,
    val cast: List<String>? = null,
    val description: String? = null
)

// "Drama, Ação" -> ["Drama", "Ação"]; null stays null
internal fun splitList(text: String?): List<String>? = text?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }

data class VodCategory(val id: String, val name: String)

// Answer of get_vod_info
data class XtreamVodInfoResponse(
    val info: XtreamVodInfo?,
    @SerializedName("movie_data") val movieData: XtreamMovieData?
)

data class XtreamVodInfo(
    @SerializedName("movie_image") val movieImage: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?,
    val description: String?,
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val duration: String?,
    val releasedate: String?,
    val year: String?
)

data class XtreamMovieData(
    @SerializedName("stream_id") val streamId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("category_id") val categoryId: String?,
    val name: String?
)
