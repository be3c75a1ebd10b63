/*
 * Detaches the buffering listener from the player when the Compose effect is disposed, so it stops
 * writing state.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerBufferingListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
