/*
 * Adapts an (index, item) key function into an index-only key lookup over a list.
 */
package com.example.unitvplusnative.ui.vod

/** key para itemsIndexed. */
private class IndexedItemKey(
    private val items: List<Any>,
    private val key: (index: Int, item: Any) -> Any
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
