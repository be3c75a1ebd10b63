/*
 * Maps a lazy-list index to the content type of the item at that position.
 */
package com.example.unitvplusnative.ui.home

class CategoryItemTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType.invoke(items[index])
}
