package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.TeamStanding

// Maps a list index to the content type of the standing at that index.
public class StandingContentTypeLookup(
  private val contentType: Function1<TeamStanding, Any?>,
  private val items: List<TeamStanding>,
) : Function1<Int, Any?> {
  /**
   * Passes the standing at i to contentType. An index outside items throws.
   */
  public override fun invoke(i: Int): Any? {
    return contentType.invoke(items.get(i))
  }
}
