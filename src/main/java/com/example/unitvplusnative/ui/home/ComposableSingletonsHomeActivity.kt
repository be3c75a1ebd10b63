/*
 * Holds shared composable lambdas that show HomeScreen, either bare or inside the TV Material
 * theme.
 */
package com.example.unitvplusnative.ui.home

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme

object ComposableSingletonsHomeActivity {
    internal val homeContent: @Composable () -> Unit = {
        HomeScreen()
    }

    internal val homeThemed: @Composable () -> Unit = {
        MaterialTheme {
            // Reuses homeContent, so both lambdas draw the same HomeScreen.
            homeContent()
        }
    }
}
