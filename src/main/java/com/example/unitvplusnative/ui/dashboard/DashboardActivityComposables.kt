/*
 * Supplies the activity's root content: the dashboard screen drawn inside the TV MaterialTheme, so
 * theme values reach it.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme

internal val dashboardScreenContent: @Composable () -> Unit = {
    DashboardScreen()
}

internal val dashboardActivityContent: @Composable () -> Unit = {
    MaterialTheme {
        dashboardScreenContent()
    }
}
