package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.tv.material3.ClickableSurfaceColors
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ClickableSurfaceShape
import androidx.tv.material3.Surface

/**
 * A TV Surface that also answers touch: a tap calls onClick, as the D-pad centre key does. A tap
 * the surface itself already consumed is not counted twice.
 */
@Composable
fun TouchFriendlyTvSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit
) {
    // The latest onClick is read at tap time, so the gesture detector need not restart.
    val currentOnClick by rememberUpdatedState(onClick)
    Surface(
        onClick = onClick,
        modifier = modifier.pointerInput(Unit) { detectTapGestures(onTap = { currentOnClick() }) },
        shape = shape,
        colors = colors,
        content = content
    )
}
