/*
 * Loads the live categories once when created, then loads channels for the chosen category and the
 * guide for the played channel, and publishes all of it through one StateFlow. The state starts as
 * Loading and becomes Content or Error. Every later change goes through updateContent, so results
 * that arrive while the state is not Content are dropped. Channel and guide loads each keep one
 * Job and cancel the previous one, so a slow answer for an earlier pick cannot overwrite a newer
 * one. Favourites are read from settings at start and written back on each toggle.
 */
package com.example.unitvplusnative.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.Channel
import com.example.unitvplusnative.models.ChannelCategory
import com.example.unitvplusnative.models.EpgProgram
import com.example.unitvplusnative.utils.AdultContentFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Content's playingChannel and epg start empty and are filled only by playChannel.
 */
sealed class HomeUiState {
    data object Loading : HomeUiState()
    data class Error(val message: String) : HomeUiState()
    data class Content(
        val categories: List<ChannelCategory>,
        val currentCategory: ChannelCategory?,
        val channels: List<Channel>,
        val favoriteChannelIds: Set<String>,
        val playingChannel: Channel? = null,
        val epg: List<EpgProgram> = emptyList()
    ) : HomeUiState()
}

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepo = SettingsRepository(application)
    private val xtreamRepo = XtreamRepository(settingsRepo)

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * The loads still in flight, if any; each is cancelled before its replacement starts.
     */
    private var channelsJob: Job? = null
    private var epgJob: Job? = null

    init {
        viewModelScope.launch {
            // Content is set before selectCategory is called because selectCategory's updates are
            // ignored unless the state is already Content.
            xtreamRepo.getLiveCategories()
                .onSuccess { categories ->
                    _uiState.value = HomeUiState.Content(categories, null, emptyList(), settingsRepo.getFavorites("live"))
                    // Opens on the first category that needs no PIN
                    categories.firstOrNull { !AdultContentFilter.isAdultCategory(it.name) }?.let { selectCategory(it) }
                }
                .onFailure {
                    // An Error state stays in place, and no retry is started here.
                    _uiState.value = HomeUiState.Error("Erro ao carregar os canais. Verifique sua conexão.")
                }
        }
    }

    // Changes the state only while it is Content
    private fun updateContent(change: (HomeUiState.Content) -> HomeUiState.Content) {
        // A change made while the state is Loading or Error is dropped.
        _uiState.update { if (it is HomeUiState.Content) change(it) else it }
    }

    fun selectCategory(category: ChannelCategory) {
        // The old category's channels are cleared at once, so they are not shown while the new
        // list loads.
        updateContent { it.copy(currentCategory = category, channels = emptyList()) }
        channelsJob?.cancel()
        channelsJob = viewModelScope.launch {
            // A failed fetch shows an empty list, not an error.
            val channels = xtreamRepo.getLiveStreams(category.id).getOrElse { emptyList() }
            updateContent { it.copy(channels = channels) }
        }
    }

    fun toggleFavorite(channelId: String) {
        val favorites = (_uiState.value as? HomeUiState.Content)?.favoriteChannelIds ?: return
        // With favourites {a, b}, toggling b gives {a} and toggling c gives {a, b, c}.
        val ids = if (channelId in favorites) favorites - channelId else favorites + channelId
        // Saved so the favourites survive a restart
        settingsRepo.setFavorites("live", ids)
        updateContent { it.copy(favoriteChannelIds = ids) }
    }

    fun playChannel(channel: Channel) {
        // The previous channel's guide is cleared before the new one is fetched.
        updateContent { it.copy(playingChannel = channel, epg = emptyList()) }
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            val epg = xtreamRepo.getXtreamEpg(channel.id).getOrElse { emptyList() }
            updateContent { it.copy(epg = epg) }
        }
    }
}
