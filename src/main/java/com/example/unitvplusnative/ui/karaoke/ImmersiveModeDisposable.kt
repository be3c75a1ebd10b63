package com.example.unitvplusnative.ui.karaoke

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.example.unitvplusnative.util.ImmersiveModeHelper

// Leaves immersive mode and restores the orientation saved before entering it
class ImmersiveModeDisposable(
    private val activity: Activity?,
    private val originalOrientation: Int,
) : DisposableEffectResult {
    /**
     * Called when the owning effect leaves composition or its keys change.
     */
    override fun dispose() {
        ImmersiveModeHelper.exitImmersiveMode(activity)
        // With a null activity the orientation restore is skipped.
        activity?.requestedOrientation = originalOrientation
    }
}
