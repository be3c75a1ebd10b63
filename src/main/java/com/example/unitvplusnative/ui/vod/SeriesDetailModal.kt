/*
 * Renders a series detail screen whose top area plays the selected episode inline and can expand
 * to fullscreen, with metadata, action buttons, a season row and paged episode thumbnails beneath
 * it. SeriesDetailViewModel supplies the series state (details, seasons, episodes, selected
 * season, favorite, loading and error), while the composable itself tracks the playing episode as
 * a stream URL. That URL drives player creation, the episode highlight, casting and saved history.
 * When details arrive, the first episode of the selected season is picked automatically, and
 * episode ends, overlay next/previous and thumbnail clicks all change that same URL. Fullscreen is
 * a local flag that hides the details, forces landscape and immersive mode, reports each change to
 * the caller and is undone by back or the overlay's close action.
 */
package com.example.unitvplusnative.ui.vod

import android.app.Activity
import android.content.pm.ActivityInfo
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import coil.compose.AsyncImage
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.models.HistoryItem
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.components.CastButton
import com.example.unitvplusnative.ui.components.CustomPlayerOverlay
import com.example.unitvplusnative.ui.components.TouchFriendlyTvSurface
import com.example.unitvplusnative.ui.components.rememberExoPlayer
import com.example.unitvplusnative.util.ImmersiveModeHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalTvMaterial3Api::class, UnstableApi::class)
@Composable
fun SeriesDetailModal(
    item: VodItem,
    onClose: () -> Unit,
    modality: String? = null,
    modalFocusRequester: FocusRequester? = null,
    onFullscreenChanged: (Boolean) -> Unit = {},
    viewModel: SeriesDetailViewModel = viewModel(key = item.id.toString())
) {
    // Collected as Compose state, so every emission from the view model recomposes the modal. The
    // loaded seriesItem replaces the passed item for display once it is available, and item stays
    // the fallback until then.
    val state by viewModel.state.collectAsState()
    val displayItem = state.seriesItem ?: item

    // Focus target for the play button; the caller may supply its own
    val playButtonFocusRequester = modalFocusRequester ?: remember { FocusRequester() }

    // The playing episode is identified only by its stream URL. Null means none is chosen yet,
    // which keeps activePlayer null and shows the backdrop with a status instead of video.
    var selectedEpisodeStreamUrl by remember { mutableStateOf<String?>(null) }
    // Short label such as "S2 E5", shown in the fullscreen title and saved with the playback
    // position. Every place that sets the URL also sets this label, so the two stay in step.
    var playingEpisodeTitle by remember { mutableStateOf<String?>(null) }

    // Switches playback to the next (true) or previous (false) episode across all seasons
    val switchEpisode: (Boolean) -> Unit = { forward: Boolean ->
        if (forward) {
            // Builds one flat playlist for the whole series. Season numbers are sorted ascending,
            // each season's episodes are looked up with the number as a string key, and the lists
            // are concatenated, so seasons listed as 2, 1 still give all of season 1 before season
            // 2. Seasons without a number are dropped, and a missing info response gives an empty
            // list.
            val currentEpisodeList = (state.infoResponse?.seasons)?.mapNotNull {
                it.seasonNumber
            }?.sorted()?.flatMap { state.infoResponse?.episodes?.get(it.toString()) ?: emptyList() } ?: emptyList()
            // Finds the current episode by rebuilding each candidate's URL the same way it was
            // built when selected and comparing it with the playing one. No match gives -1, and
            // then the step does nothing.
            val currentEpisodeIndex = currentEpisodeList.indexOfFirst {
                viewModel.xtreamRepo.getEpisodeStreamUrl(it.id ?: "", it.containerExtension ?: "mp4") == selectedEpisodeStreamUrl
            }
            // At the last episode of the series there is no next item, so forward navigation and
            // auto-advance stop there.
            if (currentEpisodeIndex != -1 && currentEpisodeIndex + 1 < currentEpisodeList.size) {
                val nextEpisode = currentEpisodeList[currentEpisodeIndex + 1]
                // Finds the season that owns the next episode by matching its id. Crossing a
                // boundary, e.g. from the last episode of season 1 to the first of season 2,
                // therefore also moves the season row to 2. If no season matches, the currently
                // selected season is kept.
                val nextSeason = state.infoResponse?.seasons?.firstOrNull { season ->
                    state.infoResponse?.episodes?.get(season.seasonNumber.toString())?.any { it.id == nextEpisode.id } == true
                }
                val nextSeasonNum = nextSeason?.seasonNumber ?: state.selectedSeasonNum

                if (nextSeasonNum != null) {
                    viewModel.selectSeason(nextSeasonNum)
                }

                val streamUrl = viewModel.xtreamRepo.getEpisodeStreamUrl(nextEpisode.id ?: "", nextEpisode.containerExtension ?: "mp4")
                // Falls back to episode number 1 when the episode carries none.
                val episodeTitle = "S$nextSeasonNum E${nextEpisode.episodeNum ?: "1"}"
                selectedEpisodeStreamUrl = streamUrl
                playingEpisodeTitle = episodeTitle
            }
        } else {
            // Rebuilds the same flat, season-sorted playlist as the forward branch, so the lookup
            // sees the latest state.
            val currentEpisodeList = (state.infoResponse?.seasons)?.mapNotNull {
                it.seasonNumber
            }?.sorted()?.flatMap { state.infoResponse?.episodes?.get(it.toString()) ?: emptyList() } ?: emptyList()
            val currentEpisodeIndex = currentEpisodeList.indexOfFirst {
                viewModel.xtreamRepo.getEpisodeStreamUrl(it.id ?: "", it.containerExtension ?: "mp4") == selectedEpisodeStreamUrl
            }
            // At the first episode of the series there is nothing earlier, so backward navigation
            // does nothing.
            if (currentEpisodeIndex != -1 && currentEpisodeIndex - 1 >= 0) {
                val prevEpisode = currentEpisodeList[currentEpisodeIndex - 1]
                // Mirrors the forward case: stepping back from the first episode of season 2
                // selects season 1 before the URL switches.
                val prevSeason = state.infoResponse?.seasons?.firstOrNull { season ->
                    state.infoResponse?.episodes?.get(season.seasonNumber.toString())?.any { it.id == prevEpisode.id } == true
                }
                val prevSeasonNum = prevSeason?.seasonNumber ?: state.selectedSeasonNum

                if (prevSeasonNum != null) {
                    viewModel.selectSeason(prevSeasonNum)
                }

                val streamUrl = viewModel.xtreamRepo.getEpisodeStreamUrl(prevEpisode.id ?: "", prevEpisode.containerExtension ?: "mp4")
                val episodeTitle = "S$prevSeasonNum E${prevEpisode.episodeNum ?: "1"}"
                selectedEpisodeStreamUrl = streamUrl
                playingEpisodeTitle = episodeTitle
            }
        }
    }
    // A player exists only while an episode URL is selected, and it is built from that URL. Every
    // later use of activePlayer treats null as "nothing to play yet".
    val activePlayer = selectedEpisodeStreamUrl?.let { rememberExoPlayer(it) }

    // Handles auto-advance. The listener is registered again whenever the player instance changes
    // and removed on dispose, so an old player cannot trigger a switch. It keeps the switchEpisode
    // lambda from the composition that ran the effect, but that lambda reads the delegated state
    // and URL when called, so it still sees current values.
    DisposableEffect(activePlayer) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    switchEpisode(true)
                }
            }
        }
        activePlayer?.addListener(listener)
        onDispose {
            activePlayer?.removeListener(listener)
        }
    }

    val context = LocalContext.current
    // The history and settings objects are created once per modal. resizeMode starts from the
    // persisted setting and is written back when the fullscreen overlay changes it.
    val historyManager = remember { HistoryManager.getInstance(context) }
    val settingsRepository = remember { SettingsRepository(context) }
    var resizeMode by remember { mutableIntStateOf(settingsRepository.playerResizeMode) }

    // Runs once per item. The modality is set before loading so the view model has it when
    // loadSeriesDetails starts. The series is then recorded in history, using the poster, then the
    // backdrop, then an empty string as its image.
    LaunchedEffect(item) {
        if (modality != null) viewModel.setModality(modality)
        viewModel.loadSeriesDetails(item)
        historyManager.addHistoryItem(
            HistoryItem(
                item.id,
                "series",
                item.title,
                item.poster ?: item.backdrop ?: "",
                null
            )
        )
        // The short delay lets the play button be composed and attached before focus is requested.
        // requestFocus throws when its requester is not attached, hence the empty catch.
        delay(150)
        try { playButtonFocusRequester.requestFocus() } catch(_: Exception) {}
    }

    // Picks a default episode once details and a season are known. It acts only while the URL is
    // still null, so later season changes, from the row or from switchEpisode, never replace an
    // episode already chosen. Example: with season 3 selected and episodes [e1, e2], it picks e1's
    // URL and the title "S3 E1", or e1's own number if it has one.
    LaunchedEffect(state.infoResponse, state.selectedSeasonNum) {
        if (selectedEpisodeStreamUrl == null && state.infoResponse != null && state.selectedSeasonNum != null) {
            val season = state.selectedSeasonNum
            val firstEpisode = state.infoResponse?.episodes?.get(season.toString())?.firstOrNull()
            if (firstEpisode != null) {
                val streamUrl = viewModel.xtreamRepo.getEpisodeStreamUrl(firstEpisode.id ?: "", firstEpisode.containerExtension ?: "mp4")
                selectedEpisodeStreamUrl = streamUrl
                playingEpisodeTitle = "S${state.selectedSeasonNum} E${firstEpisode.episodeNum ?: "1"}"
            }
        }
    }

    // Local only: the caller learns about changes through onFullscreenChanged, and the details
    // column is not composed while this is true.
    var isFullscreen by remember { mutableStateOf(false) }

    // Tells the caller fullscreen is off when the modal leaves composition, even if it closed
    // while in fullscreen.
    DisposableEffect(Unit) {
        onDispose { onFullscreenChanged(false) }
    }

    // Reports every change, including the initial false. After leaving fullscreen the details
    // column is composed again, so the play button needs a moment before its requester can take
    // focus.
    LaunchedEffect(isFullscreen) {
        onFullscreenChanged(isFullscreen)
        if (!isFullscreen) {
            delay(100)
            try { playButtonFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // The two back handlers have opposite enabled flags, so exactly one is active. In fullscreen,
    // back only leaves fullscreen; otherwise it saves progress and closes.
    BackHandler(enabled = isFullscreen) {
        isFullscreen = false
    }

    // Save playback position and close modal
    BackHandler(enabled = !isFullscreen) {
        // Duration is positive only once the media length is known; Media3 reports an unset time
        // as a negative constant, so nothing is saved before the player has loaded. The position
        // is stored against the series id together with the episode URL and title, which pins it
        // to that episode.
        if (activePlayer != null && activePlayer.duration > 0) {
            historyManager.updatePlaybackPosition(
                item.id, "series",
                activePlayer.currentPosition, activePlayer.duration,
                selectedEpisodeStreamUrl, playingEpisodeTitle
            )
        }
        onClose()
    }

    // Gerenciamento de Orientação Dinâmico e Tela Cheia Imersiva
    val activity = context as? Activity
    // Keyed on isFullscreen, so each toggle disposes the previous effect first. Entering
    // fullscreen records the current orientation, then forces sensor landscape and immersive mode.
    // Leaving fullscreen, or closing the modal, runs onDispose, which restores the recorded
    // orientation and exits immersive mode. When not fullscreen, the effect only records the
    // orientation, and its dispose restores that same value.
    DisposableEffect(isFullscreen) {
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (isFullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ImmersiveModeHelper.enterImmersiveMode(activity)
        }
        onDispose {
            activity?.requestedOrientation = originalOrientation
            activity?.let { ImmersiveModeHelper.exitImmersiveMode(it) }
        }
    }

    // Only ever turns fullscreen on; back and the overlay's close action turn it off. If there is
    // no player or URL yet, it shows a short toast instead.
    fun handleFullscreenToggle() {
        if (activePlayer != null && selectedEpisodeStreamUrl != null) {
            isFullscreen = true
        } else {
            Toast.makeText(context, "Aguarde, carregando link do episódio...", Toast.LENGTH_SHORT).show()
        }
    }

    // Layers stack in declaration order: the scrolling details come first, and the player box is
    // declared after them, so it is drawn on top.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFF0C0F12))) {

        // The inline player box is a sibling aligned to the top, so it stays fixed while this
        // column scrolls beneath it. State remembered inside this branch is dropped when
        // fullscreen starts and created fresh when it ends.
        if (!isFullscreen) {
            // Mirrored backdrop background
            val bgImage = displayItem.backdrop ?: displayItem.poster
            if (!bgImage.isNullOrEmpty()) {
                // A scaleX of -1 flips the image horizontally around its centre. Alpha 0.4 and the
                // gradient below darken it behind the text.
                AsyncImage(
                    model = bgImage,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(scaleX = -1f),
                    contentScale = ContentScale.Crop,
                    alpha = 0.4f
                )
            }

            // Gradient overlay
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.55f),
                                Color(0xFF0C0F12).copy(alpha = 0.95f)
                            )
                        )
                    )
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp)
            ) {
                // Empty box reserving the space of the player shown on top
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                )

            // Holds the text details and buttons with horizontal padding. The season and episode
            // sections further down sit directly in the outer column and apply their own 20dp
            // padding.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // Title and Year
                Text(
                    text = displayItem.title + " " + (if (displayItem.year > 0) " - " + displayItem.year.toString() else ""),
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(14.dp))

                // Meta information block
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    MetaRow("Direção:", displayItem.director ?: "Desconhecido")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Duração:", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(80.dp))
                        // A known duration is shown as a rounded pill. A null or empty duration
                        // falls back to plain placeholder text, matching how MetaRow is fed for
                        // the other fields.
                        if (!displayItem.duration.isNullOrEmpty()) {
                            Box(modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color(0xFF1E262C))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                Text(text = displayItem.duration, color = Color.LightGray, fontSize = 16.sp)
                            }
                        } else {
                            Text(text = "Desconhecido", color = Color.LightGray, fontSize = 16.sp)
                        }
                    }
                    // Genre and cast are lists joined with commas; a null or empty list shows the
                    // placeholder.
                    MetaRow("Gênero:", if (displayItem.genre.isNullOrEmpty()) "Desconhecido" else displayItem.genre.joinToString(", "))
                    MetaRow("Elenco:", if (displayItem.cast.isNullOrEmpty()) "Desconhecido" else displayItem.cast.joinToString(", "))
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Action buttons
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Carries playButtonFocusRequester, which makes this button the focus target
                    // on open and after fullscreen ends. Clicking it enters fullscreen once a
                    // player is ready.
                    TouchFriendlyTvSurface(
                        onClick = { handleFullscreenToggle() },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(playButtonFocusRequester),
                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = Color(0xFFFF5722),
                            contentColor = Color.White
                        ),
                        content = {
                            Row(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Draws a small mark from two backgrounds. The white rounded
                                // square fills the full 18dp, and the orange fill is painted after
                                // the padding, leaving a white edge of 2dp at the sides and 3dp at
                                // the top and bottom.
                                Box(
                                    modifier = Modifier
                                        .size(18.dp)
                                        .background(Color.White, RoundedCornerShape(2.dp))
                                        .clip(RoundedCornerShape(1.dp))
                                        .padding(horizontal = 2.dp, vertical = 3.dp)
                                        .then(
                                            Modifier.background(Color(0xFFFF5722), RoundedCornerShape(1.dp))
                                        )
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Assistir Série",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    )

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1E262C)),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // With no episode selected, the cast button receives an empty URL.
                            CastButton(
                                selectedEpisodeStreamUrl ?: "",
                                displayItem.title,
                                modifier = Modifier.size(22.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Espelhar",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Favorite state lives in the view model. The icon, tint and label all read
                    // state.isFavorite, so they update when the toggle emits a new state.
                    TouchFriendlyTvSurface(
                        onClick = { viewModel.toggleFavorite() },
                        modifier = Modifier.weight(1f),
                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = Color(0xFF1E262C), // Unfocus secondary color
                            contentColor = Color.White
                        ),
                        content = {
                            Row(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Icon(
                                    imageVector = if (state.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = if (state.isFavorite) Color(0xFFE74C3C) else Color.White
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (state.isFavorite) "Favorito" else "Favoritar",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    )

                }

                // Sinopse / Description
                if (!displayItem.description.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Sinopse:", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = displayItem.description,
                        color = Color.LightGray,
                        fontSize = 16.sp,
                        lineHeight = 22.sp
                    )
                }
            }

                // If the info response has no seasons, neither the season row nor the episode list
                // is composed.
                val seasons = state.infoResponse?.seasons ?: emptyList()
                if (seasons.isNotEmpty()) {
                    val seasonsListState = rememberLazyListState()
                    val coroutineScope = rememberCoroutineScope()

                    Spacer(modifier = Modifier.height(8.dp))

                    // Temporadas Header
                    Text(
                        text = "Temporadas",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                    )

                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        state = seasonsListState
                    ) {
                        items(seasons.size) { idx ->
                            val season = seasons[idx]
                            // A season without a number takes its 1-based list position, so a null
                            // number at index 2 becomes season 3. This is the value that is
                            // selected and compared with selectedSeasonNum.
                            val seasonNum = season.seasonNumber ?: (idx + 1)
                            val isSelected = seasonNum == state.selectedSeasonNum

                            // Selecting a season changes only the listed episodes; the playing URL
                            // stays until an episode is clicked. The row then scrolls so the
                            // chosen chip becomes its first visible item.
                            TouchFriendlyTvSurface(
                                onClick = {
                                    viewModel.selectSeason(seasonNum)
                                    coroutineScope.launch {
                                        seasonsListState.animateScrollToItem(idx)
                                    }
                                },
                                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(18.dp)),
                                colors = ClickableSurfaceDefaults.colors(
                                    containerColor = if (isSelected) Color(0xFFFF4282) else Color(0xFF262635),
                                    contentColor = Color.White,
                                    focusedContainerColor = Color(0xFFFF4282)
                                )
                            ) {
                                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                                    // The label follows list position, not seasonNum, so seasons
                                    // numbered 2 and 5 read as 1ª and 2ª. Each listed case gives
                                    // the same text as the else branch.
                                    val sName = when(idx) {
                                        0 -> "1ª"
                                        1 -> "2ª"
                                        2 -> "3ª"
                                        3 -> "4ª"
                                        4 -> "5ª"
                                        5 -> "6ª"
                                        6 -> "7ª"
                                        7 -> "8ª"
                                        8 -> "9ª"
                                        9 -> "10ª"
                                        else -> "${idx + 1}ª"
                                    }
                                    Text(
                                        text = "Temporada $sName",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Episodios Labels
                    val selectedSeasonEpisodes = state.infoResponse?.episodes?.get(state.selectedSeasonNum.toString()) ?: emptyList()
                    // Index of the visible page of 20 episodes. It is keyed on the selected
                    // season, so changing season returns to the first page. Because it is
                    // remembered inside the non-fullscreen branch, it also resets after
                    // fullscreen.
                    var selectedChunkIndex by remember(state.selectedSeasonNum) { mutableStateOf(0) }
                    if (selectedSeasonEpisodes.isNotEmpty()) {
                        // Split episodes into pages of 20
                        val chunks = selectedSeasonEpisodes.chunked(20)
                        // The page selector appears only when a season has more than 20 episodes.
                        if (chunks.size > 1) {
                            val chunksListState = rememberLazyListState()
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                state = chunksListState
                            ) {
                                items(chunks.size) { i ->
                                    val start = (i * 20) + 1
                                    // Page labels give the season-wide episode range. For example,
                                    // 45 episodes split into pages of 20, 20 and 5, labelled "1 -
                                    // 20", "21 - 40" and "41 - 45". The end value uses the real
                                    // page size, so the last page stops at 45.
                                    val end = start + chunks[i].size - 1
                                    val isSelectedChunk = i == selectedChunkIndex
                                    TouchFriendlyTvSurface(
                                        onClick = { selectedChunkIndex = i },
                                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(18.dp)),
                                        colors = ClickableSurfaceDefaults.colors(
                                            containerColor = if (isSelectedChunk) Color(0xFFFF4282) else Color(0xFF262635),
                                            contentColor = Color.White,
                                            focusedContainerColor = Color(0xFFFF4282)
                                        )
                                    ) {
                                        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                                            Text(text = "$start - $end", color = Color.White, fontSize = 16.sp)
                                        }
                                    }
                                }
                            }
                        }

                        Text(
                            text = "Episódios",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
                        )

                        // Episodios row with wide thumbnails
                        val displayedEpisodes = chunks.getOrNull(selectedChunkIndex) ?: emptyList()
                        // getOrNull guards against a page index beyond the page count; in that
                        // case the row is empty.
                        val episodesListState = rememberLazyListState()
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            state = episodesListState
                        ) {
                            items(displayedEpisodes.size) { index ->
                                val episode = displayedEpisodes[index]
                                // Without its own number, the episode counts from the start of its page
                                val episodeNumber = episode.episodeNum ?: (selectedChunkIndex * 20 + index + 1)
                                // Computed once per episode id and used only to mark the playing
                                // item.
                                val streamUrl = remember(episode.id) {
                                    viewModel.xtreamRepo.getEpisodeStreamUrl(episode.id ?: "", episode.containerExtension ?: "mp4")
                                }
                                // The playing episode is matched by URL, so the highlight follows
                                // switchEpisode and auto-advance as well as clicks.
                                val isCurrent = streamUrl == selectedEpisodeStreamUrl

                                // Sets the playing episode and its title from the currently
                                // selected season and the displayed episode number.
                                TouchFriendlyTvSurface(
                                    onClick = {
                                        val currentStreamUrl = viewModel.xtreamRepo.getEpisodeStreamUrl(episode.id ?: "", episode.containerExtension ?: "mp4")
                                        selectedEpisodeStreamUrl = currentStreamUrl
                                        playingEpisodeTitle = "S${state.selectedSeasonNum} E$episodeNumber"

                                        coroutineScope.launch {
                                            // Scrolls so a few items after the clicked one come
                                            // into view, clamped to the last index. Example:
                                            // clicking index 17 of 20 gives min(21, 19) = 19.
                                            val targetIndex = (index + 4).coerceAtMost(displayedEpisodes.size - 1)
                                            episodesListState.animateScrollToItem(targetIndex)
                                        }
                                    },
                                    modifier = Modifier.width(200.dp),
                                    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp)),
                                    colors = ClickableSurfaceDefaults.colors(
                                        containerColor = if (isCurrent) Color(0xFF262635).copy(alpha = 0.8f) else Color(0xFF262635),
                                        contentColor = Color.White,
                                        focusedContainerColor = Color(0xFFFF4282).copy(alpha = 0.85f)
                                    )
                                ) {
                                    Column(modifier = Modifier.width(200.dp).height(100.dp)) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(80.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            AsyncImage(
                                                model = episode.info?.movieImage,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop
                                            )
                                            // The play icon is layered over the thumbnail only for
                                            // the playing episode.
                                            if (isCurrent) {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .height(80.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    Icon(
                                                        imageVector = Icons.Filled.PlayArrow,
                                                        contentDescription = "Playing",
                                                        tint = Color.White,
                                                        modifier = Modifier.size(24.dp)
                                                    )
                                                }
                                            }
                                        }
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(20.dp)
                                                .background(Color.Black.copy(alpha = 0.35f)),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween
                                        ) {
                                            // Uses the same episodeNumber as the click handler, so
                                            // the caption "E24 - …" matches the playing title "S2
                                            // E24".
                                            Text(
                                                text = "E$episodeNumber - ${episode.title}",
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.padding(horizontal = 8.dp).weight(1f)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Text(
                            "Nenhum episódio encontrado.",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 20.dp)
                        )
                    }
                }
            }
        }
            // The same box and content serve both modes; only the modifier changes. In fullscreen
            // it fills the screen above the details at zIndex 10. Inline, it sits in the top 16:9
            // area, and taps on it call handleFullscreenToggle.
            Box(
                modifier = if (isFullscreen) {
                    Modifier
                        .fillMaxSize()
                        .zIndex(10f)
                        .background(Color.Black)
                } else {
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RectangleShape)
                        .background(Color.Black)
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = {
                                handleFullscreenToggle()
                            })
                        }
                }
            ) {
                if (activePlayer != null) {
                    // Tracks buffering for the inline spinner. This is a separate listener from
                    // the auto-advance one, added to and removed from the same player instance.
                    var isBuffering by remember { mutableStateOf(false) }
                    DisposableEffect(activePlayer) {
                        val listener = object : Player.Listener {
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                isBuffering = playbackState == Player.STATE_BUFFERING
                            }
                        }
                        activePlayer.addListener(listener)
                        onDispose { activePlayer.removeListener(listener) }
                    }

                    // The factory runs once per view. update runs on recomposition: it rebinds the
                    // view when activePlayer is a different instance and reapplies the resize
                    // mode.
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                player = activePlayer
                                // The built-in controls and buffering indicator are turned off
                                // because the overlay and the spinner below replace them.
                                useController = false
                                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) // Use custom spinner
                                // Inline video always fits inside the 16:9 area; the user's resize
                                // mode applies only in fullscreen.
                                setResizeMode(if (isFullscreen) resizeMode else AspectRatioFrameLayout.RESIZE_MODE_FIT)
                                // Focus is blocked on the view and its children, so remote and
                                // keyboard focus stays on the Compose controls.
                                isFocusable = false
                                isFocusableInTouchMode = false
                                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                                layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                            }
                        },
                        update = { playerView ->
                            if (playerView.player != activePlayer) {
                                playerView.player = activePlayer
                            }
                            playerView.setResizeMode(if (isFullscreen) resizeMode else AspectRatioFrameLayout.RESIZE_MODE_FIT)
                        },
                        modifier = Modifier.fillMaxSize()
                    )

                    // Spinner customizado de buffering
                    if (isBuffering && !isFullscreen) {
                        // Shown only inline; in fullscreen the overlay takes its place.
                        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) {
                            var rotation by remember { mutableFloatStateOf(0f) }
                            LaunchedEffect(Unit) {
                                while (isActive) {
                                    // The arc turns 6° per roughly 16ms step, one full turn per 60
                                    // steps, just under a second. The modulo keeps the angle in
                                    // the 0 to 360 range. The loop ends when the effect is
                                    // cancelled as the spinner leaves composition.
                                    rotation = (rotation + 6f) % 360f
                                    delay(16)
                                }
                            }
                            Canvas(modifier = Modifier.size(48.dp).rotate(rotation)) {
                                drawArc(color = Color(0xFF00B8B4), startAngle = 0f, sweepAngle = 270f, useCenter = false, style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round))
                            }
                        }
                    }

                    if (isFullscreen) {
                        // The overlay title adds the episode label when one is known. Next and
                        // previous go through switchEpisode, and a resize change updates both the
                        // local state and the persisted setting.
                        CustomPlayerOverlay(
                            exoPlayer = activePlayer,
                            title = if (playingEpisodeTitle != null) "${displayItem.title} - $playingEpisodeTitle" else displayItem.title,
                            onClose = { isFullscreen = false },
                            onNext = { switchEpisode(true) },
                            onPrevious = { switchEpisode(false) },
                            resizeMode = resizeMode,
                            onToggleResizeMode = { mode ->
                                resizeMode = mode
                                settingsRepository.playerResizeMode = mode
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(11f)
                        )
                    }
                } else {
                    // Without a player, the box shows the backdrop, or the poster, under a dark
                    // layer that carries the status.
                    val backImageUrl = displayItem.backdrop ?: displayItem.poster
                    AsyncImage(
                        model = backImageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )

                    // Overlay to indicate loading or error
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.5f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Status is checked in order: a spinner while loading, then the error
                        // text, then a spinner while details are loaded but no episode URL is set
                        // yet.
                        if (state.isLoading) {
                            CircularProgressIndicator(color = Color(0xFF0F9D8A))
                        } else if (!state.error.isNullOrEmpty()) {
                            Text(
                                text = "Série indisponível",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else if (selectedEpisodeStreamUrl == null) {
                            CircularProgressIndicator(color = Color(0xFF0F9D8A))
                        }
                    }
                }
            }
    }
}

/**
 * Renders one label/value line. The label has a fixed 80dp width, the same as the duration label,
 * so all values line up in one column.
 */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(80.dp)
        )
        Text(
            text = value,
            color = Color.LightGray,
            fontSize = 16.sp
        )
    }
}
