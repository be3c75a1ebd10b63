package com.example.unitvplusnative.ui.home

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme

object ComposableSingletonsHomeActivity {
    private val homeContent: @Composable () -> Unit = {
        HomeScreen()
    }

    private val homeThemed: @Composable () -> Unit = {
        MaterialTheme {
            // Runs HomeScreen through the shared lambda so it renders inside the TV MaterialTheme
            // and inherits its styling.
            ComposableSingletonsHomeActivity.`lambda$965162779`()
        }
    }

    internal val `lambda$965162779`: @Composable () -> Unit
        get() = homeContent

    internal val `lambda$-2012958609`: @Composable () -> Unit
        get() = homeThemed
}
