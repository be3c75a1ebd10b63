/*
 * Player listener that mirrors buffering into Compose state: true during STATE_BUFFERING, false
 * for any other playback state.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

private class PlaybackStateListener(
    private val isBuffering: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }
}
