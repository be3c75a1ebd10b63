/*
 * Supplies the per-cell composable for a lazy grid of related VodItem entries. Each cell draws a
 * fixed-width VodCard, scrolls the grid when that card gains focus, and sends clicks to the
 * callback with the cell's own item.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.components.VodCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class ItemsIndexedItemContent(
    private val items: List<VodItem>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyGridState,
    private val onRelatedItemClick: (VodItem) -> Unit
) {
    /**
     * The grid calls this with a cell index, which must lie inside items. The remember keys keep
     * the same handler lambdas across recompositions until the scope, state, index or item
     * changes.
     */
    public val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val relatedItem = items[index]
        // Scrolls so the focused card keeps one card of context before it.
        val onFocusChanged = remember(coroutineScope, listState, index) {
            { focusState: FocusState ->
                if (focusState.isFocused) {
                    // Focusing index 5 scrolls to item 4, and index 0 stays at 0 instead of -1.
                    // The scroll is launched because animateScrollToItem suspends.
                    coroutineScope.launch { listState.animateScrollToItem(maxOf(0, index - 1)) }
                }
            }
        }
        val onClick = remember(onRelatedItemClick, relatedItem) {
            { _: VodItem -> onRelatedItemClick(relatedItem) }
        }
        VodCard(relatedItem, Modifier.width(165.dp).onFocusChanged(onFocusChanged), onClick)
    }
}
