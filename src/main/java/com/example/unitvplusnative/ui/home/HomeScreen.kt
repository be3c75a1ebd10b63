/*
 * Plays live channels in a full-screen embedded player and layers the loading or error text, the
 * channel OSD and the category and channel drawer over it. Channel data, the playing channel and
 * its EPG come from HomeViewModel's uiState. Taps, resize modes and panel visibility live in
 * remembered state here, shared with PlayerTapHandler. Picking a protected category can raise the
 * PIN dialog through pendingCategory and showPinModal, and a correct PIN then selects the waiting
 * category. The player is registered as shared while the screen lives and released when it leaves,
 * and orientation and immersive mode are set on entry and restored on exit.
 */
package com.example.unitvplusnative.ui.home

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.models.Channel
import com.example.unitvplusnative.models.ChannelCategory
import com.example.unitvplusnative.models.EpgProgram
import com.example.unitvplusnative.ui.components.PinField
import com.example.unitvplusnative.util.ImmersiveModeHelper
import com.example.unitvplusnative.ui.components.getResizeModeLabel
import com.example.unitvplusnative.utils.ExoPlayerHelper
import com.example.unitvplusnative.utils.ParentalControlManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Live TV: the playing channel fills the screen; the drawer lists the categories and their
 * channels, the OSD shows the channel and its EPG.
 */
@Composable
fun HomeScreen(viewModel: HomeViewModel = viewModel()) {
    // Collected as Compose state, so every new HomeUiState recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Null when the context is not an Activity, in which case the safe-call orientation changes
    // below are skipped.
    val activity = context as? Activity
    val settingsRepo = remember { SettingsRepository(context) }
    val parentalManager = remember { ParentalControlManager(context) }

    // The drawer and the OSD both start visible, and PlayerTapHandler and the Back handler toggle
    // them.
    val isDrawerVisible = remember { mutableStateOf(true) }
    val isOsdVisible = remember { mutableStateOf(true) }
    // Starts from the saved resize mode. The tap handler changes it, and the PlayerView update
    // block applies it.
    val currentResizeMode = remember { mutableIntStateOf(settingsRepo.getPlayerResizeMode()) }
    val showModeIndicator = remember { mutableStateOf(false) }
    // A category that needs the PIN waits here while the dialog is open, so the choice survives
    // until the PIN is checked.
    val pendingCategory = remember { mutableStateOf<ChannelCategory?>(null) }
    val showPinModal = remember { mutableStateOf(false) }
    // Remembered so a recomposition does not restart the gesture detection between two taps
    val tapHandler = remember { PlayerTapHandler(isDrawerVisible, isOsdVisible, settingsRepo, currentResizeMode, showModeIndicator) }

    // The embedded player is the shared one while this screen lives
    val player = remember { ExoPlayerHelper.createOptimizedPlayer(context) }
    // Keyed on the remembered player, so it runs once. On leaving, the shared reference is cleared
    // before the player is released.
    DisposableEffect(player) {
        ExoPlayerHelper.setSharedPlayer(player)
        onDispose {
            ExoPlayerHelper.setSharedPlayer(null)
            player.release()
        }
    }

    // Landscape and immersive while live TV is open; ImmersiveModeDisposable restores both
    DisposableEffect(Unit) {
        // Kept to hand back on exit, and a missing activity counts as unspecified.
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ImmersiveModeHelper.enterImmersiveMode(activity)
        // The returned object is this effect's dispose result, so it runs when the screen leaves
        // composition.
        ImmersiveModeDisposable(activity, originalOrientation)
    }

    // Null outside the Content state, so the loading and error screens never start playback.
    val playingChannel = (uiState as? HomeUiState.Content)?.playingChannel
    // Restarts only when the playing channel changes, so an equal channel value does not reload
    // the stream.
    LaunchedEffect(playingChannel) {
        if (playingChannel != null) {
            // Live URLs have no extension: the panel serves them as HLS
            player.setMediaItem(MediaItem.Builder().setUri(playingChannel.streamUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build())
            // prepare together with playWhenReady starts playback as soon as enough is buffered.
            player.prepare()
            player.playWhenReady = true
        }
    }

    // Each time the indicator turns on, it hides itself 2000 ms later. Another mode change while
    // it is already visible leaves the key unchanged and does not extend that time.
    LaunchedEffect(showModeIndicator.value) {
        if (showModeIndicator.value) {
            delay(2000)
            showModeIndicator.value = false
        }
    }

    // Back with the drawer closed opens it; with it open, Back leaves live TV
    BackHandler(!isDrawerVisible.value) {
        isDrawerVisible.value = true
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once. The update block runs on recomposition and reapplies
        // currentResizeMode, so mode changes reach the view.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = false
                    // D-pad focus stays on the drawer and the OSD
                    isFocusable = false
                    descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
            },
            update = { it.resizeMode = currentResizeMode.intValue },
            modifier = Modifier.fillMaxSize()
        )
        // Taps on the picture: the drawer check is redone whenever the drawer opens or closes
        Box(modifier = Modifier.fillMaxSize().pointerInput(isDrawerVisible.value, tapHandler))

        // Shows the label of the current resize mode over the picture until the timer above clears
        // it.
        if (showModeIndicator.value) {
            Text(
                getResizeModeLabel(currentResizeMode.intValue),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f)).padding(16.dp)
            )
        }

        // Loading and error are drawn over the player, which stays black until a channel plays.
        when (val state = uiState) {
            is HomeUiState.Loading -> CircularProgressIndicator(color = Color(0xFFFF5722), modifier = Modifier.align(Alignment.Center))
            is HomeUiState.Error -> Text(state.message, color = Color.White, modifier = Modifier.align(Alignment.Center).padding(32.dp))
            is HomeUiState.Content -> {
                // The OSD needs a playing channel, so it stays hidden until one is chosen, even
                // when its flag is on.
                if (isOsdVisible.value && state.playingChannel != null) {
                    ChannelOsd(
                        channel = state.playingChannel,
                        epg = state.epg,
                        onOpenDrawer = { isDrawerVisible.value = true },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
                // Declared after the OSD, so the drawer draws above it where they overlap.
                if (isDrawerVisible.value) {
                    HomeDrawer(state, viewModel, parentalManager, pendingCategory, showPinModal)
                }
            }
        }
    }

    if (showPinModal.value) {
        PinDialog(
            onConfirm = { pin ->
                val unlocked = parentalManager.unlock(pin)
                if (unlocked) {
                    // A correct PIN selects the waiting category and closes the dialog. A wrong
                    // one leaves both in place, and the returned false makes PinDialog show its
                    // error.
                    pendingCategory.value?.let { viewModel.selectCategory(it) }
                    pendingCategory.value = null
                    showPinModal.value = false
                }
                unlocked
            },
            onDismiss = {
                pendingCategory.value = null
                showPinModal.value = false
            }
        )
    }
}

/**
 * Categories on the left, the channels of the selected one beside them.
 */
@Composable
private fun HomeDrawer(
    state: HomeUiState.Content,
    viewModel: HomeViewModel,
    parentalManager: ParentalControlManager,
    pendingCategory: MutableState<ChannelCategory?>,
    showPinModal: MutableState<Boolean>
) {
    // Needed by the favorite toggle action.
    val context = LocalContext.current
    // Built on each composition from the current state, so the category rows always see the latest
    // selection.
    val categoryContent = CategoryItemContent(state.categories, state, parentalManager, viewModel, pendingCategory, showPinModal)
    Row(modifier = Modifier.fillMaxHeight().background(Color(0xFF0C0F12).copy(alpha = 0.92f))) {
        LazyColumn(modifier = Modifier.width(240.dp).fillMaxHeight()) {
            // Keyed by category id through a cast, so every element of state.categories must be a
            // ChannelCategory with a unique id.
            items(
                count = state.categories.size,
                key = CategoryItemKeyLookup({ (it as ChannelCategory).id }, state.categories),
                contentType = CategoryItemTypeLookup(CategoryItemNullType, state.categories)
            ) { index ->
                categoryContent(this, index)
            }
        }
        LazyColumn(modifier = Modifier.width(340.dp).fillMaxHeight()) {
            // Follows the same pattern for channels: keys are channel ids, which must be unique,
            // and all rows share the null content type.
            items(
                count = state.channels.size,
                key = ChannelItemKeyLookup({ (it as Channel).id }, state.channels),
                contentType = ChannelItemTypeLookup(ChannelItemNullType, state.channels)
            ) { index ->
                val channel = state.channels[index]
                // Playing and favorite are decided by id, so a channel object rebuilt with the
                // same id still matches.
                ChannelRow(
                    channel = channel,
                    isPlaying = channel.id == state.playingChannel?.id,
                    isFavorite = channel.id in state.favoriteChannelIds,
                    onPlay = PlayChannelAction(viewModel, channel),
                    onToggleFavorite = FavoriteToggleAction(viewModel, channel, context, state)
                )
            }
        }
    }
}

@Composable
private fun ChannelRow(
    channel: Channel,
    isPlaying: Boolean,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isPlaying) Color(0xFFFF5722).copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description is given because the text beside the icon names the channel.
        AsyncImage(model = channel.streamIcon, contentDescription = null, modifier = Modifier.size(40.dp))
        Spacer(modifier = Modifier.width(12.dp))
        // Shows, for example, "12  Name": the channel number, two spaces, then the name.
        Text(
            "${channel.num}  ${channel.name}",
            color = if (isPlaying) Color(0xFFFF5722) else Color.White,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The icon, description and tint all follow isFavorite, with a filled amber star when it
        // is set.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                contentDescription = if (isFavorite) "Remover dos favoritos" else "Adicionar aos favoritos",
                tint = if (isFavorite) Color(0xFFFFC107) else Color.White.copy(alpha = 0.6f)
            )
        }
    }
}

/**
 * The playing channel with the programme on now and the next one.
 */
@Composable
private fun ChannelOsd(channel: Channel, epg: List<EpgProgram>, onOpenDrawer: () -> Unit, modifier: Modifier = Modifier) {
    // Read only at composition, so the now and next lines refresh when the screen recomposes, not
    // on a timer.
    val now = System.currentTimeMillis()
    // Start is inclusive and end exclusive, so at exactly 21:00 a 20:00–21:00 programme is over
    // and one starting at 21:00 is current.
    val current = epg.firstOrNull { now >= it.startMillis && now < it.endMillis }
    // Searches from the current programme's end, or from now when nothing is on. Both picks take
    // the first match in list order.
    val next = epg.firstOrNull { it.startMillis >= (current?.endMillis ?: now) }
    // Remembered so one formatter serves every recomposition. Times are 24-hour, in the device's
    // default time zone.
    val time = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onOpenDrawer) {
            Icon(Icons.Default.Menu, contentDescription = "Canais", tint = Color.White)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(channel.name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            current?.let {
                Text(
                    "Agora: ${time.format(Date(it.startMillis))} - ${time.format(Date(it.endMillis))}  ${it.title}",
                    color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            next?.let {
                Text(
                    "A seguir: ${time.format(Date(it.startMillis))}  ${it.title}",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // The fallback text shows only when neither programme is found.
            if (current == null && next == null) {
                Text("Sem programação disponível", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
        }
    }
}

/**
 * Asks the parental PIN; onConfirm answers whether it was right.
 */
@Composable
private fun PinDialog(onConfirm: (String) -> Boolean, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    // Set after a failed confirm and kept until the next confirm, so the error stays visible while
    // the user retypes.
    var wrongPin by remember { mutableStateOf(false) }
    // Confirm always clears the field after checking. Closing the dialog is left to the caller,
    // which hides it only on a correct PIN or on dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Categoria protegida") },
        text = { PinField(pin, { pin = it }, if (wrongPin) "PIN incorreto" else null) },
        confirmButton = {
            TextButton(onClick = {
                wrongPin = !onConfirm(pin)
                pin = ""
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
