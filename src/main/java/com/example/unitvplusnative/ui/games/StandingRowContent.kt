package com.example.unitvplusnative.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.unitvplusnative.models.TeamStanding

// Renders the standing row at the given list index.
public class StandingRowContent(
  private val items: List<TeamStanding>,
) {
  @Composable
  public fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    // The row depends only on the standing at i. An out-of-range index throws.
    StandingRow(items.get(i))
  }
}
