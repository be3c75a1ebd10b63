/*
 * Suspend callback that passes each upload reading, and that reading divided by 20 as progress, to
 * two shared states.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.MutableState

class UploadProgressUpdate(
    private val ulMbps: MutableState<Float>,
    private val progress: MutableState<Float>
) : suspend (Float) -> Unit {
    /**
     * 10 Mbps gives 0.5 before setProgress gets it.
     */
    override suspend fun invoke(mbps: Float) {
        setUlMbps(ulMbps, mbps)
        // progress measured against a 20 Mbps scale
        setProgress(progress, mbps / 20f)
    }
}
