/*
 * Sets a Compose flag to true while the player buffers and to false on any other playback state
 * change.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlaybackBufferingListener(
    private val isBuffering: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }
}
