package com.example.unitvplusnative.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer

/**
 * Restarts the player when the network comes back after a loss.
 */
class NetworkReconnectionHelper(context: Context, private val player: ExoPlayer) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lostConnection = false
    // start/stop may each run more than once (lifecycle and dispose); a callback registers only once
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            lostConnection = true
        }

        override fun onAvailable(network: Network) {
            if (!lostConnection) return
            lostConnection = false
            mainHandler.post {
                player.prepare()
                player.play()
            }
        }
    }

    fun start() {
        if (registered) return
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun stop() {
        if (!registered) return
        connectivityManager.unregisterNetworkCallback(callback)
        registered = false
        mainHandler.removeCallbacksAndMessages(null)
    }
}
