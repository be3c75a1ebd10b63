/*
 * Maps a lazy-list index to the key of the item at that position.
 */
package com.example.unitvplusnative.ui.home

class CategoryItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key.invoke(items[index])
}
