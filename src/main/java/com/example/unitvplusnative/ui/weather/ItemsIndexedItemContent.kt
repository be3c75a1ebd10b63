/*
 * Renders the entry at a given index as a full-width, rounded, slate-coloured clickable card that
 * shows the location and passes it to onSelectLocation when tapped.
 */
package com.example.unitvplusnative.ui.weather

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.unitvplusnative.models.WeatherLocation

class ItemsIndexedItemContent(
    private val items: List<Any?>,
    private val onSelectLocation: (WeatherLocation) -> Unit
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The list is untyped, so any entry that is not a WeatherLocation throws
        // ClassCastException here.
        val location = items[index] as WeatherLocation
        val shape = RoundedCornerShape(10.dp)
        val color = Color(0xFF334155)
        val modifier: Modifier = Modifier

            .fillMaxWidth()

        // Keyed on both the callback and the location, so the click lambda is rebuilt only when
        // either changes.
        val onClick = remember(onSelectLocation, location) { { onSelectLocation(location) } }

        Surface(
            onClick,
            modifier,
            shape = shape,
            color = color,
        ) {
            LocationSearchResultContent(location)
        }
    }
}
