package com.example.unitvplusnative.ui.dashboard

/**
 * Turns an item content-type selector into an index lookup; an index outside items throws.
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
