/*
 * Holds the state of a series detail modal. loadSeriesDetails resets the state with the list item
 * and its favourite flag, fetches get_series_info in viewModelScope, then merges the panel's
 * details into the item and picks the first season to show. selectSeason changes only the season
 * shown. toggleFavorite flips the series id in the "series" favourites set in preferences and
 * mirrors it in state. The screen reads everything through state.
 */
package com.example.unitvplusnative.ui.vod

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.models.XtreamSeriesInfoResponse
import com.example.unitvplusnative.models.splitList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class SeriesDetailState(
    val seriesItem: VodItem? = null,
    val infoResponse: XtreamSeriesInfoResponse? = null,
    val selectedSeasonNum: Int? = null,
    val isFavorite: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null
)

/** Seasons and episodes of one series (get_series_info) and the season shown. */
class SeriesDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(SeriesDetailState())
    val state: StateFlow<SeriesDetailState> = _state.asStateFlow()

    /**
     * Constructing it also sets RetrofitClient.appContext.
     */
    private val settingsRepo = SettingsRepository(application)
    // Public: the modal builds the episode stream URLs through it.
    val xtreamRepo = XtreamRepository(settingsRepo)

    // The section the modal was opened from (e.g. "series" or "adult").
    var modality: String? = null
        /**
         * Only setModality changes it from outside.
         */
        private set

    fun setModality(modality: String) {
        this.modality = modality
    }

    fun loadSeriesDetails(item: VodItem) {
        // Replacing the whole state, rather than updating it, drops the previous series' info,
        // season and error before the new request starts.
        _state.value = SeriesDetailState(
            seriesItem = item,
            isLoading = true,
            isFavorite = item.id in settingsRepo.getFavorites("series")
        )
        viewModelScope.launch {
            // Here the panel's backdrop, year, director, genre, cast and plot take priority over
            // the item's; only the poster keeps the item's value first. For example,
            // episode_run_time "45" becomes "45 min", and a blank one keeps item.duration.
            xtreamRepo.getSeriesInfo(item.id).onSuccess { info ->
                // The first season listed is shown first; without a season list, the first episode key.
                val firstSeason = info.seasons?.firstNotNullOfOrNull { it.seasonNumber }
                    ?: info.episodes?.keys?.firstNotNullOfOrNull { it.toIntOrNull() }
                // The panel's details fill what the list item lacks; its title and poster stay.
                val seriesItem = info.info?.let { i ->
                    item.copy(
                        poster = item.poster ?: i.cover,
                        backdrop = i.backdropPath?.firstOrNull() ?: item.backdrop,
                        year = i.releaseDate?.take(4)?.toIntOrNull() ?: item.year,
                        director = i.director ?: item.director,
                        duration = i.episodeRunTime?.takeIf { it.isNotBlank() }?.let { "$it min" } ?: item.duration,
                        genre = splitList(i.genre) ?: item.genre,
                        cast = splitList(i.cast) ?: item.cast,
                        description = i.plot ?: item.description
                    )
                } ?: item
                // Season example: seasons with numbers [null, 2, 1] give 2; no seasons and episode
                // keys "1", "2" give 1; neither gives null, so no season is selected. On failure,
                // the item from the reset stays shown with error set.
                _state.update { it.copy(seriesItem = seriesItem, infoResponse = info, selectedSeasonNum = firstSeason, isLoading = false) }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message ?: "Erro ao carregar a série", isLoading = false) }
            }
        }
    }

    fun selectSeason(seasonNum: Int) {
        // Any Int is accepted; it is not checked against the seasons in infoResponse.
        _state.update { it.copy(selectedSeasonNum = seasonNum) }
    }

    fun toggleFavorite() {
        // Does nothing until loadSeriesDetails has put an item in state.
        val id = _state.value.seriesItem?.id ?: return
        val favorites = settingsRepo.getFavorites("series")
        val isFavorite = id !in favorites
        // The stored set is read again on each call, so favourites changed elsewhere are kept. For
        // example, {"7"} with id "9" becomes {"7", "9"}, and a second toggle removes "9".
        settingsRepo.setFavorites("series", if (isFavorite) favorites + id else favorites - id)
        _state.update { it.copy(isFavorite = isFavorite) }
    }
}
