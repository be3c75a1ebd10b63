package com.example.unitvplusnative.ui.vod

/**
 * Every index maps to a null content type, so all items share one type.
 */
public class ItemsIndexedContentType(private val items: List<*>) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; no content type is used.
        items[index]
        return null
    }
}
