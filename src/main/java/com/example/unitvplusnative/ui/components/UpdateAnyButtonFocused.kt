/*
 * Recomputes one flag that is true whenever any of the five playback control buttons has focus.
 * Callers must invoke it after each focus change, or the flag goes stale.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableState

fun updateAnyButtonFocused(anyButtonFocused: MutableState<Boolean>,
    prevFocused: MutableState<Boolean>,
    rewindFocused: MutableState<Boolean>,
    playFocused: MutableState<Boolean>,
    fastForwardFocused: MutableState<Boolean>,
    nextFocused: MutableState<Boolean>) {
    anyButtonFocused.value = prevFocused.value || rewindFocused.value || playFocused.value || fastForwardFocused.value || nextFocused.value
}
