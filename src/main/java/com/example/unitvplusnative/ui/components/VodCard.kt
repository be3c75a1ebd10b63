/*
 * Draws one movie or series as a clickable poster card that works with both D-pad focus and touch,
 * through TouchFriendlyTvSurface. The card's width comes from the caller's modifier, and the
 * poster's height follows from it. A click hands the whole VodItem back to the caller.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.unitvplusnative.models.VodItem

/** Poster card of a movie or series: the poster in 2:3 with the title under it. */
@Composable
fun VodCard(item: VodItem, modifier: Modifier, onClick: (VodItem) -> Unit) {
    // The focused colours mark the D-pad selection. Every other colour stays white on dark.
    TouchFriendlyTvSurface(
        onClick = { onClick(item) },
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF1E262C),
            contentColor = Color.White,
            focusedContainerColor = Color(0xFF0F9D8A),
            focusedContentColor = Color.White
        )
    ) {
        Column {
            // The height is derived from the width. Example: a 140 dp card gives a 210 dp poster,
            // cropped to fill it.
            AsyncImage(
                model = item.poster,
                contentDescription = item.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                contentScale = ContentScale.Crop
            )
            // Long titles stop at two lines with an ellipsis, so cards in one row keep similar
            // heights.
            Text(
                text = item.title,
                modifier = Modifier.padding(8.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
