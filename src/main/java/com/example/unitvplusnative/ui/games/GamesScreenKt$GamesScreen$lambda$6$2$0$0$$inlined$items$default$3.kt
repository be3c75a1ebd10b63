package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.TeamStanding

// Maps a list index to the content type of the standing at that index.
public class `GamesScreenKt$GamesScreen$lambda$6$2$0$0$$inlined$items$default$3`(
  private val contentType: Function1<Any, Object?>,
  private val items: List<TeamStanding>,
) : Function1<Int, Object?> {
  /**
   * Passes the standing at i to contentType. An index outside items throws.
   */
  public override fun invoke(i: Int): Object? {
    return contentType.invoke(items.get(i))
  }
}
