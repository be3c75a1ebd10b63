package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(private val exoPlayer: ExoPlayer, private val listener: PlayerBufferingListener) : DisposableEffectResult {
    override fun dispose() {
        // Detaches the listener so it stops writing the buffering state after disposal.
        exoPlayer.removeListener(listener)
    }
}
