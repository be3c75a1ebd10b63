/*
 * Removes the buffering listener from the player when the effect is disposed, which ends its
 * updates to the state flag.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlaybackBufferingListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
