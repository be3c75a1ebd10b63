package com.example.unitvplusnative.ui.games

// Default content type for the standings list: every item has none.
public object StandingNullContentType : Function1<Any?, Nothing?> {
  /**
   * Null for every item puts all standing rows under one content type.
   */
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
