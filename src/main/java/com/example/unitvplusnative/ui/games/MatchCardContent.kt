package com.example.unitvplusnative.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.unitvplusnative.models.Match

// Renders the match card at the given list index.
public class MatchCardContent(
  private val items: List<Match>,
  private val onPlayChannel: Function1<String, Unit>,
) {
  @Composable
  public fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    // Every card gets the same onPlayChannel callback. The index must lie within items.
    MatchCard(items.get(i), onPlayChannel)
  }
}
