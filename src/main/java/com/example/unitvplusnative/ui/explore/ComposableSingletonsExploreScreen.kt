/*
 * Holds a composable lambda that loads a VodItem's poster through Coil with a crossfade, crops it
 * to fill its cell, and uses the item's title as the content description.
 */
package com.example.unitvplusnative.ui.explore

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.unitvplusnative.models.VodItem

/**
 * Object vals are built once, so every caller shares the same lambda instance.
 */
public object ComposableSingletonsExploreScreen {
  // Poster image for a single explore item, filling its cell.
  internal val posterImage: @Composable (VodItem) -> Unit = {
    AsyncImage(
      model = ImageRequest.Builder(LocalContext.current).data(it.poster).crossfade(true).build(),
      contentDescription = it.title,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop
    )
  }
}
