/*
 * Reports fullscreen off by passing false to the callback when the disposable effect is disposed.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.DisposableEffectResult

class FullscreenChangedDisposable(private val onFullscreenChanged: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onFullscreenChanged(false)
    }
}
