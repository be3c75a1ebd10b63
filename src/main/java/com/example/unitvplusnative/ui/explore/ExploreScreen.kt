/*
 * Lets the user pick movies or series in a tab row, loads that type's categories, then loads the
 * titles of the chosen category into a poster grid. Two effects chain through state: a tab change
 * refetches the categories and sets `selected` to the first one, and every change of `selected`
 * fetches that category's titles. isLoading, error and titles feed one `when` that shows a
 * spinner, a message, an empty notice or the grid. Tapping a poster only hands the item to
 * onItemClick, and the caller decides what happens next.
 */
package com.example.unitvplusnative.ui.explore

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodCategory
import com.example.unitvplusnative.models.VodItem

// Movies and series of the panel, browsed by category in a poster grid.
@Composable
fun ExploreScreen(onBack: () -> Unit, onItemClick: (VodItem) -> Unit) {
    val context = LocalContext.current
    // Remembered so both effects and every recomposition share one repository instead of building
    // a new one each time.
    val repo = remember { XtreamRepository(SettingsRepository(context)) }
    // Each pair holds the type sent to the repository and the tab label, and tab index i selects
    // types[i].
    val types = listOf("movie" to "Filmes", "series" to "Séries")
    var typeIndex by remember { mutableStateOf(0) }
    var categories by remember { mutableStateOf<List<VodCategory>>(emptyList()) }
    // The selected category travels with the type it belongs to, so a tab switch never asks the
    // new type for the old type's category.
    var selected by remember { mutableStateOf<Pair<String, VodCategory>?>(null) }
    var titles by remember { mutableStateOf<List<VodItem>>(emptyList()) }
    // Starts true so the spinner shows before the first category request returns.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    BackHandler { onBack() }

    // Runs on entry and again whenever the tab changes, and a key change cancels a category
    // request still running for the old tab.
    LaunchedEffect(typeIndex) {
        val type = types[typeIndex].first
        isLoading = true
        // Titles are cleared at once, so the old tab's posters never show under the new tab while
        // its categories load.
        titles = emptyList()
        repo.getVodCategories(type)
            .onSuccess {
                categories = it
                error = null
                // Picking the first category triggers the titles effect below. An empty list
                // leaves selected null, so that effect returns without loading.
                selected = it.firstOrNull()?.let { cat -> type to cat }
                // With no categories nothing else would clear the spinner, so it is cleared here
                // and the empty-titles notice shows.
                if (it.isEmpty()) isLoading = false
            }
            .onFailure {
                categories = emptyList()
                error = "Erro ao carregar categorias: ${it.message}"
                isLoading = false
            }
    }

    // Restarts on every new selection and cancels a titles request still running for the previous
    // one, so a late answer cannot overwrite the newer list.
    LaunchedEffect(selected) {
        val (type, category) = selected ?: return@LaunchedEffect
        isLoading = true
        repo.getVodStreams(type, category.id)
            .onSuccess { titles = it; error = null }
            .onFailure { titles = emptyList(); error = "Erro ao carregar títulos: ${it.message}" }
        // Runs after success or failure alike, so the spinner ends once a request completes.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0C0F12))
    ) {
        PrimaryTabRow(selectedTabIndex = typeIndex, containerColor = Color(0xFF0C0F12), contentColor = Color.White) {
            // Selecting a tab only changes typeIndex, and the category effect above does all the
            // reloading.
            types.forEachIndexed { index, (_, label) ->
                Tab(
                    selected = typeIndex == index,
                    onClick = { typeIndex = index },
                    text = { Text(label, fontWeight = FontWeight.Bold) }
                )
            }
        }
        Row(modifier = Modifier.fillMaxSize()) {
            // Category list
            LazyColumn(
                modifier = Modifier
                    .width(220.dp)
                    .fillMaxSize()
                    .background(Color(0xFF151A20))
            ) {
                // Clicking a row pairs the category with the current tab's type, which restarts
                // the titles effect. The orange row is the one whose category equals the selected
                // one.
                items(categories) { category ->
                    val isSelected = selected?.second == category
                    Text(
                        text = category.name,
                        color = if (isSelected) Color(0xFFFF9800) else Color.White,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = types[typeIndex].first to category }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Order matters: loading wins over an error, and an error wins over an empty list,
                // so a failed request never shows the empty notice.
                when {
                    isLoading -> CircularProgressIndicator(color = Color.White)
                    error != null -> Text(error ?: "", color = Color.White)
                    titles.isEmpty() -> Text("Nenhum título nesta categoria", color = Color.White)
                    else -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(130.dp),
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        // GridCells.Adaptive fits as many columns of at least 130dp as the width
                        // allows. With 568dp inside the padding and 12dp gaps that is (568 + 12) /
                        // (130 + 12) = 4 columns.
                        items(titles) { item ->
                            Column(modifier = Modifier.clickable { onItemClick(item) }) {
                                // The 2:3 box sets the poster height from the column width, so
                                // rows line up before images arrive; for example, 130dp wide gives
                                // 195dp tall.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(2f / 3f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color(0xFF1E252D))
                                ) {
                                    // Uses the shared poster lambda, which loads item.poster and
                                    // crops it to this box.
                                    ComposableSingletonsExploreScreen.posterImage(item)
                                }
                                Text(
                                    text = item.title,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
