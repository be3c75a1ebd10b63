/*
 * Writes true to the shared flag when playback enters buffering and false on every other playback
 * state change.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class RelatedPlaybackBufferingListener(
    private val isBuffering: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }
}
