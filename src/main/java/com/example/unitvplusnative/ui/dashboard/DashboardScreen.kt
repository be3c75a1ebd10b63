/*
 * Builds the main dashboard for TV and touch. DashboardScreen switches between login and home
 * using a flag seeded from the saved username. DashboardHome draws the state of a per-account
 * DashboardViewModel: a spinner, an error with retry, or the hero, the entry tiles, the promo
 * banners and three title rows. Navigation is local state. page swaps the whole list for a
 * sub-screen, selectedItem lays a detail modal on top, and isFullscreen hides the list while a
 * modal reports full screen. Back closes a sub-screen first, then asks before exiting.
 */
package com.example.unitvplusnative.ui.dashboard

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.unitvplusnative.R
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.ui.components.VodCard
import com.example.unitvplusnative.ui.explore.ExploreScreen
import com.example.unitvplusnative.ui.games.GamesScreen
import com.example.unitvplusnative.ui.history.HistoryScreen
import com.example.unitvplusnative.ui.home.HomeActivity
import com.example.unitvplusnative.ui.karaoke.KaraokeDetailModal
import com.example.unitvplusnative.ui.login.LoginScreen
import com.example.unitvplusnative.ui.player.PlayerActivity
import com.example.unitvplusnative.ui.vod.SeriesDetailModal
import com.example.unitvplusnative.ui.vod.VodDetailModal
import com.example.unitvplusnative.ui.weather.WeatherScreen
import kotlinx.coroutines.launch

// Movie and series ids come from separate panel lists, so the type keeps the keys of a mixed row apart
private val vodItemKey: (Any?) -> Any = { (it as VodItem).let { item -> "${item.type}:${item.id}" } }

// The screens the dashboard opens in its place
private enum class DashboardPage { EXPLORE, HISTORY, GAMES, KARAOKE, WEATHER, PROFILE }

/**
 * The login screen while no account is saved, the dashboard afterwards.
 */
@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    // Built once per composition. Constructing it also gives RetrofitClient its context.
    val settings = remember { SettingsRepository(context) }
    // Read from settings only once. After that, only the login and logout callbacks change it.
    var loggedIn by remember { mutableStateOf(settings.username != null) }
    if (loggedIn) {
        // onLogout only flips the local flag back to the login screen.
        DashboardHome(settings, onLogout = { loggedIn = false })
    } else {
        LoginScreen(onLoggedIn = { loggedIn = true })
    }
}

@Composable
private fun DashboardHome(settings: SettingsRepository, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One view model per account, so a new login loads its own content
    val viewModel: DashboardViewModel = viewModel(key = settings.username)
    // The State object itself is kept for rotateHeroItems. state is the snapshot read in this
    // recomposition.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value

    // null means the dashboard itself. Any other value swaps in that sub-screen.
    var page by remember { mutableStateOf<DashboardPage?>(null) }
    // A non-null value lays a detail modal over whatever page is showing.
    var selectedItem by remember { mutableStateOf<VodItem?>(null) }
    var isFullscreen by remember { mutableStateOf(false) }
    // The exit prompt is only shown on Back from the dashboard itself, never from a sub-screen or
    // a modal.
    var showExitDialog by remember { mutableStateOf(false) }
    // Created here, outside the when, so the list keeps its scroll position across a trip to a
    // sub-screen and back.
    val listState = rememberLazyListState()

    // These are kept as state holders rather than delegated vars, so helper functions can receive
    // them and read or write them.
    val heroFocused = remember { mutableStateOf(false) }
    val currentHeroIndex = remember { mutableIntStateOf(0) }
    val notificationTitle = remember { mutableStateOf("") }
    val notificationMessage = remember { mutableStateOf("") }
    val serverNotificationVersion = remember { mutableIntStateOf(0) }
    val showNotificationDialog = remember { mutableStateOf(false) }

    // Restarted when focus enters or leaves the hero; rotateHeroItems returns at once while it is focused
    LaunchedEffect(heroFocused.value, state.heroItems.size) {
        rotateHeroItems(stateHolder, heroFocused, currentHeroIndex)
    }

    // Every row, the hero and the sub-screens open titles through this one setter. So opening a
    // title from a modal just replaces the current one.
    val openItem: (VodItem) -> Unit = { selectedItem = it }
    val openLiveTv = { context.startActivity(Intent(context, HomeActivity::class.java)) }
    // Games hand over a channel id; the channel's stream plays full screen
    val playChannel: (String) -> Unit = { channelId ->
        scope.launch {
            // Each tap loads the whole live stream list and searches it by id. A failed load and
            // an unknown id both end in the toast.
            val channel = XtreamRepository(settings).getLiveStreams().getOrNull()?.find { it.id == channelId }
            if (channel != null) {
                context.startActivity(PlayerActivity.createIntent(context, channel.id, "live", channel.streamUrl, channel.name, 0L))
            } else {
                Toast.makeText(context, "Canal indisponível", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The detail modals handle Back themselves; a screen opened here goes back to the dashboard
    BackHandler(selectedItem == null) {
        // Example: on the History screen, Back returns to the list, and a second Back asks to
        // exit.
        if (page != null) page = null else showExitDialog = true
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0C0F12))) {
        when (page) {
            // While a modal is full screen, no list is drawn at all, so nothing but the modal
            // shows.
            null -> if (!isFullscreen) {
                val topContent = TopSectionItemContent(state.top, openItem)
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 32.dp)
                ) {
                    item {
                        DashboardTopBar(
                            onExplore = { page = DashboardPage.EXPLORE },
                            onHistory = { page = DashboardPage.HISTORY },
                            onGames = { page = DashboardPage.GAMES },
                            onNotifications = {
                                scope.launch {
                                    // This runs in the composition's scope, so leaving the
                                    // dashboard cancels a fetch that is still running.
                                    fetchNotifications(notificationTitle, notificationMessage, serverNotificationVersion, showNotificationDialog)
                                }
                            },
                            onProfile = { page = DashboardPage.PROFILE }
                        )
                    }
                    // Loading wins over error, and error wins over content. Only one of the three
                    // branches is ever shown.
                    if (state.isLoading) {
                        item {
                            Box(modifier = Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = Color(0xFFFF5722))
                            }
                        }
                    } else if (state.error != null) {
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(32.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(state.error, color = Color.White, fontSize = 16.sp)
                                Spacer(modifier = Modifier.height(16.dp))
                                Button(
                                    onClick = { viewModel.retry() },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF5722))
                                ) {
                                    Text("Tentar Novamente", color = Color.White)
                                }
                            }
                        }
                    } else {
                        // The hero is skipped for an empty list, which also keeps DashboardHero
                        // away from a modulo by zero.
                        if (state.heroItems.isNotEmpty()) {
                            item { DashboardHero(state.heroItems, currentHeroIndex.intValue, heroFocused, openItem) }
                        }
                        item {
                            DashboardEntries(
                                onLiveTv = openLiveTv,
                                onKaraoke = { page = DashboardPage.KARAOKE },
                                onWeather = { page = DashboardPage.WEATHER }
                            )
                        }
                        item(content = dashboardListSpacer)
                        // Every banner leads to the Explore screen.
                        item { PromoPager(onClick = { page = DashboardPage.EXPLORE }) }
                        item(content = dashboardListSpacer)
                        item { RowTitle("Top 5") }
                        item {
                            LazyRow(
                                contentPadding = PaddingValues(horizontal = 32.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // count and key read the same list, so keys line up with indexes.
                                // Keys must be unique within the row, and the type:id form keeps a
                                // movie and a series with the same id apart.
                                items(
                                    count = state.top.size,
                                    key = ItemKeyFunction(vodItemKey, state.top),
                                    contentType = ItemContentTypeFunction(NullContentType, state.top),
                                    itemContent = topContent
                                )
                            }
                        }
                        item(content = dashboardListSpacer)
                        item { RowTitle("Descubra") }
                        item { VodRow(state.discover, openItem) }
                        item(content = dashboardListSpacer)
                        item { RowTitle("Séries") }
                        item { VodRow(state.extra, openItem) }
                    }
                }
            }
            DashboardPage.EXPLORE -> ExploreScreen(onBack = { page = null }, onItemClick = openItem)
            DashboardPage.HISTORY -> HistoryScreen(onBack = { page = null }, onOpenSeries = openItem)
            DashboardPage.GAMES -> GamesScreen(onPlayChannel = playChannel, onBack = { page = null })
            DashboardPage.KARAOKE -> KaraokeDetailModal(onClose = { page = null })
            DashboardPage.WEATHER -> WeatherScreen(onBack = { page = null })
            // Reload refreshes the content and returns to the list. Logout goes up to
            // DashboardScreen.
            DashboardPage.PROFILE -> MobileProfileScreen(
                onBack = { page = null },
                onReload = {
                    viewModel.retry()
                    page = null
                },
                onLogout = onLogout
            )
        }

        // Drawn after the page content in the same Box, so the modal lies on top of it.
        selectedItem?.let { item ->
            // The empty pointerInput keeps taps on the modal from reaching the screen below it
            Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) {}) {
                // The type decides which modal opens. Only "series" gets the series modal, and
                // every other type gets the movie modal.
                if (item.type == "series") {
                    SeriesDetailModal(
                        item = item,
                        onClose = { selectedItem = null },
                        onFullscreenChanged = { isFullscreen = it }
                    )
                } else {
                    // A related title replaces selectedItem, so this modal switches to that title
                    // in place.
                    VodDetailModal(
                        item = item,
                        onClose = { selectedItem = null },
                        onRelatedItemClick = openItem,
                        onFullscreenChanged = { isFullscreen = it }
                    )
                }
            }
        }
    }

    // Placed outside the Box, so it shows over the page and over any modal.
    if (showNotificationDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotificationDialog.value = false },
            confirmButton = { TextButton(onClick = { showNotificationDialog.value = false }, content = okLabel) },
            title = { Text(notificationTitle.value) },
            text = { Text(notificationMessage.value) }
        )
    }

    if (showExitDialog) {
        // The confirm tile finishes the activity only when the context is an Activity. Otherwise a
        // tap does nothing.
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            title = { Text("Sair") },
            text = { Text("Deseja sair do aplicativo?") },
            dismissButton = {
                Box(
                    modifier = Modifier.size(120.dp, 44.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF334155)).clickable { showExitDialog = false },
                    content = cancelLabel
                )
            },
            confirmButton = {
                Box(
                    modifier = Modifier.size(120.dp, 44.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFFF5722)).clickable { (context as? Activity)?.finish() },
                    content = exitLabel
                )
            }
        )
    }
}

/**
 * A logo followed by five buttons in a fixed order. The caller decides what each one opens.
 */
@Composable
private fun DashboardTopBar(
    onExplore: () -> Unit,
    onHistory: () -> Unit,
    onGames: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo takes what the icons leave, so the icons stay whole on narrow screens
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            alignment = Alignment.CenterStart,
            modifier = Modifier.weight(1f).height(40.dp)
        )
        TopBarIcon(R.drawable.ic_search_color, "Explorar", onExplore)
        TopBarIcon(R.drawable.ic_history_color, "Histórico", onHistory)
        TopBarIcon(R.drawable.ic_trophy_color, "Jogos", onGames)
        // The notifications button draws its own icon content instead of going through TopBarIcon.
        IconButton(onClick = onNotifications) { notificationsIcon() }
        TopBarIcon(R.drawable.ic_account_color, "Perfil", onProfile)
    }
}

@Composable
private fun TopBarIcon(icon: Int, label: String, onClick: () -> Unit) {
    // 32 dp artwork inside the standard icon button's touch and focus area.
    IconButton(onClick = onClick) {
        Image(painter = painterResource(icon), contentDescription = label, modifier = Modifier.size(32.dp))
    }
}

/**
 * The hero shows one of the top titles; focusing it stops the rotation.
 */
@Composable
private fun DashboardHero(
    items: List<VodItem>,
    index: Int,
    heroFocused: MutableState<Boolean>,
    onOpen: (VodItem) -> Unit
) {
    // The index wraps around. Example: a counter of 7 with 5 items shows items[2]. The caller must
    // pass a non-empty list.
    val item = items[index % items.size]
    // hasFocus stays true while any child, such as the Assistir button, is focused. That is what
    // marks the hero as focused.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .onFocusChanged { heroFocused.value = it.hasFocus }
    ) {
        // Falls back to the poster when there is no backdrop.
        AsyncImage(
            model = item.backdrop ?: item.poster,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The dark shade on the left fades to clear on the right, so the text over the image stays
        // readable.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(Color(0xFF0C0F12), Color(0xFF0C0F12).copy(alpha = 0.6f), Color.Transparent))
            )
        )
        Column(modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 32.dp).fillMaxWidth(0.6f)) {
            Text(item.title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Example: year 2021 with genres Drama and Ação gives "2021  •  Drama, Ação". Year 0
            // with null genres gives "", and then the line is hidden.
            val meta = listOfNotNull(item.year.takeIf { it > 0 }?.toString(), item.genre?.joinToString(", ")).joinToString("  •  ")
            if (meta.isNotEmpty()) {
                Text(meta, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
            item.description?.let {
                Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
            }
            Button(
                onClick = { onOpen(item) },
                modifier = Modifier.padding(top = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
            ) {
                Text("Assistir", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Live TV, karaoke and weather tiles, always side by side.
 */
@Composable
private fun DashboardEntries(onLiveTv: () -> Unit, onKaraoke: () -> Unit, onWeather: () -> Unit) {
    // The three equal weights share the width, so each tile is a third of it less the gaps, at
    // 16:9.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        EntryTile(R.drawable.landing_todos2x, "TV ao Vivo", onLiveTv, Modifier.weight(1f))
        EntryTile(R.drawable.banner_karaoke, "Karaokê", onKaraoke, Modifier.weight(1f))
        EntryTile(R.drawable.banner_tempo, "Tempo", onWeather, Modifier.weight(1f))
    }
}

@Composable
private fun EntryTile(image: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The focus flag drives the white border.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable, so it reports the focus of the clickable node that
    // follows it.
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        Image(painter = painterResource(image), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.5f)).padding(8.dp)
        )
    }
}

/**
 * Movie and series banners that scroll by themselves every 5 s; each opens the explore screen.
 */
@Composable
private fun PromoPager(onClick: () -> Unit) {
    val banners = listOf(
        R.drawable.landing_filmes_lancamentos,
        R.drawable.landing_series_netflix,
        R.drawable.landing_series_globo,
        R.drawable.landing_kids_todos,
        R.drawable.landing_animes_todos
    )
    // A single banner is never looped.
    val isInfinite = banners.size > 1
    // Many virtual pages, starting in the middle, make the banners loop
    val virtualPageCount = if (isInfinite) banners.size * 1000 else banners.size
    // Example: 5 banners give 5000 virtual pages, starting at 2500. 2500 % 5 is 0, so the first
    // banner shows, with 2500 pages to scroll in either direction.
    val pagerState = rememberPagerState(initialPage = if (isInfinite) banners.size * 500 else 0) { virtualPageCount }
    // Keyed on pagerState, so the effect starts once and is cancelled when the pager leaves
    // composition.
    LaunchedEffect(pagerState) {
        autoScrollPager(isInfinite, pagerState, virtualPageCount)
    }
    // Each virtual page maps back to a banner by modulo. Example: page 2503 shows banners[3].
    HorizontalPager(
        state = pagerState,
        pageSize = PageSize.Fixed(320.dp),
        pageSpacing = 16.dp,
        contentPadding = PaddingValues(horizontal = 32.dp)
    ) { virtualPage ->
        Image(
            painter = painterResource(banners[virtualPage % banners.size]),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
        )
    }
}

@Composable
private fun RowTitle(title: String) {
    Text(
        title,
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 32.dp, bottom = 12.dp)
    )
}

@Composable
private fun VodRow(items: List<VodItem>, onClick: (VodItem) -> Unit) {
    // Cards are 140 dp wide, so their posters are 210 dp tall.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The same type:id keys as the Top 5 row, so two items with the same type and id in one
        // list would clash.
        items(
            count = items.size,
            key = ItemKeyFunction(vodItemKey, items),
            contentType = ItemContentTypeFunction(NullContentType, items)
        ) { index ->
            VodCard(items[index], Modifier.width(140.dp), onClick)
        }
    }
}

/**
 * A top-row poster with its rank drawn large beside it.
 */
@Composable
fun NumberedCard(index: Int, vodItem: VodItem, onClick: () -> Unit) {
    // The index is drawn exactly as passed, with no +1 here, so the caller supplies the rank to
    // show.
    var focused by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Bottom) {
        // The number brightens when the poster next to it is focused.
        Text(
            "$index",
            color = Color.White.copy(alpha = if (focused) 0.9f else 0.35f),
            fontSize = 96.sp,
            fontWeight = FontWeight.Black
        )
        // Only the poster is focusable and clickable. The number is decoration.
        AsyncImage(
            model = vodItem.poster,
            contentDescription = vodItem.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .width(130.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1E262C))
                .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onClick)
        )
    }
}
