package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.Match

// Maps a list index to the key of the match at that index.
public class `GamesScreenKt$GamesScreen$lambda$6$2$1$0$$inlined$items$default$2`(
  private val key: Function1<Any, Object>,
  private val items: List<Match>,
) : Function1<Int, Object> {
  /**
   * The index must lie within items, and keys must stay unique across matches.
   */
  public override fun invoke(i: Int): Object {
    return key.invoke(items.get(i))
  }
}
