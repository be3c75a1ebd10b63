/*
 * Lists the saved playback history and resumes a chosen entry in PlayerActivity, launched for a
 * result. The result path writes the returned position back through HistoryManager. When the
 * player asks for another episode, the result path finds it in the series info, records it at
 * position zero and launches it in turn. resumedItem links a launch to its result, and history is
 * re-read after every result so the rows show the new progress. Entries without a stream URL open
 * through onOpenSeries instead of playing.
 */
package com.example.unitvplusnative.ui.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.HistoryItem
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.player.PlayerActivity
import kotlinx.coroutines.launch

// Watched movies and series, newest first; an item resumes where it stopped.
@Composable
fun HistoryScreen(onBack: () -> Unit, onOpenSeries: (VodItem) -> Unit) {
    val context = LocalContext.current
    // A single shared manager, so the list read here comes from the same store the player result
    // updates.
    val historyManager = remember { HistoryManager.getInstance(context) }
    // Read once when the screen first composes. Later changes show only because the result
    // callback reads it again.
    var history by remember { mutableStateOf(historyManager.getHistory()) }
    // The item whose launch is waiting for a result. Without it the callback could not tell which
    // entry the returned position belongs to.
    var resumedItem by remember { mutableStateOf<HistoryItem?>(null) }
    val scope = rememberCoroutineScope()
    // Declared before play so the lambda can refer to it. It is assigned a few lines down on every
    // composition, before any click can call play.
    lateinit var playerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
    val play: (HistoryItem) -> Unit = { item ->
        resumedItem = item
        playerLauncher.launch(
            PlayerActivity.createIntent(context, item.id, item.type, item.streamUrl.orEmpty(), item.name, item.currentTime, item.episodeTitle)
        )
    }

    // The player hands back where it stopped, or asks for the series' next or previous episode,
    // which is recorded and played from its start; the list is re-read so the progress shows it.
    playerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val item = resumedItem
        if (item != null && result.resultCode == Activity.RESULT_OK) {
            // If the player sends no position extra, the stored currentTime is written back
            // unchanged.
            val position = result.data?.getLongExtra(PlayerActivity.RESULT_POSITION, item.currentTime) ?: item.currentTime
            historyManager.updatePlaybackPosition(item.id, item.type, position, item.duration, item.streamUrl, item.episodeTitle)
        }
        // Maps the two episode result codes to +1 and -1. Any code not in the map gives null and
        // skips the episode step.
        val step = mapOf(PlayerActivity.RESULT_NEXT_EPISODE to 1, PlayerActivity.RESULT_PREV_EPISODE to -1)[result.resultCode]
        // The lookup is a network call, so it runs in the screen's coroutine scope. The entry is
        // cleared below before the lookup finishes, and play sets it again for the new episode.
        if (item != null && step != null) scope.launch {
            otherEpisode(context, item, step)?.let {
                // Written with zero position and duration before playing, so the entry exists even
                // if the player returns no position.
                historyManager.updatePlaybackPosition(it.id, it.type, 0L, 0L, it.streamUrl, it.episodeTitle)
                play(it)
            }
        }
        // Cleared so a later result without a matching launch is not credited to this item.
        resumedItem = null
        // Re-read after every result so the progress bars and the order reflect the updates above.
        history = historyManager.getHistory()
    }

    BackHandler { onBack() }

    // A movie or series episode closed before its stream was known has no URL to play: it opens in its details instead
    val resume: (HistoryItem) -> Unit = { item ->
        if (!item.streamUrl.isNullOrBlank()) {
            play(item)
        } else {
            // An empty thumbnail becomes a null poster, and the stream URL is passed as an empty
            // string.
            onOpenSeries(VodItem(id = item.id, title = item.name, type = item.type, poster = item.thumbnail.ifEmpty { null }, streamUrl = ""))
        }
    }

    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0C0F12))
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsHistoryScreen.backIcon)
                ComposableSingletonsHistoryScreen.historyTitle()
            }
            if (history.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nenhum histórico", color = Color.White)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(history) { item ->
                        HistoryRow(item, onClick = { resume(item) })
                    }
                }
            }
        }
    }
}

// The series' episode `step` places after the one that played, in the series modal's order (sorted seasons, the
// panel's episode order) and named as it names it
private suspend fun otherEpisode(context: Context, item: HistoryItem, step: Int): HistoryItem? {
    // A fresh repository per call, reading the current settings through the context.
    val repo = XtreamRepository(SettingsRepository(context))
    // A failed request gives null info, which empties the episode list below, so the function
    // returns null.
    val info = repo.getSeriesInfo(item.id).getOrNull()
    // Seasons without a number are dropped and the rest sorted ascending. Each season's episodes
    // are looked up under its number as a string key and kept in the panel's order.
    val episodes = info?.seasons.orEmpty().mapNotNull { it.seasonNumber }.sorted()
        .flatMap { season -> info?.episodes?.get(season.toString()).orEmpty().map { season to it } }
        .map { (season, ep) -> "S$season E${ep.episodeNum ?: "1"}" to repo.getEpisodeStreamUrl(ep.id ?: "", ep.containerExtension ?: "mp4") }
    // The playing episode is found by comparing the built URLs with the stored stream URL, so it
    // is found only when the repository builds the same URL again.
    val index = episodes.indexOfFirst { it.second == item.streamUrl }
    // An index of -1 means not found, and takeIf stops -1 + 1 = 0 from returning the first
    // episode. Targets out of range, such as step 1 at the last episode or step -1 at the first,
    // also return null.
    val (title, url) = episodes.getOrNull(index + step)?.takeIf { index >= 0 } ?: return null
    // The copy keeps every other field, so the history entry is the same series with a new
    // episode.
    return item.copy(streamUrl = url, currentTime = 0L, duration = 0L, episodeTitle = title)
}

@Composable
private fun HistoryRow(item: HistoryItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.thumbnail,
            contentDescription = item.name,
            modifier = Modifier
                .width(120.dp)
                .height(68.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1E252D)),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        ) {
            Text(item.name, color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            item.episodeTitle?.let { Text(it, color = Color.Gray, fontSize = 13.sp) }
            // Shown only with a known duration, which also keeps the division off zero. A position
            // of 1800 against a duration of 3600 draws half the bar, and a position past the end
            // is clamped to a full bar.
            if (item.duration > 0) {
                LinearProgressIndicator(
                    progress = { (item.currentTime.toFloat() / item.duration).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    color = Color(0xFFFF4282),
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
        }
        Box(modifier = Modifier.size(24.dp)) {
            // Any type other than "movie" gets the TV icon.
            if (item.type == "movie") ComposableSingletonsHistoryScreen.movieIcon()
            else ComposableSingletonsHistoryScreen.tvIcon()
        }
    }
}
