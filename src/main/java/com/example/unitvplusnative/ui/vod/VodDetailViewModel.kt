/*
 * Loads one movie for the detail modal. loadItemDetails remembers the id and resets the state with
 * the favourite flag. Then, in one coroutine, it merges get_vod_info into the list item and
 * afterwards loads up to 12 other titles of the same category. isLoading is cleared only after
 * both steps. toggleFavorite flips the id in the "vod" favourites set.
 */
package com.example.unitvplusnative.ui.vod

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.models.splitList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class VodDetailState(
    val fullItem: VodItem? = null,
    val isFavorite: Boolean = false,
    val relatedMovies: List<VodItem> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)

/** Details of one movie: get_vod_info merged into the list item, plus titles of the same category. */
class VodDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(VodDetailState())
    val state: StateFlow<VodDetailState> = _state.asStateFlow()

    private val settingsRepo = SettingsRepository(application)
    private val xtreamRepo = XtreamRepository(settingsRepo)
    /**
     * Set by loadItemDetails. toggleFavorite uses it because fullItem stays null until
     * get_vod_info succeeds.
     */
    private var itemId: String? = null

    // The section the modal was opened from (e.g. "movie" or "adult").
    var modality: String? = null
        private set

    fun setModality(modality: String) {
        this.modality = modality
    }

    fun loadItemDetails(item: VodItem) {
        itemId = item.id
        _state.value = VodDetailState(isLoading = true, isFavorite = item.id in settingsRepo.getFavorites("vod"))
        viewModelScope.launch {
            // The stream URL, title and poster stay those of the list item; get_vod_info adds the rest.
            xtreamRepo.getVodInfo(item.id).onSuccess { response ->
                val info = response.info
                // Panel values take priority over the item's. The year is tried as info.year, then
                // as the first four characters of releasedate ("2019-05-01" gives 2019), and
                // finally falls back to item.year.
                val fullItem = if (info == null) item else item.copy(
                    director = info.director ?: item.director,
                    duration = info.duration ?: item.duration,
                    genre = splitList(info.genre) ?: item.genre,
                    cast = splitList(info.cast) ?: item.cast,
                    description = info.description ?: info.plot ?: item.description,
                    year = info.year?.toIntOrNull() ?: info.releasedate?.take(4)?.toIntOrNull() ?: item.year,
                    backdrop = info.backdropPath?.firstOrNull() ?: item.backdrop
                )
                // isLoading stays true here; it is cleared only once the related titles below are
                // in.
                _state.update { it.copy(fullItem = fullItem) }
            }.onFailure { e ->
                _state.update { it.copy(error = e.message ?: "Erro ao carregar o filme") }
            }
            // A failed category fetch gives an empty list, so the details still show. The movie
            // itself is filtered out before the first 12 are taken.
            val related = xtreamRepo.getVodStreams("movie", item.categoryId).getOrElse { emptyList() }
                .filter { it.id != item.id }
                .take(12)
            _state.update { it.copy(relatedMovies = related, isLoading = false) }
        }
    }

    fun toggleFavorite() {
        // Works even before the details arrive, because it uses itemId rather than fullItem.
        val id = itemId ?: return
        val favorites = settingsRepo.getFavorites("vod")
        val isFavorite = id !in favorites
        settingsRepo.setFavorites("vod", if (isFavorite) favorites + id else favorites - id)
        _state.update { it.copy(isFavorite = isFavorite) }
    }
}
