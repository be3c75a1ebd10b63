/*
 * Draws one button in the episode-chunk row. The label shows the range of episode numbers the
 * chunk covers. The button is tinted when its index equals the shared selectedEpisodeChunk state.
 * A click writes its index into that state, and gaining focus scrolls chunksListState to it. The
 * click and focus handlers are remembered per index, so recomposition reuses the same instances
 * instead of building new ones each frame.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import com.example.unitvplusnative.models.XtreamEpisode
import com.example.unitvplusnative.ui.components.TouchFriendlyTvSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * @param items la lista de los "Rangos" de capítulos [1-20, 21-40, ...]
 */
internal class EpisodeChunkItemContent(
    private val items: List<List<XtreamEpisode>>,
    private val currentSeasonEpisodes: List<XtreamEpisode>,
    private val selectedEpisodeChunk: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val chunksListState: LazyListState,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val chunk =
			items[index] // Range shown on the chunk button, e.g. "1-20"
		// Labels assume chunks of 20 episodes, so index 0 starts at 1 and index 1 starts at 21.
		val startRange = (index * 20) + 1
		// The end is capped at the season's episode count. With 45 episodes, index 2 shows 41-45
		// rather than 41-60.
		val endRange = minOf((index + 1) * 20, currentSeasonEpisodes.size)

		// Reading the state's value during composition makes this item recompose whenever a
		// different chunk is selected.
		val isSelected = selectedEpisodeChunkValue(selectedEpisodeChunk) == index

		// Keyed on the state object and the index, so the handler is rebuilt only if either
		// changes.
		val onChunkClick = remember(selectedEpisodeChunk, index) {
			ChunkClickAction(index, selectedEpisodeChunk)
		}

		// The selected chunk keeps a teal container while unfocused, and focus swaps it for the
		// lighter focused teal.
		TouchFriendlyTvSurface(
			onClick = onChunkClick,
			modifier =
				Modifier
					.height(36.dp)
					.onFocusChanged(
						
						remember(coroutineScope, chunksListState, index) { ChunkFocusAction(coroutineScope, chunksListState, index) }),
			shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
			colors =
				ClickableSurfaceDefaults.colors(
					containerColor = if (isSelected) Color(0xFF0F9D8A) else Color(0xFF1E262C), 
					focusedContainerColor = Color(0xFF15BFA8),
				),
		) { ChunkContent(startRange, endRange) }
	}
}

private fun selectedEpisodeChunkValue(selectedChunk: MutableState<Int>): Int = selectedChunk.value

/** Selects the chunk at index. */
private class ChunkClickAction(private val index: Int, private val selectedChunk: MutableState<Int>) : () -> Unit {
	override fun invoke() {
		selectedChunk.value = index
	}
}

/** Scrolls the chunk (or season) row to the item that gained focus. */
internal class ChunkFocusAction(
	private val coroutineScope: CoroutineScope,
	private val listState: LazyListState,
	private val index: Int,
) : (FocusState) -> Unit {
	override fun invoke(focusState: FocusState) {
		// Only gaining focus scrolls, and losing focus does nothing. The scroll is launched in the
		// supplied scope, so it stops if that scope is cancelled.
		if (focusState.isFocused) coroutineScope.launch { listState.animateScrollToItem(index) }
	}
}

/** The chunk label, e.g. "21-40". */
@Composable
private fun ChunkContent(startRange: Int, endRange: Int) {
	Text(
		text = "$startRange-$endRange",
		modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
		color = Color.White,
		fontSize = 14.sp
	)
}
