/*
 * On disposal, removes the related buffering listener from the player; it must be the same
 * instance that was added earlier.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RelatedPlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: RelatedPlaybackBufferingListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
