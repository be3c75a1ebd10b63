/*
 * Pointer input handler that runs tap detection with no tap, double-tap, long-press or press
 * callbacks supplied.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures()
}
