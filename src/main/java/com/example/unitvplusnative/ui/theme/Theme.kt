/*
 * Gives the app one fixed dark Material 3 colour scheme and a theme wrapper that applies it to any
 * content passed in, whatever the system's light or dark setting.
 */
package com.example.unitvplusnative.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The app's colours: lime accent, teal, orange, dark slate surfaces
private val AppColorScheme = darkColorScheme(
    primary = Color(0xFF8EE000),
    onPrimary = Color.Black,
    secondary = Color(0xFF00B8B4),
    onSecondary = Color.Black,
    tertiary = Color(0xFFFF5722),
    background = Color(0xFF0C0F12),
    onBackground = Color.White,
    surface = Color(0xFF1E262C),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF262635),
    onSurfaceVariant = Color.LightGray,
    error = Color(0xFFE74C3C)
)

@Composable
fun UnitVPlusTheme(content: @Composable () -> Unit) {
    // Only colours are set here; typography and shapes come from MaterialTheme's defaults.
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
