package com.example.unitvplusnative.ui.vod

public class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    public override fun invoke(index: Int): Any {
        // An out-of-range index throws; the key sees both the index and its item.
        return key(index, items[index])
    }
}
