package com.example.unitvplusnative.ui.vod

/**
 * Every index maps to a null content type, so all items share one type.
 */
class ItemsIndexedContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; no content type is used.
        items[index]
        return null
    }
}
