package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.Match

// Maps a list index to the key of the match at that index.
public class MatchKeyLookup(
  private val key: Function1<Match, Any>,
  private val items: List<Match>,
) : Function1<Int, Any> {
  /**
   * The index must lie within items, and keys must stay unique across matches.
   */
  public override fun invoke(i: Int): Any {
    return key.invoke(items.get(i))
  }
}
