/*
 * Cleanup result for a disposable effect that leaves immersive mode and restores the orientation
 * value it was given; with a null activity the orientation is left unchanged.
 */
package com.example.unitvplusnative.ui.home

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
