/*
 * Reads and writes for the overlay's Compose state holders are wrapped as private top-level
 * functions, each taking the holder as its first argument, so the caller keeps ownership of every
 * state object. Writing through a setter changes the snapshot value, which makes composables
 * reading that holder recompose. syncIsPlaying takes the scope of a DisposableEffect block and
 * mirrors the player's playing flag into a Boolean state until the effect is disposed.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// Small accessors for the Compose state used by the custom player overlay, plus one
// effect that attaches a player listener and returns its disposal result.
private fun isControlsVisible(controlsVisible: MutableState<Boolean>): Boolean = controlsVisible.value

private fun setControlsVisible(
    controlsVisible: MutableState<Boolean>,
    value: Boolean
) { controlsVisible.value = value }

/**
 * Reads intValue, the primitive accessor of MutableIntState, so the Int is not boxed.
 */
private fun getControlSelected(controlSelected: MutableIntState): Int = controlSelected.intValue

private fun getShowControls(showControls: MutableState<Boolean>): Boolean = showControls.value

private fun setShowControls(showControls: MutableState<Boolean>, value: Boolean) { showControls.value = value }

private fun getCurrentForward(currentForward: MutableState<Long>): Long = currentForward.value

private fun setCurrentForward(currentForward: MutableState<Long>, value: Long) { currentForward.value = value }

private fun getCurrentPosition(currentPosition: MutableState<Long>): Long = currentPosition.value

private fun setCurrentPosition(currentPosition: MutableState<Long>, value: Long) {
    currentPosition.value = value
}

/**
 * Yields null while the holder holds null, so callers must handle that case before doing
 * arithmetic with the duration.
 */
private fun getDuration(duration: MutableState<Long?>): Long? = duration.value

private fun getShowSubtitlesTracks(showSubtitlesTracks: MutableState<Boolean>): Boolean = showSubtitlesTracks.value

private fun setShowSubtitlesTracks(showSubtitlesTracks: MutableState<Boolean>, value: Boolean) {
    showSubtitlesTracks.value = value
}

private fun getShowSpeeds(showSpeeds: MutableState<Boolean>): Boolean = showSpeeds.value

private fun setShowSpeeds(showSpeeds: MutableState<Boolean>, value: Boolean) {
    showSpeeds.value = value
}

/**
 * The listener fires only on transitions, so isPlayingState keeps its earlier value until the
 * player next starts or stops.
 */
private fun syncIsPlaying(
    player: ExoPlayer,
    isPlayingState: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val listener =
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                isPlayingState.value = isPlaying
            }
        }
    player.addListener(listener)
    // Removing the same listener instance on dispose stops updates when the effect leaves
    // composition or restarts; otherwise the player would keep writing into a stale state.
    return disposableEffectScope.onDispose {
        player.removeListener(listener)
    }
}

private fun getShowAudioTracks(showAudioTracks: MutableState<Boolean>): Boolean = showAudioTracks.value

private fun setShowAudioTracks(showAudioTracks: MutableState<Boolean>, value: Boolean) {
    showAudioTracks.value = value
}

private fun isLocked(locked: MutableState<Boolean>): Boolean = locked.value

private fun setLocked(locked: MutableState<Boolean>, value: Boolean) { locked.value = value }

private fun isSubtitlesVisible(subtitlesVisible: MutableState<Boolean>): Boolean = subtitlesVisible.value

private fun setSubtitlesVisible(subtitlesVisible: MutableState<Boolean>, value: Boolean) {
    subtitlesVisible.value = value
}

/**
 * Only a getter exists here for focusedButton, so this file never changes the focused control.
 */
private fun getFocusedButton(focusedButton: MutableState<String>): String = focusedButton.value
