/*
 * Turns an index into the caller's key by passing both the index and the item at that index.
 */
package com.example.unitvplusnative.ui.vod

internal class EpisodeChunkKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
