/*
 * Detaches a player listener when its Compose effect is disposed; with a null player, disposal
 * does nothing.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer?,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.removeListener(listener)
    }
}
