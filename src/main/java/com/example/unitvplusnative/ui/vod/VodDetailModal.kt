/*
 * Renders a full-screen detail view for one movie: an inline 16:9 video preview at the top, then
 * metadata, play/cast/favorite actions, a synopsis and a two-row grid of similar titles.
 * VodDetailModal collects the state of a per-item VodDetailViewModel and uses its fullItem in
 * place of the passed item once loaded. It builds a player only while a stream URL exists. On open
 * it records the item in history and moves focus to the play button. A local isPlaying flag moves
 * the same player box from the preview slot to fullscreen, drives landscape and immersive mode and
 * reports the change through onFullscreenChanged, and back first leaves fullscreen, then saves the
 * playback position and closes.
 */
package com.example.unitvplusnative.ui.vod

import android.app.Activity
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ClickableSurfaceDefaults
import coil.compose.AsyncImage
import com.example.unitvplusnative.R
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

/**
 * Composes the detail modal for item. A caller may pass a FocusRequester to share focus with the
 * modal, a modality that is forwarded to the view model before loading, and callbacks for closing,
 * related-item taps and fullscreen changes. The default view model is keyed by item id, so within
 * one ViewModelStoreOwner each distinct id gets its own instance and state, and reopening the same
 * id reuses it.
 */
@Composable
fun VodDetailModal(
    item: VodItem,
    onClose: () -> Unit,
    onRelatedItemClick: (VodItem) -> Unit = {},
    modality: String? = null,
    modalFocusRequester: FocusRequester? = null,
    onFullscreenChanged: (Boolean) -> Unit = {},
    viewModel: VodDetailViewModel = viewModel(key = item.id.toString())
) {
    // Recomposes on every emission of the view-model state; fullItem, isFavorite, relatedMovies,
    // isLoading and error below all come from it.
    val state by viewModel.state.collectAsState()
    
    // Prefer the fully loaded item once available
    val realItem = state.fullItem ?: item

    // Focus target attached to the Assistir button; a locally remembered requester is used when
    // the caller passes none.
    val modalReq = modalFocusRequester ?: remember { FocusRequester() }
    
    // Inline preview player, only when a stream URL is known
    val localPlayer = if (!realItem.streamUrl.isNullOrEmpty()) {
        // The player exists only while the chosen item has a non-empty stream URL, so it usually
        // appears on the recomposition after fullItem arrives; until then the video box shows its
        // loading branch.
        rememberExoPlayer(realItem.streamUrl)
    } else {
        null
    }

    // Also cast to Activity further down for orientation and immersive-mode changes.
    val context = LocalContext.current
    // Remembered so the history singleton is looked up once for this modal rather than on every
    // recomposition.
    val historyManager = remember { HistoryManager.getInstance(context) }
    // Remembered settings wrapper; its playerResizeMode seeds resizeMode below and receives each
    // new mode from the overlay's toggle.
    val settingsRepository = remember { SettingsRepository(context) }
    // Resize mode used in fullscreen, persisted in settings
    var resizeMode by remember { mutableIntStateOf(settingsRepository.playerResizeMode) }
    
    // Local state to track if user has tapped to play, moving from preview in-place to a full overlay.
    val isPlaying = remember { mutableStateOf(false) }

    // Keyed on item, so opening another item in the same modal reruns loading, history recording
    // and the focus request; recompositions with an equal item do not.
    LaunchedEffect(item) {
        // Modality is set before loadItemDetails is called; a null modality leaves the view
        // model's current value untouched.
        if (modality != null) {
            viewModel.setModality(modality)
        }
        // Loading starts from the passed item and its result comes back as state.fullItem. The
        // history entry below is stored with type movie and uses the poster, else the backdrop,
        // else an empty string as its thumbnail.
        viewModel.loadItemDetails(item)

        // Record the item in history when opened
        historyManager.addHistoryItem(
            HistoryItem(
                id = item.id,
                type = "movie",
                name = item.title,
                thumbnail = item.poster ?: item.backdrop ?: "",
                null
            )
        )

        // Ensure focus returns to modal when opening
        delay(150)
        // The short delay lets the details column and its Assistir button compose first.
        // requestFocus throws when the requester is not attached to any node, for example while
        // fullscreen hides the button, and that exception is dropped.
        try { modalReq.requestFocus() } catch (e: Exception) {}
    }

    // Helper function to record the current playback position
    val recordHistoryPosition = {
        if (localPlayer != null && localPlayer.duration > 0L) {
            // Guarded by duration > 0 because the player reports an unset, negative duration
            // before the media is prepared. The position is stored together with the current
            // stream URL of realItem.
            historyManager.updatePlaybackPosition(
                id = item.id,
                type = "movie",
                currentTime = localPlayer.currentPosition,
                duration = localPlayer.duration,
                streamUrl = realItem.streamUrl
            )
        }
    }

    // Leave fullscreen state when the modal is disposed
    DisposableEffect(Unit) {
        // Runs only when the modal leaves composition, so a host put into fullscreen by the
        // isPlaying effect still gets false if the modal is closed while playing.
        onDispose {
            onFullscreenChanged(false)
        }
    }

    // Reports every change of isPlaying to the host, including the initial false on first
    // composition.
    LaunchedEffect(isPlaying.value) {
        onFullscreenChanged(isPlaying.value)
        if (!isPlaying.value) {
            // After leaving fullscreen the details column is composed again; the wait gives the
            // Assistir button time to attach modalReq before focus is requested.
            delay(100)
            try { modalReq.requestFocus() } catch (e: Exception) {}
        }
    }

    // The two handlers are enabled for opposite values of isPlaying, so exactly one of them takes
    // each back press; while playing, back only returns to the preview.
    BackHandler(isPlaying.value) {
        isPlaying.value = false
    }

    // When not playing, back reads and saves the playback position before calling onClose.
    BackHandler(!isPlaying.value) {
        recordHistoryPosition()
        onClose()
    }

    // Force landscape and immersive mode while playing fullscreen.
    val activity = context as? Activity
    // Keyed on isPlaying, so each toggle disposes the previous effect before running the new one.
    // Trace: entering fullscreen captures the current orientation, say
    // SCREEN_ORIENTATION_UNSPECIFIED, then locks sensor landscape. Leaving runs onDispose, which
    // restores that value and exits immersive mode, and the new effect captures the restored value
    // and changes nothing.
    DisposableEffect(isPlaying.value) {
        // Falls back to unspecified when the context is not an Activity; the safe calls then skip
        // every orientation change.
        val originalOrientation = activity?.requestedOrientation ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        if (isPlaying.value) {
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ImmersiveModeHelper.enterImmersiveMode(activity)
        }

        // Runs on each isPlaying change and when the modal leaves composition, so closing while in
        // fullscreen also restores the orientation and leaves immersive mode.
        onDispose {
            activity?.requestedOrientation = originalOrientation
            ImmersiveModeHelper.exitImmersiveMode(activity)
        }
    }

    // Shared by the Assistir button and a tap on the inline preview. Playback starts only when
    // both a player and a non-empty URL exist; otherwise a short toast asks the user to wait while
    // the link loads.
    val startPlayback = {
        if (localPlayer != null && !realItem.streamUrl.isNullOrEmpty()) {
            isPlaying.value = true
        } else {
            Toast.makeText(context, "Aguarde, carregando link do filme...", Toast.LENGTH_SHORT).show()
        }
    }

    // Children draw in declaration order, so the player box declared last sits over the details
    // layer, which is composed only while not playing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0C0F12)),
        contentAlignment = Alignment.TopStart
    ) {
        // Background section: Visible when not playing
        if (!isPlaying.value) {
            // Backdrop background
            val bgUrl = realItem.backdrop ?: realItem.poster
            // When both backdrop and poster are null or empty, only the gradient over the dark
            // background remains.
            if (!bgUrl.isNullOrEmpty()) {
                // Mirrored horizontally by scaleX = -1 and drawn at 40% opacity beneath the
                // gradient.
                AsyncImage(
                    model = bgUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(scaleX = -1f),
                    contentScale = ContentScale.Crop,
                    alpha = 0.4f
                )
            }
            // Dark overlay gradient for readability
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.55f),
                                Color(0xFF0C0F12).copy(alpha = 0.95f)
                            )
                        )
                    )
            )

            // Scroll column for details
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp)
            ) {
                // Place an invisible box representing the player space in layout
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                )

                // Details column
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                ) {
                    // Title
                    Text(
                        text = realItem.title + " " + (if (realItem.year > 0) " - ${realItem.year}" else ""),
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The title above gets the year only when it is positive. For example, "Duna"
                    // with 2021 renders as "Duna  - 2021", and with 0 as "Duna " followed by a
                    // single space.
                    Spacer(modifier = Modifier.height(14.dp))

                    // Meta details
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A null director shows Desconhecido; an empty string is shown as it is.
                        MetaRow("Direção:", realItem.director ?: "Desconhecido")

                        // Duration is laid out by hand rather than with MetaRow so a known value
                        // can sit in a rounded chip; its 80 dp label width matches MetaRow so the
                        // values line up.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = "Duração:",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.width(80.dp)
                            )
                            // A null or empty duration falls back to plain Desconhecido text
                            // without the chip.
                            if (!realItem.duration.isNullOrEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color(0xFF1E262C))
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        text = realItem.duration,
                                        color = Color.LightGray,
                                        fontSize = 16.sp
                                    )
                                }
                            } else {
                                Text(
                                    text = "Desconhecido",
                                    color = Color.LightGray,
                                    fontSize = 16.sp
                                )
                            }
                        }

                        // A null or empty list falls back to Desconhecido; otherwise the entries
                        // are joined, for example ["Ação", "Drama"] becomes "Ação, Drama".
                        MetaRow("Gênero:", realItem.genre?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Desconhecido")
                        // Cast follows the same rule as genre.
                        MetaRow("Elenco:", realItem.cast?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "Desconhecido")
                    }

                    // The three action buttons below share the row width equally through
                    // weight(1f). The play button carries modalReq, which both the open effect and
                    // the exit-fullscreen effect focus.
                    Spacer(modifier = Modifier.height(16.dp))

                    // Action buttons: play, cast, favorite
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Play button
                        TouchFriendlyTvSurface(
                            onClick = { startPlayback() },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(modalReq),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color(0xFFFF5722),
                                contentColor = Color.White
                            ),
                            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                Image(
                                    painter = painterResource(id = R.drawable.ic_play_modal_mask),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    colorFilter = ColorFilter.tint(Color.White)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Assistir",
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Cast and mirror button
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
                                // Receives an empty string while no stream URL is known. The
                                // surrounding Box has no click handler of its own.
                                CastButton(
                                    streamUrl = realItem.streamUrl ?: "",
                                    title = realItem.title,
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

                        // Favorite button
                        TouchFriendlyTvSurface(
                            onClick = { viewModel.toggleFavorite() },
                            modifier = Modifier.weight(1f),
                            colors = ClickableSurfaceDefaults.colors(
                                containerColor = Color(0xFF1E262C),
                                contentColor = Color.White
                            ),
                            shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(8.dp))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Icon, tint and label all follow state.isFavorite, so the button
                                // changes only when toggleFavorite leads to a new state emission,
                                // not at the moment of the click.
                                Icon(
                                    imageVector = if (state.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                    tint = if (state.isFavorite) Color(0xFFE74C3C) else Color.White,
                                    modifier = Modifier.size(22.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (state.isFavorite) "Favorito" else "Favoritar",
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Description section
                    if (!realItem.description.isNullOrEmpty()) {
                        // The synopsis heading and its text appear only for a non-empty
                        // description.
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "Sinopse:",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = realItem.description,
                            color = Color.LightGray,
                            fontSize = 16.sp,
                            lineHeight = 22.sp
                        )
                    }
                }

                // The similar-titles section below is skipped entirely while relatedMovies is
                // empty.
                Spacer(modifier = Modifier.height(16.dp))

                // Similar Titles grid
                if (state.relatedMovies.isNotEmpty()) {
                    Text(
                        text = "Títulos Semelhantes",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )

                    // Two-row horizontal grid
                    val gridState = rememberLazyGridState()
                    // Click handlers are not composable, so this scope launches the suspending
                    // scroll from them; it is cancelled when this part of the composition leaves.
                    val coroutineScope = rememberCoroutineScope()
                    // GridCells.Fixed(2) splits the 500 dp height into two rows, and items fill
                    // column by column. So indices 0 and 1 form the first column, 2 and 3 the
                    // second, and so on, and the viewfinder is the first two columns.
                    LazyHorizontalGrid(
                        rows = GridCells.Fixed(2),
                        modifier = Modifier.height(500.dp),
                        state = gridState,
                        contentPadding = PaddingValues(end = 32.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Only the first four indices count as the viewfinder, and this is fixed
                        // by index, not by scroll position. Items 0 to 3 open on click; any later
                        // item first scrolls the grid towards it, then opens.
                        itemsIndexed(state.relatedMovies) { index, movie ->
                            val isInViewfinder = index < 4
                            
                            // Per-card focus flag set by onFocusChanged; it drives the dimmed fill
                            // and the corner marks.
                            var isFocused by remember { mutableStateOf(false) }
                            // Example: an unfocused card at index 2 gets the fill at 60% opacity,
                            // while the same card when focused, or any card from index 4 on, gets
                            // the full fill.
                            val containerColor = if (isInViewfinder && !isFocused) {
                                Color(0xFF1E262C).copy(alpha = 0.6f)
                            } else {
                                Color(0xFF1E262C)
                            }
                            
                            TouchFriendlyTvSurface(
                                onClick = {
                                    if (isInViewfinder) {
                                        // Cards 0 to 3 open at once, without scrolling.
                                        onRelatedItemClick(movie)
                                    } else {
                                        // Scroll the grid towards the tapped item
                                        val targetIndex = index - 4
                                        // Worked example: tapping index 6 gives targetIndex 2, so
                                        // the grid animates until item 2's column, the second,
                                        // leads; tapping index 4 scrolls to item 0.
                                        // animateScrollToItem suspends until the animation ends,
                                        // so onRelatedItemClick runs only after the scroll, and
                                        // not at all if the scope is cancelled first.
                                        coroutineScope.launch {
                                            gridState.animateScrollToItem(targetIndex)
                                            onRelatedItemClick(movie)
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .width(100.dp)
                                    .height(270.dp)
                                    .onFocusChanged { isFocused = it.isFocused },
                                colors = ClickableSurfaceDefaults.colors(
                                    containerColor = containerColor,
                                    contentColor = Color.White
                                ),
                                shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(4.dp))
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxSize()
                                ) {
                                    // Image area (width 100dp x height 170dp)
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(170.dp)
                                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                            .background(Color(0xFF1E262C))
                                    ) {
                                        // The poster is cropped to fill the 170 dp area over the
                                        // box's dark fill.
                                        AsyncImage(
                                            model = movie.poster,
                                            contentDescription = null,
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)),
                                            contentScale = ContentScale.Crop
                                        )
                                        // Viewfinder yellow corner indicators when focused (only first 4 items)
                                        if (isInViewfinder && isFocused) {
                                            // Top-left corner
                                            val cornerColor = Color(0xFFFFD700)
                                            // The four marks are 16 dp boxes pinned to the corners
                                            // of the image area. Each draws two 2 dp lines from
                                            // its outer corner along the two adjoining edges,
                                            // forming bracket-shaped corners.
                                            val cornerSize = 16.dp
                                            val cornerThickness = 2.dp
                                            Box(
                                                modifier = Modifier
                                                    .size(cornerSize)
                                                    .align(Alignment.TopStart)
                                                    .drawWithContent {
                                                        // The content is drawn first so the lines land on
                                                        // top of it.
                                                        drawContent()
                                                        // Dp values are converted at draw time with the
                                                        // current density; at density 2, for example, the
                                                        // stroke is 4 px and each line is 32 px long.
                                                        val strokePx = cornerThickness.toPx()
                                                        val lPx = cornerSize.toPx()
                                                        // Top line
                                                        drawLine(cornerColor, Offset(0f, 0f), Offset(lPx, 0f), strokePx)
                                                        // Left line
                                                        drawLine(cornerColor, Offset(0f, 0f), Offset(0f, lPx), strokePx)
                                                    }
                                            )
                                            // Top-right corner
                                            Box(
                                                modifier = Modifier
                                                    .size(cornerSize)
                                                    .align(Alignment.TopEnd)
                                                    .drawWithContent {
                                                        drawContent()
                                                        val strokePx = cornerThickness.toPx()
                                                        val lPx = cornerSize.toPx()
                                                        // size is the 16 dp box itself, so wPx equals lPx
                                                        // and the top line runs from the right edge to the
                                                        // box's left edge.
                                                        val wPx = size.width
                                                        drawLine(cornerColor, Offset(wPx, 0f), Offset(wPx - lPx, 0f), strokePx)
                                                        drawLine(cornerColor, Offset(wPx, 0f), Offset(wPx, lPx), strokePx)
                                                    }
                                            )
                                            // Bottom-left corner
                                            Box(
                                                modifier = Modifier
                                                    .size(cornerSize)
                                                    .align(Alignment.BottomStart)
                                                    .drawWithContent {
                                                        drawContent()
                                                        val strokePx = cornerThickness.toPx()
                                                        val lPx = cornerSize.toPx()
                                                        // hPx is the box height, so both lines start at the
                                                        // bottom-left corner and run right and up.
                                                        val hPx = size.height
                                                        drawLine(cornerColor, Offset(0f, hPx), Offset(lPx, hPx), strokePx)
                                                        drawLine(cornerColor, Offset(0f, hPx), Offset(0f, hPx - lPx), strokePx)
                                                    }
                                            )
                                            // Bottom-right corner
                                            Box(
                                                modifier = Modifier
                                                    .size(cornerSize)
                                                    .align(Alignment.BottomEnd)
                                                    .drawWithContent {
                                                        drawContent()
                                                        val strokePx = cornerThickness.toPx()
                                                        val lPx = cornerSize.toPx()
                                                        // Both lines start at the bottom-right corner of the
                                                        // box and run left and up.
                                                        val wPx = size.width
                                                        val hPx = size.height
                                                        drawLine(cornerColor, Offset(wPx, hPx), Offset(wPx - lPx, hPx), strokePx)
                                                        drawLine(cornerColor, Offset(wPx, hPx), Offset(wPx, hPx - lPx), strokePx)
                                                    }
                                            )
                                        }
                                    }

                                    // Text area (Gray bottom)
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(8.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // Unlike the main title, the year is always appended, so a
                                        // year of 0 shows as "Title - 0"; the text wraps over up
                                        // to five lines before the ellipsis.
                                        Text(
                                            text = movie.title + " - ${movie.year}",
                                            color = Color.White,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 5,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = true
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Video player container on top (either inline resolution 16:9 height or 100% height fullscreen)
        val videoModifier = if (isPlaying.value) {
            // Fullscreen: covers the whole modal, above everything else, on a black background.
            Modifier
                .fillMaxSize()
                .zIndex(10f)
                .background(Color.Black)
        } else {
            // Preview: pinned to the top with the same full width and 16:9 ratio as the empty
            // placeholder box that opens the details column, so it covers exactly that slot; a tap
            // anywhere on it calls startPlayback.
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RectangleShape)
                .background(Color.Black)
                .pointerInput(Unit) {
                    // Keyed on Unit, so the tap detector is installed once and is not restarted on
                    // recomposition.
                    detectTapGestures(
                        onTap = {
                            startPlayback()
                        }
                    )
                }
        }

        // The player box is the same call site in both modes, so toggling isPlaying only changes
        // its modifier; the AndroidView inside stays composed, and its update block applies the
        // new resize mode.
        Box(
            modifier = videoModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // A null player means no stream URL yet; the else branch then shows the artwork with a
            // status overlay.
            if (localPlayer != null) {
                // Track buffering to show a spinner over the preview
                val isBuffering = remember { mutableStateOf(false) }

                // Keyed on localPlayer, so a new player instance gets its own listener and the old
                // listener is removed.
                DisposableEffect(localPlayer) {
                    val listener = object : androidx.media3.common.Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Every state change overwrites the flag, so READY, ENDED and IDLE all
                            // clear it.
                            isBuffering.value = (playbackState == androidx.media3.common.Player.STATE_BUFFERING)
                        }
                    }
                    localPlayer.addListener(listener)
                    // Removing the listener on dispose stops a player that outlives this box from
                    // writing into isBuffering.
                    onDispose {
                        localPlayer.removeListener(listener)
                    }
                }

                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).apply {
                            // The factory runs once per view; later changes of the player instance
                            // are handled in update.
                            this.player = localPlayer
                            // Built-in controls are off; in fullscreen CustomPlayerOverlay is
                            // drawn on top instead.
                            useController = false
                            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) // Disable default internal controller spinner
                            // The preview always fits the whole frame inside the 16:9 slot;
                            // fullscreen uses the saved resize mode.
                            this.resizeMode = if (isPlaying.value) resizeMode else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                            
                            // Disable focus grabbing so DPAD navigation skips inside the player
                            isFocusable = false
                            // Together with FOCUS_BLOCK_DESCENDANTS, this keeps the view and its
                            // children out of the D-pad focus search.
                            isFocusableInTouchMode = false
                            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            
                            // Fills the AndroidView's container in both modes.
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { playerView ->
                        // Keep playerView connected whenever state player instance is recreated or changed
                        if (playerView.player != localPlayer) {
                            // update runs after the factory and again when state it reads changes;
                            // the player is reassigned only when the instance differs.
                            playerView.player = localPlayer
                        }
                        playerView.resizeMode = if (isPlaying.value) resizeMode else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                )

                // Spinning arc shown while the inline preview buffers
                if (isBuffering.value && !isPlaying.value) {
                    // Shown only for the preview; in fullscreen this spinner is not drawn while
                    // buffering.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The rotation is driven by its own loop and is independent of the player.
                        val rotation = remember { mutableFloatStateOf(0f) }
                        LaunchedEffect(Unit) {
                            // Each step adds 6° every 16 ms, so one turn takes 60 steps, about
                            // 0.96 s, and the modulo keeps the angle within 0 to 360. The loop
                            // ends when buffering stops or playback goes fullscreen, because this
                            // box then leaves composition and the effect is cancelled.
                            while (isActive) {
                                rotation.floatValue = (rotation.floatValue + 6f) % 360f
                                delay(16)
                            }
                        }

                        Canvas(
                            modifier = Modifier
                                .size(48.dp)
                                .rotate(rotation.floatValue)
                        ) {
                            // A 270° arc leaves a 90° gap, which makes the rotation visible.
                            drawArc(
                                color = Color(0xFF00B8B4),
                                startAngle = 0f,
                                sweepAngle = 270f,
                                useCenter = false,
                                style = Stroke(
                                    width = 4.dp.toPx(),
                                    cap = StrokeCap.Round
                                )
                            )
                        }
                    }
                }

                if (isPlaying.value) {
                    // Closing the overlay only clears isPlaying, just as back does in fullscreen.
                    // A resize toggle updates the local value, which the update block applies to
                    // the view, and stores the choice in settings.
                    CustomPlayerOverlay(
                        exoPlayer = localPlayer,
                        title = realItem.title,
                        onClose = { isPlaying.value = false },
                        resizeMode = resizeMode,
                        onToggleResizeMode = { mode ->
                            resizeMode = mode
                            settingsRepository.playerResizeMode = mode
                        },
                        modifier = Modifier.fillMaxSize().zIndex(11f)
                    )
                }
            } else {
                // Show backdrop and loading overlay while waiting for initial load
                AsyncImage(
                    model = realItem.backdrop ?: realItem.poster,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Dim layer over the artwork; it shows one of three states inside, or none.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // Checks run in order: loading wins, then a non-empty error shows Filme
                    // indisponível, then a null URL keeps a spinner. An empty but non-null URL
                    // with no error leaves just the dimmed artwork.
                    if (state.isLoading) {
                        CircularProgressIndicator(color = Color(0xFF0F9D8A))
                    } else if (!state.error.isNullOrEmpty()) {
                        Text(
                            text = "Filme indisponível",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (realItem.streamUrl == null) {
                        CircularProgressIndicator(color = Color(0xFF0F9D8A))
                    }
                }
            }
        }
    }
}

/**
 * Label/value row used for director, genre and cast.
 */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The fixed 80 dp label width keeps values aligned across rows, including the hand-built
        // duration row.
        Text(
            text = label,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(80.dp)
        )
        // Long values wrap beneath themselves, and Top alignment keeps the label level with their
        // first line.
        Text(
            text = value,
            color = Color.LightGray,
            fontSize = 16.sp
        )
    }
}
