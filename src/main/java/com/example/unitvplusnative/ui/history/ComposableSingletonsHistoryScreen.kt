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

/**
 * Each lambda is created once, when this object initializes, so every caller gets the same
 * instance across recompositions.
 */
object ComposableSingletonsHistoryScreen {
    private val historyTitle: @Composable () -> Unit = {
        Text("Histórico", color = Color.White, fontWeight = FontWeight.Bold)
    }

    private val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "Voltar", tint = Color.White)
    }

    /**
     * A null contentDescription makes screen readers skip this icon.
     */
    private val movieIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Movie, contentDescription = null)
    }

    private val tvIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Tv, contentDescription = null)
    }

    /**
     * These getters return the stored lambda rather than building a new one on each access.
     */
    internal val `lambda$1138020640`: @Composable () -> Unit
        get() = historyTitle

    internal val `lambda$-1059703680`: @Composable () -> Unit
        get() = backIcon

    internal val `lambda$994996929`: @Composable () -> Unit
        get() = movieIcon

    internal val `lambda$-1084613320`: @Composable () -> Unit
        get() = tvIcon
}
