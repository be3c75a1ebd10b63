package com.example.unitvplusnative.ui.vod

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.example.unitvplusnative.util.ImmersiveModeHelper

public class ImmersiveModeDisposable(private val activity: Activity?, private val originalOrientation: Int) : DisposableEffectResult {
    public override fun dispose() {
        val current = activity
        ImmersiveModeHelper.exitImmersiveMode(current)
        // Orientation is restored after leaving immersive mode, and only when an activity exists.
        current?.setRequestedOrientation(originalOrientation)
    }
}
