package com.example.unitvplusnative.ui.dashboard

/**
 * Turns an item key selector into an index lookup; an index outside items throws.
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
