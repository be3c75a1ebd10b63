/*
 * Maps a list index to its clip's key; an index outside the list throws.
 */
package com.example.unitvplusnative.ui.karaoke

import com.example.unitvplusnative.models.KaraokeClip

class ItemKeyLookup(
    private val key: (KaraokeClip) -> Any,
    private val items: List<KaraokeClip>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
