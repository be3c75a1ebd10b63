package com.example.unitvplusnative.ui.games

import com.example.unitvplusnative.models.TeamStanding

// Maps a list index to the key of the standing at that index.
public class StandingKeyLookup(
  private val key: Function1<TeamStanding, Any>,
  private val items: List<TeamStanding>,
) : Function1<Int, Any> {
  /**
   * The index must lie within items, and keys must stay unique across standings.
   */
  public override fun invoke(i: Int): Any {
    return key.invoke(items.get(i))
  }
}
