/*
 * Holds prebuilt composable lambdas for a history screen: a bold white title, a white back arrow
 * with a spoken label, and unlabeled movie and TV icons. Each is an object property created once,
 * so every caller gets the same lambda instance.
 */
package com.example.unitvplusnative.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsHistoryScreen {
    internal val historyTitle: @Composable () -> Unit = {
        Text("Histórico", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = Color.White)
    }

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it;
     * the same holds for the TV icon.
     */
    internal val movieIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Movie, contentDescription = null)
    }

    internal val tvIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tv, contentDescription = null)
    }
}
