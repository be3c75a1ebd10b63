/*
 * Suspend callback that passes each download reading, and that reading divided by 50 as progress,
 * to two shared states.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.MutableState

class DownloadProgressUpdate(
    private val dlMbps: MutableState<Float>,
    private val progress: MutableState<Float>
) : suspend (Float) -> Unit {
    /**
     * 25 Mbps gives 0.5 before setProgress gets it.
     */
    override suspend fun invoke(mbps: Float) {
        setDlMbps(dlMbps, mbps)
        // progress measured against a 50 Mbps scale
        setProgress(progress, mbps / 50f)
    }
}
