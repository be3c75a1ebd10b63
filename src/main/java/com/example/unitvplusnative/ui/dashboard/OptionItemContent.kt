package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Draws the option at the given index; each triple holds title, icon, then click handler.
 */
class OptionItemContent(private val items: List<Triple<String, ImageVector, () -> Unit>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (title, icon, onClick) = items[index]
        OptionItem(title, icon, onClick)
    }
}
