/*
 * Seeks the ExoPlayer to an absolute position proportional to where the user taps across the
 * composable's width. Each tap counts as a user action even when no seek happens. Seeking is
 * skipped while the duration is zero or unknown. The chosen position is also written into shared
 * Compose state.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

class PlayerTapSeekHandler(
    private val exoPlayer: ExoPlayer,
    private val userActionCount: MutableIntState,
    private val duration: MutableState<Long>,
    private val currentPosition: MutableState<Long>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { offset ->
                userActionCount.intValue++
                
                // Calculate seek position (0 to 1) based on tap position
                if (duration.value > 0) {
                    // A tap at x=250 on a 1000 px area gives 0.25, so a 60000 ms duration seeks to
                    // 15000 ms; clamping covers taps outside the edges.
                    val seekRatio = (offset.x / size.width).coerceIn(0f, 1f)
                    // Use seekRatio to calculate seek position in milliseconds
                    val seekPosition = (duration.value * seekRatio).toLong()
                    
                    // Seek to position
                    exoPlayer.seekTo(seekPosition)
                    // Updating shared state right away makes the UI show the target position at
                    // once.
                    currentPosition.value = seekPosition
                }
            }
        )
    }
}
