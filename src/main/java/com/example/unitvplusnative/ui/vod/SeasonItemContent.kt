/*
 * Draws one button in the season row. The button is highlighted when its season number equals
 * selectedSeasonNum in the shared detail state. A click selects that season through the view model
 * and then starts the season's first episode by writing the stream URL and a short title into the
 * two MutableStates it was given. Gaining focus scrolls seasonListState to this button through the
 * same handler the chunk row uses.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import com.example.unitvplusnative.models.XtreamSeason
import com.example.unitvplusnative.ui.components.TouchFriendlyTvSurface
import kotlinx.coroutines.CoroutineScope

internal class SeasonItemContent(
    private val items: List<XtreamSeason>,
    private val viewModel: SeriesDetailViewModel,
    private val state: State<SeriesDetailState>,
    private val coroutineScope: CoroutineScope,
    private val seasonListState: LazyListState,
    private val episodeUrlToPlay: MutableState<String?>,
    private val currentEpisodeTitle: MutableState<String?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val season = items[index]
		// A season with a null number counts as selected only while selectedSeasonNum is also
		// null.
		val isSelected =
			seriesDetailStateValue(state).selectedSeasonNum == season.seasonNumber

		// Remembered per season, view model and state object, so recomposition reuses the handler.
		val onSeasonClick = remember(season, viewModel, state) {
			SeasonClickAction(season, viewModel, state, episodeUrlToPlay, currentEpisodeTitle)
		}

		TouchFriendlyTvSurface(
			onClick = onSeasonClick,
			modifier =
				Modifier
					.height(40.dp)
					.onFocusChanged(
						
						remember(coroutineScope, seasonListState, index) { SeasonFocusAction(coroutineScope, seasonListState, index) }),
			shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
			colors =
				ClickableSurfaceDefaults.colors(
					containerColor = if (isSelected) Color(0xFF0F9D8A) else Color(0xFF1E262C), 
					focusedContainerColor = Color(0xFF15BFA8),
				),
		) {
			SeasonContent(season)
		}
	}
}

private fun seriesDetailStateValue(state: State<SeriesDetailState>): SeriesDetailState = state.value

/**
 * Selects the season and plays its first episode, so the episode list and the player follow the
 * chosen season.
 */
private class SeasonClickAction(
	private val season: XtreamSeason,
	private val viewModel: SeriesDetailViewModel,
	private val state: State<SeriesDetailState>,
	private val episodeUrlToPlay: MutableState<String?>,
	private val currentEpisodeTitle: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		// A season without a number does nothing, not even selection.
		val seasonNum = season.seasonNumber ?: return
		viewModel.selectSeason(seasonNum)
		// Episodes are looked up with the season number as a string key, so season 2 reads
		// episodes["2"]. If the info response, that season's list or its first entry is absent,
		// the selection stands but playback is left unchanged.
		val first = seriesDetailStateValue(state).infoResponse?.episodes?.get(seasonNum.toString())?.firstOrNull() ?: return
		// An episode without a container extension falls back to mp4.
		episodeUrlToPlay.value = viewModel.xtreamRepo.getEpisodeStreamUrl(first.id ?: "", first.containerExtension ?: "mp4")
		// Gives a title such as "S2 E1", and a missing episode number is shown as 1.
		currentEpisodeTitle.value = "S$seasonNum E${first.episodeNum ?: "1"}"
	}
}

/** Scrolls the season row to the season that gained focus, as the chunk row does. */
private typealias SeasonFocusAction = ChunkFocusAction

@Composable
private fun SeasonContent(season: XtreamSeason) {
	// A null season number leaves only the word and a trailing space.
	Text(
		text = "Temporada ${season.seasonNumber ?: ""}",
		modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
		color = Color.White,
		fontSize = 16.sp
	)
}
