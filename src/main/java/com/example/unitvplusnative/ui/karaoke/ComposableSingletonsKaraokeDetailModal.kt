/*
 * Holds one shared row-content lambda that draws a full-screen icon followed by a bold label; it
 * is built once with the object and reused by every caller.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda has a RowScope receiver, so it fits only a row content slot. Size is applied before
 * padding, so the 8 dp end padding comes out of the 22 dp box and leaves 14 dp of width for the
 * glyph.
 */
object ComposableSingletonsKaraokeDetailModal {
    // Content of the full-screen button: icon followed by its label
    internal val fullscreenButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Fullscreen,
            contentDescription = null,
            modifier =
                Modifier
                    .size(22.dp)
                    .padding(start = 0.dp, end = 8.dp),
        )
        Text(
            text = "Tela Cheia",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
