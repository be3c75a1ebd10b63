/*
 * Mirrors ExoPlayer playback state into a Compose boolean that is true only while the player is
 * buffering.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerBufferingListener(
    private val buffering: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
    }
}
