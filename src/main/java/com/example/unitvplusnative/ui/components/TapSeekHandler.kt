/*
 * Double-tap handling for the player surface, splitting the width into thirds: the left third
 * seeks back ten seconds, the right third seeks forward, and the middle cycles the video resize
 * mode through the supplied callback. Unlike the key handlers, seeks go straight to the player
 * with seekTo, and the shown position and overlay are updated alongside.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

class TapSeekHandler(
    private val exoPlayer: ExoPlayer,
    private val onToggleResizeMode: ((Int) -> Unit)?,
    private val resizeMode: Int,
    private val userActionCount: MutableIntState,
    private val currentPosition: MutableState<Long>,
    private val isOverlayVisible: MutableState<Boolean>,
    private val showModeIndicator: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With width 1920 the bounds are 640 and 1280: x 500 rewinds, x 1500 forwards, and x
        // exactly 640 or 1280 falls in the middle. Every double tap counts as a user action.
        detectTapGestures(
            onDoubleTap = { offset ->
                userActionCount.intValue++
                val width = size.width
                val forwardThreshold = width * 2f / 3f
                val rewindThreshold = width * 1f / 3f
                
                if (offset.x < rewindThreshold) {
                    // Rewind
                    val newTime = (exoPlayer.currentPosition - 10000).coerceAtLeast(0)
                    // Floors at 0, so from 3000 ms it seeks to 0.
                    exoPlayer.seekTo(newTime)
                    currentPosition.value = newTime
                    isOverlayVisible.value = true
                } else if (offset.x > forwardThreshold) {
                    // Forward, clamped to the duration only once it is known (it is negative before)
                    val newTime = (exoPlayer.currentPosition + 10000).let { if (exoPlayer.duration > 0) it.coerceAtMost(exoPlayer.duration) else it }
                    exoPlayer.seekTo(newTime)
                    currentPosition.value = newTime
                    isOverlayVisible.value = true
                } else {
                    // Center: Toggle Resize Mode
                    onToggleResizeMode?.let {
                        // resizeMode is fixed at construction, so the next mode is computed from
                        // that value; any mode outside the three listed maps to ZOOM. With a null
                        // callback a middle tap changes nothing besides the action count.
                        val nextMode = when (resizeMode) {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                        it(nextMode)
                        showModeIndicator.value = true
                        isOverlayVisible.value = true
                    }
                }
            }
        )
    }
}
