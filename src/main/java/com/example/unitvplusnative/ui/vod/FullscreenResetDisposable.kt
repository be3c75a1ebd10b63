/*
 * On effect disposal, calls the fullscreen callback with false so fullscreen state resets.
 */
package com.example.unitvplusnative.ui.vod

import androidx.compose.runtime.DisposableEffectResult

private class FullscreenResetDisposable(
    private val onFullscreenChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() = onFullscreenChanged(false)
}
