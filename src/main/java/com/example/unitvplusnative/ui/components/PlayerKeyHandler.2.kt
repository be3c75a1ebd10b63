package com.example.unitvplusnative.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class PlayerKeyHandler(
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
     * Every key event is counted, including key-up and keys that are not handled.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        userActionCount.intValue++
        
        when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> {
                if (event.type == KeyEventType.KeyDown) {
                    // Only key-down sets the target, but key-up is still consumed.
                    pendingFocusTarget.value = "PROGRESS"
                }
                return true
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down is always consumed and does nothing, so default focus search never runs
                // from here.
                return true
            }
            // Media rewind and previous keys move focus left like the D-pad; they do not seek
            // here.
            NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_MEDIA_REWIND, NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                if (event.type == KeyEventType.KeyDown) {
                    try {
                        // Read focus states at event time
                        val isNextFocused = nextFocused.value
                        val isFastForwardFocused = fastForwardFocused.value
                        val isPlayFocused = playFocused.value
                        val isRewindFocused = rewindFocused.value
                        
                        // PREV ⇄ REWIND ⇄ PLAY ⇄ FAST FORWARD ⇄ NEXT
                        // Move focus one button to the left
                        when {
                            // Checked in order, so the first focused flag wins. With no flag set,
                            // including prev, nothing happens.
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
                // Consumed on both key-down and key-up.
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
                            // Mirror of the left case; with no flag set, including next, nothing
                            // happens.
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
        // Any other key is passed on unhandled.
        return false
    }
}
