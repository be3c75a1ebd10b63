/*
 * Turns a per-clip content-type function into a lookup by index into a fixed clip list.
 */
package com.example.unitvplusnative.ui.karaoke

import com.example.unitvplusnative.models.KaraokeClip

class ItemContentTypeLookup(
    private val contentType: (KaraokeClip) -> Any?,
    private val items: List<KaraokeClip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
