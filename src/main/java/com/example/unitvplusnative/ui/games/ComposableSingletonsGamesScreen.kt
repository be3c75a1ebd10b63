/*
 * Holds composable lambdas for the games lists: a faint row divider and a lazy-list item that
 * draws the standings header.
 */
package com.example.unitvplusnative.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

public object ComposableSingletonsGamesScreen {
  /**
   * An alpha of 0.1 keeps the white line faint.
   */
  internal val rowDivider: @Composable () -> Unit = {
    HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
  }

  internal val standingsHeaderItem: @Composable LazyItemScope.() -> Unit = {
    StandingsHeader()
  }
}
