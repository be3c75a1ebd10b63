/*
 * Watches raw pointer events and treats each Move as user activity, bumping the shared counter and
 * showing the overlay; presses and releases are ignored. The loop only ends when its coroutine is
 * cancelled.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

class UserActionTracker(
    private val userActionCount: MutableIntState,
    private val isOverlayVisible: MutableState<Boolean>
) {
    // Extension receiver is required: awaitPointerEvent may only be called on the enclosing restricted scope
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Move) {
                userActionCount.intValue++
                if (!isOverlayVisible.value) {
                    isOverlayVisible.value = true
                }
            }
        }
    }
}
