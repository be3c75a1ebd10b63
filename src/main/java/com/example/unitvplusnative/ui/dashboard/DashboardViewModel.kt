/*
 * Builds the dashboard's movie and series rows from the Xtream repository and publishes them
 * through one state flow. A single coroutine started at construction, and again by retry, runs
 * three stages in order: movies, then series, then per-item metadata enrichment of the top row.
 * Each stage writes to the state as soon as it finishes, so the screen fills in gradually. Titles
 * flagged by the adult-content filter are dropped before any list is built.
 */
package com.example.unitvplusnative.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.utils.AdultContentFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    private val settingsRepo = SettingsRepository(application)
    private val xtreamRepo = XtreamRepository(settingsRepo)

    init {
        loadContent()
    }

    private fun loadContent() {
        viewModelScope.launch {
            // Replacing the whole state clears any earlier error and old lists when a retry
            // starts.
            _state.value = DashboardState(isLoading = true)

            try {
                // 1. Fetch movie categories and movies
                val vodCats = withContext(Dispatchers.IO) { xtreamRepo.getVodCategories("movie").getOrNull() ?: emptyList() }
                // Null when the category fetch failed or no name matched; then every safe movie is
                // used.
                val lancamentos2026Id = vodCats.find { it.name.contains("Lançamentos 2026", ignoreCase = true) }?.id

                // A failed fetch (the panel down) ends in the error state, whose retry loads again.
                val allMovies = withContext(Dispatchers.IO) { xtreamRepo.getVodStreams("movie").getOrThrow() }
                val safeMovies = allMovies.filter { !AdultContentFilter.isAdultContent(it.title) && !AdultContentFilter.isAdultCategory(it.title) }
                
                val moviesRaw = if (lancamentos2026Id != null) {
                    safeMovies.filter { it.categoryId == lancamentos2026Id }
                } else {
                    safeMovies
                }.sortedByDescending { it.id.toIntOrNull() ?: 0 }

                val top5 = moviesRaw.take(5)
                
                // Items 6 to 20, so discover never repeats a top-five entry.
                val discoverMovies = moviesRaw.drop(5).take(15)
                // Loading ends here, so movies show while series are still being fetched.
                _state.value = DashboardState(false, top5, discoverMovies, emptyList())
                
                delay(300)

                // 2. Fetch series categories and series
                val seriesCats = withContext(Dispatchers.IO) { xtreamRepo.getVodCategories("series").getOrNull() ?: emptyList() }
                val netflixId = seriesCats.find { it.name.contains("Netflix", ignoreCase = true) }?.id
                
                // Unlike movies, a failed series fetch yields an empty list instead of the error
                // state.
                val allSeries = withContext(Dispatchers.IO) { xtreamRepo.getVodStreams("series").getOrElse { emptyList() } }
                val safeSeries = allSeries.filter { !AdultContentFilter.isAdultContent(it.title) && !AdultContentFilter.isAdultCategory(it.title) }
                
                val seriesRaw = if (netflixId != null) {
                    safeSeries.filter { it.categoryId == netflixId }
                } else {
                    safeSeries
                }.sortedByDescending { it.id.toIntOrNull() ?: 0 }

                // Mixing top movies with top series for variety
                val mixedTop = if (seriesRaw.isNotEmpty()) {
                    (top5.take(3) + seriesRaw.take(2)).shuffled()
                } else {
                    top5.take(5)
                }

                // Copying keeps the discover row set in stage one.
                _state.value = _state.value.copy(
                    top = mixedTop,
                    extra = seriesRaw.take(15)
                )

                // STEP 3: ENRICHMENT OF THE TOP ITEMS (AFTER LOAD)
                delay(1500)
                // Items are enriched one at a time with a 200 ms pause after each; an item whose
                // enrichment throws is kept unchanged.
                val enrichedTop = mixedTop.map { item ->
                    try {
                        withContext(Dispatchers.IO) {
                            MetadataUtils.enrichedItem(item, getApplication())
                        }
                    } catch (e: Exception) {
                        item
                    }.also { delay(200) } 
                }
                
                _state.value = _state.value.copy(top = enrichedTop)

            } catch (e: Exception) {
                // Any exception in any stage replaces everything already loaded with this message.
                _state.value = DashboardState(isLoading = false, error = "Erro ao carregar conteúdo. Verifique sua conexão.")
            }
        }
    }

    /**
     * Starts a full reload from the movie stage.
     */
    fun retry() {
        loadContent()
    }
}
