package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Mirrors a Media3 player's buffering status into a Compose state on each playback state change.
 */
class PlayerBufferingListener(private val isBufferingState: MutableState<Boolean>) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any other state, such as ready or ended, clears the flag.
        isBufferingState.value = (playbackState == Player.STATE_BUFFERING)
    }
}
