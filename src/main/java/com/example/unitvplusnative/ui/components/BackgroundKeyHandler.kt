/*
 * Key handler for a background element: Up asks the background's own FocusRequester for focus,
 * Down records "PLAY" as the pending focus target, and both keys are consumed, while every other
 * key returns false and passes on. Every event, KeyDown and KeyUp alike, bumps the shared
 * user-action counter.
 */
package com.example.unitvplusnative.ui.components

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class BackgroundKeyHandler(
    private val backgroundFocusRequester: FocusRequester,
    private val userActionCount: MutableIntState,
    private val pendingFocusTarget: MutableState<String?>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        userActionCount.intValue++
        if (event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP) {
            // Acting only on KeyDown while consuming both phases keeps one press from acting
            // twice.
            if (event.type == KeyEventType.KeyDown) {
                backgroundFocusRequester.requestFocus()
            }
            return true
        } else if (event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.type == KeyEventType.KeyDown) {
                pendingFocusTarget.value = "PLAY"
            }
            return true
        }
        return false
    }
}
