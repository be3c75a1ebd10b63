/*
 * Fetches the karaoke clip list once and plays clips in one ExoPlayer that lives as long as the
 * modal and is released when it leaves. The current clip drives playback: each change loads that
 * clip into the player, and the related row lists every other clip, so picking one makes it
 * current. Which buffering listener is attached depends on whether the first clip or a picked one
 * is playing. A fullscreen flag, set by the button and cleared by back, switches the layout and,
 * through a disposable effect, the orientation and immersive mode.
 */
package com.example.unitvplusnative.ui.karaoke

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.unitvplusnative.R
import com.example.unitvplusnative.api.RetrofitClient
import com.example.unitvplusnative.models.KaraokeClip
import com.example.unitvplusnative.util.ImmersiveModeHelper

// Plays the first karaoke clip with the others as related clips; picking one plays it instead.
@Composable
fun KaraokeDetailModal(onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? Activity
    var clips by remember { mutableStateOf<List<KaraokeClip>>(emptyList()) }
    var current by remember { mutableStateOf<KaraokeClip?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var isFullscreen by remember { mutableStateOf(false) }
    // Kept as a state holder rather than a delegate, so the same object can be handed to the
    // listeners while the spinner below reads its value.
    val isBuffering = remember { mutableStateOf(false) }
    // Remembered so recompositions reuse one player; the effect below releases it when the modal
    // leaves composition.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }

    DisposableEffect(exoPlayer) {
        onDispose { exoPlayer.release() }
    }

    // Keyed on Unit, so the clips are fetched once each time the modal enters composition.
    LaunchedEffect(Unit) {
        try {
            clips = RetrofitClient.authApi.getKaraokeClips()
            // The first clip becomes current, which starts it playing; an empty list leaves
            // current null and shows the message instead.
            current = clips.firstOrNull()
            if (clips.isEmpty()) error = "Nenhum clipe disponível"
        } catch (e: Exception) {
            // Current stays null here, so nothing plays and only the message is shown.
            error = "Erro ao carregar clipes: ${e.message}"
        }
    }

    LaunchedEffect(current) {
        // Current is null until the list loads, and then no media is set.
        val clip = current ?: return@LaunchedEffect
        // Replaces whatever was playing; prepare must follow setMediaItem, and playWhenReady
        // starts playback as soon as enough is buffered.
        exoPlayer.setMediaItem(MediaItem.fromUri(clip.url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    // The first clip's buffering is followed by the modal's listener; once a related clip is
    // picked, by the related one. Each is removed by its own disposable.
    val playingRelated = current != null && current != clips.firstOrNull()
    // Keyed on the flag, so the listener is swapped only when it flips, not on each pick among
    // related clips; Compose disposes the old effect before running the new one, so only one
    // listener is attached.
    DisposableEffect(exoPlayer, playingRelated) {
        if (playingRelated) {
            val listener = RelatedPlaybackBufferingListener(isBuffering)
            exoPlayer.addListener(listener)
            RelatedPlayerListenerDisposable(exoPlayer, listener)
        } else {
            val listener = PlaybackBufferingListener(isBuffering)
            exoPlayer.addListener(listener)
            PlayerListenerDisposable(exoPlayer, listener)
        }
    }

    // Fullscreen forces landscape and immersive mode; leaving it restores both.
    DisposableEffect(isFullscreen) {
        if (isFullscreen) {
            // When the context is not an Activity, activity is null, nothing is changed here, and
            // UNSPECIFIED is what gets kept.
            val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ImmersiveModeHelper.enterImmersiveMode(activity)
            ImmersiveModeDisposable(activity, originalOrientation)
        } else {
            // DisposableEffect must return a disposable even when there is nothing to undo.
            onDispose { }
        }
    }

    // In fullscreen, back only leaves fullscreen.
    BackHandler(isFullscreen) {
        isFullscreen = false
    }

    // Outside fullscreen, back closes the modal.
    BackHandler(!isFullscreen) {
        onClose()
    }

    // The modal swallows taps, so nothing under it reacts to them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0C0F12))
            .pointerInput(Unit, TapGestureHandler)
    ) {
        if (!isFullscreen) {
            Image(
                painter = painterResource(R.drawable.bg_karaoke),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.3f
            )
        }
        // In fullscreen the column drops its scroll and padding, so the player box can fill the
        // screen.
        Column(
            modifier = if (isFullscreen) Modifier.fillMaxSize() else Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (!isFullscreen) {
                Text("Karaokê", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // An error is shown above the player, and the player box is still drawn.
            error?.let { Text(it, color = Color.White) }
            // The same player view serves inline and fullscreen, only its size changes.
            Box(
                modifier = if (isFullscreen) Modifier.fillMaxSize().background(Color.Black) else Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The factory runs once and attaches the shared player; onRelease detaches it from
                // the view, while the player itself is released by the effect above.
                AndroidView(
                    factory = { PlayerView(it).apply { player = exoPlayer } },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.player = null }
                )
                if (isBuffering.value) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
            // Copied to a local so the null check smart-casts; current is a delegated property.
            val clip = current
            if (!isFullscreen && clip != null) {
                Text(clip.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(clip.artist, color = Color.Gray, fontSize = 15.sp)
                Button(
                    onClick = { isFullscreen = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF4282), contentColor = Color.White),
                    content = ComposableSingletonsKaraokeDetailModal.fullscreenButtonContent
                )
                // Filtering by id keeps the playing clip out of the row, so picking one moves the
                // previous clip into it.
                val related = clips.filter { it.id != clip.id }
                if (related.isNotEmpty()) {
                    Text("Relacionados", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Setting current restarts playback through the effect keyed on current.
                    val relatedContent = RelatedClipItemContent(related) { current = it }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Items are keyed by clip id, so the row keeps each item's identity when
                        // the list changes after a pick.
                        items(
                            related.size,
                            key = ItemKeyLookup({ it.id }, related),
                            contentType = ItemContentTypeLookup(NullContentType, related)
                        ) { index ->
                            relatedContent(this, index)
                        }
                    }
                }
            }
        }
    }
}
