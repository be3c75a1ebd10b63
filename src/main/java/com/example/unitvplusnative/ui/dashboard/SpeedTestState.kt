/*
 * Lists the speed test states: idle, pinging, downloading, uploading, finished.
 */
package com.example.unitvplusnative.ui.dashboard

internal enum class SpeedTestState {
    IDLE, PINGING, DOWNLOADING, UPLOADING, FINISHED
}
