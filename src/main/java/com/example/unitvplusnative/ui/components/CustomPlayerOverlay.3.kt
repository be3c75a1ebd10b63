package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

    private fun onOptionSelected(
        index: Int,
        onSelect: (Int) -> Unit,
        counter: MutableIntState,
        panelVisible: MutableState<Boolean>
    ) {
        setCounter(counter, counter.intValue + 1)
        // Maps the chosen option to the index handed on to onSelect
        val trackGroupIndex = when (index) {
            4 -> 3
            3 -> 0
            else -> 4
        }

        onSelect(trackGroupIndex)
        panelVisible.value = true
    }

private fun readFloatState(state: MutableFloatState): Float = state.floatValue

private fun writeFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isControlsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNullableLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun isSpeedMenuShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSpeedMenuShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSeekPanelShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSeekPanelShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setStringState(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun isLockShown(state: MutableState<Boolean>): Boolean = state.value

private fun setLockShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSettingsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun runAndCount(action: () -> Unit, counter: MutableIntState) {
    // The counter is bumped before the action runs, so it changes even if the action throws.
    setCounter(counter, counter.intValue + 1)
    action()
}

private fun togglePlayPause(
    player: ExoPlayer,
    autoHideTrigger: MutableIntState,
    isPlaying: MutableState<Boolean>
) {
    runAndCount({
        if (player.isPlaying) player.pause() else player.play()
        // Copies player.isPlaying after the call, so it stays false after play() until the player
        // can actually play.
        isPlaying.value = player.isPlaying
    }, autoHideTrigger)
}

private fun seekStep(
    player: ExoPlayer,
    isForwardAction: Boolean,
    autoHideTrigger: MutableIntState,
    durationMs: MutableState<Long>
) {
    runAndCount({
        // Steps are 10,000 ms, clamped to player.duration going forward and to 0 going back.
        val nextPos = if (isForwardAction) {
            (player.currentPosition + 10_000).coerceAtMost(player.duration)
        } else {
            (player.currentPosition - 10_000).coerceAtLeast(0)
        }
        player.seekTo(nextPos)
        // Stores the new position just sought to.
        durationMs.value = nextPos
    }, autoHideTrigger)
}

/**
 * Negative input gives "00:00". Sub-second remainders are dropped, and hours appear only when
 * non-zero, e.g. 3,725,000 ms -> "1:02:05" and 65,000 ms -> "01:05".
 */
private fun formatTime(ms: Long): String {
    if (ms < 0L) return "00:00"
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}
