/*
 * Turns an index into a key by passing the index and its item to key.
 */
package com.example.unitvplusnative.ui.weather

class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
