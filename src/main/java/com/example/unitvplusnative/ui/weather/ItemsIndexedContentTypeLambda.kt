package com.example.unitvplusnative.ui.weather

class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>
) : Function1<Int, Any?> {

    // No content type is set; the item is still looked up by index.
    override fun invoke(index: Int): Any? {
        // The lookup still throws when index is outside items.
        items[index]
        return null
    }
}
