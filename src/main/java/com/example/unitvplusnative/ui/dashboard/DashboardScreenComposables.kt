/*
 * Keeps fixed composable slot lambdas for the TV dashboard as top-level values, so each one is a
 * single shared instance rather than a lambda built at every call site. Each is typed with the
 * receiver scope of the slot it fills: LazyItemScope for list items, BoxScope or RowScope for
 * button content, and no receiver for plain slots.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

/**
 * Draws nothing, so it fits any slot that must be given content but should show none.
 */
internal val emptyDashboardContent: @Composable () -> Unit = {
}

internal val dashboardListSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(32.dp))
}

/**
 * Fills the whole parent box and centers the text, so the label sits in the middle of whatever
 * size the caller gives it.
 */
internal val cancelLabel: @Composable BoxScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Cancelar", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

internal val exitLabel: @Composable BoxScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Sair", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Sets no color, so the text takes the content color of the surrounding button.
 */
internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(
        "OK",
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Drawn white at 80% alpha in a 32 dp square; accessibility services read the content description.
 */
internal val notificationsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Notifications,
        contentDescription = "Notificações",
        modifier = Modifier.size(32.dp),
        tint = Color.White.copy(alpha = 0.8f)
    )
}
