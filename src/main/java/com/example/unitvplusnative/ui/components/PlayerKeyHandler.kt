/*
 * Remote-control key handling for the video player screen. PlayerKeyHandler works on the player
 * surface: it closes on Back, shows the overlay, records focus requests for the seek bar or play
 * button, steps a pending seek position by ten seconds, and toggles play/pause.
 * PlayerButtonsKeyHandler runs while a transport button has focus and walks focus along the button
 * row. Both share state with the screen through the MutableState fields they are given: the action
 * counter, the pending focus target name and the focus flags. The handlers only read the focus
 * flags, so routing depends on those flags being current.
 */
package com.example.unitvplusnative.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

/**
 * Each KeyEvent is matched against Back first, then direction and media keys; a key that doesn't
 * apply to the current focus returns false so other handlers can take it.
 */
class PlayerKeyHandler(
    private val onClose: () -> Unit,
    private val exoPlayer: ExoPlayer,
    private val userActionCount: MutableIntState,
    private val isOverlayVisible: MutableState<Boolean>,
    private val isProgressBarFocused: MutableState<Boolean>,
    private val isAnyButtonFocused: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val seekTargetPosition: MutableState<Long?>,
    private val currentPosition: MutableState<Long>,
    private val pendingFocusTarget: MutableState<String?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Counted for every event, so a single press (KeyDown plus KeyUp) adds two.
        userActionCount.intValue++
        
        // 1. Handle Exit/Back
        if (event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_BACK) {
            // Back closes on release only; the KeyDown is still consumed so nothing else reacts to
            // it.
            if (event.type == KeyEventType.KeyUp) {
                onClose()
            }
            return true
        }

        // 2. Always show/keep overlay alive for any other key
        isOverlayVisible.value = true

        // True when neither the progress bar nor any transport button holds focus; Up, Down and
        // Enter act only in this case, and seeking also acts when the progress bar is focused.
        val focusAtCenter = !isProgressBarFocused.value && !isAnyButtonFocused.value

        // Branches that don't return fall through to return false, e.g. Up while a button is
        // focused is left for other handlers.
        when (event.nativeKeyEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                if (focusAtCenter) {
                    if (event.type == KeyEventType.KeyDown) {
                        pendingFocusTarget.value = "PROGRESS"
                    }
                    return true
                }
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                if (focusAtCenter) {
                    if (event.type == KeyEventType.KeyDown) {
                        pendingFocusTarget.value = "PLAY"
                    }
                    return true
                }
            }
            
            NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS, NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (focusAtCenter || isProgressBarFocused.value) {
                    if (event.type == KeyEventType.KeyDown) {
                        // Steps from the pending target when one exists, so repeated presses
                        // accumulate: with a target of 60000 ms, two presses give 40000 ms even if
                        // the player hasn't moved yet. This handler records the target and
                        // currentPosition but never calls seekTo itself.
                        val baseTime = seekTargetPosition.value ?: exoPlayer.currentPosition
                        // Floors at 0: from 4000 ms the result is 0, not -6000.
                        val newTime = (baseTime - 10000).coerceAtLeast(0)
                        seekTargetPosition.value = newTime
                        currentPosition.value = newTime
                    }
                    return true
                }
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT, NativeKeyEvent.KEYCODE_MEDIA_NEXT, NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (focusAtCenter || isProgressBarFocused.value) {
                    if (event.type == KeyEventType.KeyDown) {
                        val baseTime = seekTargetPosition.value ?: exoPlayer.currentPosition
                        // Capped at the duration; a negative duration is raised to 0 first, so the
                        // cap is then 0.
                        val newTime = (baseTime + 10000).coerceAtMost(exoPlayer.duration.coerceAtLeast(0))
                        seekTargetPosition.value = newTime
                        currentPosition.value = newTime
                    }
                    return true
                }
            }
            
            NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (focusAtCenter) {
                    // Toggles on release only; the new isPlaying is read back from the player
                    // rather than assumed.
                    if (event.type == KeyEventType.KeyUp) {
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                        isPlaying.value = exoPlayer.isPlaying
                    }
                    return true
                }
            }
        }
        // Any other key is left unconsumed, though the overlay was already made visible above.
        return false
    }
}

/** Moves focus along the transport buttons (PREV, REWIND, PLAY, FF, NEXT); Up asks for the seek bar. */
class PlayerButtonsKeyHandler(
    private val fastForwardButtonFocusRequester: FocusRequester,
    private val playButtonFocusRequester: FocusRequester,
    private val rewindButtonFocusRequester: FocusRequester,
    private val prevButtonFocusRequester: FocusRequester,
    private val nextButtonFocusRequester: FocusRequester,
    private val userActionCount: MutableIntState,
    private val pendingFocusTarget: MutableState<String?>,
    private val nextFocused: MutableState<Boolean>,
    private val fastForwardFocused: MutableState<Boolean>,
    private val playFocused: MutableState<Boolean>,
    private val rewindFocused: MutableState<Boolean>,
    private val prevFocused: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * Up, Left and Right act on KeyDown only but consume both phases; any other key returns false.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        userActionCount.intValue++
        
        when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                if (event.type == KeyEventType.KeyDown) {
                    pendingFocusTarget.value = "PROGRESS"
                }
                return true
            }
            // Consumed without action, so Down never moves focus off the button row.
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_MEDIA_REWIND, NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                if (event.type == KeyEventType.KeyDown) {
                    // The first true flag in the when wins, e.g. PLAY focused requests REWIND.
                    // With PREV focused, or no flag set, nothing is requested; a focus request
                    // that throws is swallowed and the key still counts as consumed.
                    try {
                        // Read focus states at event time
                        val isNextFocused = nextFocused.value
                        val isFastForwardFocused = fastForwardFocused.value
                        val isPlayFocused = playFocused.value
                        val isRewindFocused = rewindFocused.value
                        
                        // PREV ⇄ REWIND ⇄ PLAY ⇄ FAST FORWARD ⇄ NEXT
                        // Move focus one button to the left
                        when {
                            isNextFocused -> fastForwardButtonFocusRequester.requestFocus()
                            isFastForwardFocused -> playButtonFocusRequester.requestFocus()
                            isPlayFocused -> rewindButtonFocusRequester.requestFocus()
                            isRewindFocused -> prevButtonFocusRequester.requestFocus()
                            // else: Already on prev, do nothing
                        }
                    } catch (e: Exception) {
                        // Ignore focus request failures
                    }
                }
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT, NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD, NativeKeyEvent.KEYCODE_MEDIA_NEXT -> {
                if (event.type == KeyEventType.KeyDown) {
                    try {
                        // Read focus states at event time
                        val isPrevFocused = prevFocused.value
                        val isRewindFocused = rewindFocused.value
                        val isPlayFocused = playFocused.value
                        val isFastForwardFocused = fastForwardFocused.value
                        
                        // PREV ⇄ REWIND ⇄ PLAY ⇄ FAST FORWARD ⇄ NEXT
                        // Move focus one button to the right
                        when {
                            // Mirror of the left branch: with NEXT focused or no flag set, no
                            // request is made.
                            isPrevFocused -> rewindButtonFocusRequester.requestFocus()
                            isRewindFocused -> playButtonFocusRequester.requestFocus()
                            isPlayFocused -> fastForwardButtonFocusRequester.requestFocus()
                            isFastForwardFocused -> nextButtonFocusRequester.requestFocus()
                            // else: Already on next, do nothing
                        }
                    } catch (e: Exception) {
                        // Ignore focus request failures
                    }
                }
                return true
            }
        }
        return false
    }
}
