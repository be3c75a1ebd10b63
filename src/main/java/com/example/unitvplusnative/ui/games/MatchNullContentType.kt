package com.example.unitvplusnative.ui.games

// Default content type for the match list: every item has none.
public object MatchNullContentType : Function1<Any?, Nothing?> {
  /**
   * Null for every item puts all match cards under one content type.
   */
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
