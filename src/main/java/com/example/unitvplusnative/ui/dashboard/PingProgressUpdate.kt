/*
 * Suspend callback that passes each ping time in ms, and that time divided by 200 as progress, to
 * two shared states.
 */
package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.MutableState

class PingProgressUpdate(
    private val pingMs: MutableState<Int>,
    private val progress: MutableState<Float>
) : suspend (Int) -> Unit {
    /**
     * 100 ms gives 0.5; dividing by a float keeps the fraction.
     */
    override suspend fun invoke(ms: Int) {
        setPingMs(pingMs, ms)
        // progress measured against a 200 ms scale
        setProgress(progress, ms / 200f)
    }
}
