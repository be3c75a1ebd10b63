/*
 * Adapts an index-and-item key function into an index-only key lookup.
 */
package com.example.unitvplusnative.ui.vod

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
