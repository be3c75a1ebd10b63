/*
 * Spins a rotation angle 6° every 16 ms until the scope is cancelled, a full turn about every 960
 * ms; the modulo keeps it in [0, 360).
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class SpinnerRotation(
    private val rotation: MutableFloatState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            rotation.floatValue = (rotation.floatValue + 6f) % 360f
            delay(16) // ~60fps
        }
    }
}
