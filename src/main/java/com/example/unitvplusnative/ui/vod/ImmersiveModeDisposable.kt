/*
 * Restores the screen when a Compose effect is disposed. It exits immersive mode through the
 * helper, then reapplies the saved requested orientation.
 */
package com.example.unitvplusnative.ui.vod

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.example.unitvplusnative.util.ImmersiveModeHelper

class ImmersiveModeDisposable(
    private val activity: Activity?,
    private val originalOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        ImmersiveModeHelper.exitImmersiveMode(activity)
        activity?.requestedOrientation = originalOrientation
    }
}
