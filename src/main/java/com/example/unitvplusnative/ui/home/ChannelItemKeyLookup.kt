/*
 * Maps a channel list index to the key computed for that item.
 */
package com.example.unitvplusnative.ui.home

class ChannelItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
