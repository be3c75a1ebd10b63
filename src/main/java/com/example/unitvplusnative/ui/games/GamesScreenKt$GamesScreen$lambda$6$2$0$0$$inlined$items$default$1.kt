package com.example.unitvplusnative.ui.games

// Default content type for the standings list: every item has none.
public object `GamesScreenKt$GamesScreen$lambda$6$2$0$0$$inlined$items$default$1` : Function1<Any?, Nothing?> {
  /**
   * Null for every item puts all standing rows under one content type.
   */
  public override fun invoke(item: Any?): Nothing? {
    return null
  }
}
