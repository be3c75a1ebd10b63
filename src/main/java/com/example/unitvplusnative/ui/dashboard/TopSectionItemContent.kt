/*
 * Returns a lazy-list item lambda that draws each item as a NumberedCard labelled index plus one,
 * so index 0 shows 1.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.unitvplusnative.models.VodItem

/**
 * The click lambda is remembered per item and callback, so it stays stable across recompositions.
 */
@Composable
fun TopSectionItemContent(
    items: List<VodItem>,
    onItemClick: (VodItem) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick = remember(onItemClick, item) { { onItemClick(item) } }
    NumberedCard(index = index + 1, vodItem = item, onClick = onClick)
}
