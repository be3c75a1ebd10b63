/*
 * Reads items[index], so a bad index still throws, then returns null as the content type.
 */
package com.example.unitvplusnative.ui.vod

internal class EpisodeChunkContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		items[index]
		return null
	}
}
