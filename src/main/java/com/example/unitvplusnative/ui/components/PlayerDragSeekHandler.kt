/*
 * Turns horizontal drags across the composable into relative seeks on the ExoPlayer. It bumps the
 * shared user-action counter on every drag event, not once per gesture. It writes each sought
 * position back into shared Compose state. Drags are ignored for seeking while the duration is
 * zero or unknown.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

class PlayerDragSeekHandler(
    private val exoPlayer: ExoPlayer,
    private val userActionCount: MutableIntState,
    private val duration: MutableState<Long>,
    private val currentPosition: MutableState<Long>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onHorizontalDrag = { change, dragAmount ->
                userActionCount.intValue++
                change.consume()
                
                if (duration.value > 0) {
                    // Calculate new position based on drag delta
                    // Use currentPosition for relative seeking
                    val currentRatio = currentPosition.value.toFloat() / duration.value.toFloat()
                    // The drag delta in pixels becomes a fraction of the width, so 100 px on a
                    // 1000 px area shifts the position by 10% of the duration.
                    val dragRatio = dragAmount / size.width
                    // Clamping keeps seeks between start and end: at 95%, a +10% drag lands at
                    // 100%, the full duration.
                    val seekRatio = (currentRatio + dragRatio).coerceIn(0f, 1f)
                    val seekPosition = (duration.value * seekRatio).toLong()
                    exoPlayer.seekTo(seekPosition)
                    // Storing the new position here makes the next drag event add to it rather
                    // than to an outdated value.
                    currentPosition.value = seekPosition
                }
            }
        )
    }
}
