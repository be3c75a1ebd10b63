package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Draws the option at index p2; each triple holds title, icon, then click handler.
 */
class OptionItemContent(private val items: List<Triple<String, ImageVector, () -> Unit>>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val (title, icon, onClick) = items[p2]
        OptionItem(title, icon, onClick)
    }
}
