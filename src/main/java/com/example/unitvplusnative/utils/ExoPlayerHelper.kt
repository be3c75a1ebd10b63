package com.example.unitvplusnative.utils

import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

object ExoPlayerHelper {
    // The player HomeScreen's embedded view registers; PlayerActivity reuses it instead of a new one
    private var sharedPlayer: ExoPlayer? = null

    fun getSharedPlayer(): ExoPlayer? = sharedPlayer

    fun setSharedPlayer(player: ExoPlayer?) {
        sharedPlayer = player
    }

    /**
     * A player with a shorter start buffer (1.5 s) for quick zapping, and decoder fallback for TV
     * boxes whose first decoder fails.
     */
    fun createOptimizedPlayer(context: Context): ExoPlayer {
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
            .build()
        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setRenderersFactory(DefaultRenderersFactory(context).setEnableDecoderFallback(true))
            .build()
    }
}
