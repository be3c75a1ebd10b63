/*
 * Pointer input handler for the player surface that acts only through shared Compose state. It
 * flips the drawer and OSD visibility flags, advances the resize mode and raises a flag for a mode
 * indicator. Each resize change is stored both in currentResizeMode and in settings.
 */
package com.example.unitvplusnative.ui.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.unitvplusnative.data.SettingsRepository

// Tap handling on the player: closes the drawer when it is open, otherwise toggles the OSD
// on tap and cycles the resize mode on double tap.
class PlayerTapHandler(
    private val isDrawerVisible: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val settingsRepo: SettingsRepository,
    private val currentResizeMode: MutableIntState,
    private val showModeIndicator: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The drawer flag is read once, when this block starts. detectTapGestures keeps looping,
        // so the branch changes only if the pointer input restarts. With no onDoubleTap given
        // here, taps fire without waiting for a second tap.
        if (isDrawerVisible.value) {
            detectTapGestures(onTap = {
                isDrawerVisible.value = false
                isOsdVisible.value = true
            })
        } else {
            detectTapGestures(
                onTap = { isOsdVisible.value = !isOsdVisible.value },
                onDoubleTap = {
                    val next = when (currentResizeMode.intValue) {
                        // The modes cycle 0 to 4, 4 to 3 and 3 back to 0; any other value also
                        // jumps to 4.
                        3 -> 0; 4 -> 3; else -> 4
                    }
                    currentResizeMode.intValue = next
                    settingsRepo.setPlayerResizeMode(next)
                    showModeIndicator.value = true
                }
            )
        }
    }
}
