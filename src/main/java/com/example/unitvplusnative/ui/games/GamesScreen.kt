/*
 * Fetches the league standings and the match list once, then shows them side by side in two
 * equally weighted lazy columns. Both lists come from RetrofitClient.authApi inside one try block,
 * so one error message covers either call. The lists are read by index through small helper
 * classes that supply each item's key, content type and row content, so the item lambda only
 * forwards the index. A match card offers a watch button only when it names a channel, and that
 * button passes the channel id to onPlayChannel.
 */
package com.example.unitvplusnative.ui.games

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.unitvplusnative.api.RetrofitClient
import com.example.unitvplusnative.models.Match
import com.example.unitvplusnative.models.TeamStanding

// The league table beside the matches; a match with a channel can be watched.
@Composable
fun GamesScreen(onPlayChannel: (String) -> Unit, onBack: () -> Unit) {
    var standings by remember { mutableStateOf<List<TeamStanding>>(emptyList()) }
    var matches by remember { mutableStateOf<List<Match>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    BackHandler { onBack() }

    // Keyed on Unit, so the two requests run once per entry into the screen and not on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // Standings load before matches. If this call throws, the second call never runs and
            // the error text replaces both columns.
            standings = RetrofitClient.authApi.getStandings()
            // If only this call fails, the standings stay filled, but the error branch still hides
            // them.
            matches = RetrofitClient.authApi.getMatches()
        } catch (e: Exception) {
            error = "Erro ao carregar jogos: ${e.message}"
        }
        // Cleared on both paths, so the spinner gives way to either the error or the content.
        isLoading = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0C0F12)),
        contentAlignment = Alignment.Center
    ) {
        // The error text shows only after loading ends. An empty standings list still shows the
        // header on its own.
        when {
            isLoading -> CircularProgressIndicator(color = Color.White)
            error != null -> Text(error ?: "", color = Color.White)
            else -> Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Standings: the header, then one row per team, each followed by a divider
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // The key "header" shares one key space with the team names, so no team may be
                    // named "header" and team names must differ from one another.
                    item(key = "header", content = ComposableSingletonsGamesScreen.standingsHeaderItem)
                    val standingRows = standings
                    // Built over the list held in standingRows, so every index that items() hands
                    // it lies within that same list.
                    val standingRow = StandingRowContent(standingRows)
                    // Count, key and content type all read the same list. The key is the team
                    // name, and every row gets the null content type.
                    items(
                        standingRows.size,
                        key = StandingKeyLookup(
                            { it.team }, standingRows
                        ),
                        contentType = StandingContentTypeLookup(
                            StandingNullContentType, standingRows
                        )
                    ) { i ->
                        standingRow.invoke(this, i)
                        // A divider follows every row, the last one included.
                        ComposableSingletonsGamesScreen.rowDivider()
                    }
                }
                // Matches, each card followed by a divider
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Only an empty list adds this placeholder, and with zero matches the items()
                    // call below adds nothing.
                    if (matches.isEmpty()) item { Text("Nenhum jogo encontrado", color = Color.White) }
                    val matchList = matches
                    val matchCard = MatchCardContent(matchList, onPlayChannel)
                    // Match cards are keyed by match id, so ids must be unique within the list.
                    items(
                        matchList.size,
                        key = MatchKeyLookup(
                            { it.id }, matchList
                        ),
                        contentType = MatchContentTypeLookup(
                            MatchNullContentType, matchList
                        )
                    ) { i ->
                        matchCard.invoke(this, i)
                        ComposableSingletonsGamesScreen.rowDivider()
                    }
                }
            }
        }
    }
}

/**
 * Weights are relative within a row. The header and the data rows both total 0.5 + 3 + 5 × 1 =
 * 8.5, so the team column takes 3 / 8.5, about 35% of the width, and stays aligned across rows.
 */
@Composable
private fun RowScope.StandingCell(text: String, weight: Float, bold: Boolean = false, align: TextAlign = TextAlign.Center) {
    Text(
        text = text,
        modifier = Modifier.weight(weight),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = align,
        maxLines = 1
    )
}

/**
 * Column order and weights must match StandingRow, or the headers drift away from the values under
 * them.
 */
@Composable
fun StandingsHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        StandingCell("#", 0.5f, bold = true)
        StandingCell("Time", 3f, bold = true, align = TextAlign.Start)
        StandingCell("J", 1f, bold = true)
        StandingCell("V", 1f, bold = true)
        StandingCell("E", 1f, bold = true)
        StandingCell("D", 1f, bold = true)
        StandingCell("Pts", 1f, bold = true)
    }
}

@Composable
fun StandingRow(standing: TeamStanding) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        StandingCell(standing.position.toString(), 0.5f)
        StandingCell(standing.team, 3f, align = TextAlign.Start)
        StandingCell(standing.played.toString(), 1f)
        StandingCell(standing.wins.toString(), 1f)
        StandingCell(standing.draws.toString(), 1f)
        StandingCell(standing.losses.toString(), 1f)
        StandingCell(standing.points.toString(), 1f, bold = true)
    }
}

@Composable
fun MatchCard(match: Match, onPlayChannel: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .background(Color(0xFF1E252D), RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        // The score replaces the kick-off time once both sides have one
        val score = if (match.homeScore != null && match.awayScore != null) "${match.homeScore} x ${match.awayScore}" else match.time
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The home team is end-aligned and the away team start-aligned, so both names sit
            // against the fixed 90dp score column between them.
            Text(match.homeTeam, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
            Text(score, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(90.dp), textAlign = TextAlign.Center)
            Text(match.awayTeam, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
        }
        // Copied to a local val so the null check smart-casts it for the click lambda.
        val channelId = match.channelId
        if (channelId != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A channel without a name shows an empty label but keeps the button.
                Text(match.channelName ?: "", color = Color.Gray, fontSize = 13.sp)
                Button(
                    onClick = { onPlayChannel(channelId) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF4282))
                ) {
                    Text("Assistir", color = Color.White)
                }
            }
        }
    }
}
