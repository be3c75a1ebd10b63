/*
 * Draws one clickable karaoke clip as a fixed-width card: a 16:9 thumbnail above single-line title
 * and artist texts.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.unitvplusnative.R
import com.example.unitvplusnative.models.KaraokeClip

// A clip's thumbnail with its title and artist; the karaoke cover stands in for a missing thumbnail.
@Composable
fun KaraokeClipCard(clip: KaraokeClip, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the background and the press ripple both get
    // the rounded corners.
    Column(
        modifier = Modifier
            .width(160.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF1E252D))
            .clickable(onClick = onClick)
    ) {
        // The same cover is shown while loading (placeholder), when loading fails (error) and when
        // the thumbnail is null (fallback).
        AsyncImage(
            model = clip.thumbnail,
            contentDescription = clip.title,
            placeholder = painterResource(R.drawable.karaoke_capa),
            error = painterResource(R.drawable.karaoke_capa),
            fallback = painterResource(R.drawable.karaoke_capa),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(8.dp)) {
            // Each text keeps to one line with an ellipsis, so every card has the same height
            // whatever the title length.
            Text(clip.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(clip.artist, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
