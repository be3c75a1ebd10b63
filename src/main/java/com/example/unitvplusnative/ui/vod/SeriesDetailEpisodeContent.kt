/*
 * Draws the inside of one episode card as composable content for a BoxScope: a cropped thumbnail,
 * a dark bottom gradient, an optional teal play overlay when the episode is playing, and a
 * one-line title. Layers stack in call order inside a full-size Box, so each later child paints
 * over the earlier ones. isFocused is read on each composition, so updating that state changes the
 * card's look. isPlaying, the image and the episode are fixed for the instance.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.unitvplusnative.models.XtreamEpisode

/** Conteúdo de cada card de episódio. */
private class SeriesDetailEpisodeContent(
    private val isFocused: MutableState<Boolean>,
    private val epImage: String,
    private val isPlaying: Boolean,
    private val episode: XtreamEpisode
) : @Composable ((BoxScope) -> Unit) {
    @Composable
    override fun invoke(surfaceScope: BoxScope) {
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Focused cards show the thumbnail at 0.9 alpha and others at 0.75, so focus
                    // makes the image brighter.
                    AsyncImage(
                        model = epImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = if (isFocused.value) 0.9f else 0.75f
                    )
                    // A 50 dp strip fading from transparent to 92% black sits under the title, so
                    // white text stays readable on bright images.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .align(Alignment.BottomCenter)
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.92f))
                                )
                            )
                    )
                    // The overlay is drawn after the gradient and before the title, so the tint
                    // covers the image while the title stays on top.
                    if (isPlaying) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color(0xFF0F9D8A).copy(alpha = 0.45f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(32.dp),
                                tint = Color.White
                            )
                        }
                    }
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp, 6.dp)
                    ) {
                        // A null episode number leaves an empty prefix: a null number with title
                        // "Pilot" shows ". Pilot". A null title falls back to "Sem título", and
                        // long text is cut with an ellipsis on one line.
                        Text(
                            text = "${episode.episodeNum ?: ""}. ${episode.title ?: "Sem título"}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
    }
}
