/*
 * Gives every index a null content type after reading its item.
 */
package com.example.unitvplusnative.ui.vod

private class IndexedNullContentType(
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
