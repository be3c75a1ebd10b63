package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.Match

// Maps a list index to the content type of the match at that index.
public class MatchContentTypeLookup(
  private val contentType: Function1<Match, Any?>,
  private val items: List<Match>,
) : Function1<Int, Any?> {
  /**
   * Passes the match at i to contentType. An index outside items throws.
   */
  public override fun invoke(i: Int): Any? {
    return contentType.invoke(items.get(i))
  }
}
