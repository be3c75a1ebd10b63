/*
 * Adapts a span function that also takes the item into the index-only span lambda a lazy grid
 * calls.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The list lookup throws if the index is out of range.
        return span(scope, index, items[index])
    }
}
