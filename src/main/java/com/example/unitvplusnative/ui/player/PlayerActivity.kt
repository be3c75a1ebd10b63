/*
 * Plays one stream URL full screen with a Media3 ExoPlayer inside a Compose screen, and hands the
 * playback position back to the caller as an activity result. onCreate reads the extras written by
 * createIntent and then composes the screen. A one-time effect either resumes the player from
 * ExoPlayerHelper or builds, prepares and listens to a new one. A coroutine saves progress every
 * five seconds, and lifecycle callbacks pause, resume and start or stop the reconnection helper.
 * The exoPlayer field, the Compose state player and lastPosition share the player and its last
 * known position, and each call to finish here sets a result first.
 */
package com.example.unitvplusnative.ui.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.ui.components.CustomPlayerOverlay
import com.example.unitvplusnative.util.ImmersiveModeHelper
import com.example.unitvplusnative.utils.ExoPlayerHelper
import com.example.unitvplusnative.utils.NetworkReconnectionHelper

/**
 * Starts and stops playback itself; on close it returns the playback position in RESULT_POSITION
 * with RESULT_OK, RESULT_NEXT_EPISODE or RESULT_PREV_EPISODE, or RESULT_CANCELED on a playback error.
 */
class PlayerActivity : androidx.fragment.app.FragmentActivity() {

    /**
     * Intent extra keys read in onCreate, plus the result key and codes read by the caller; 101
     * and 102 differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    companion object {
        const val EXTRA_ID = "extra_id"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_STREAM_URL = "extra_stream_url"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_START_POSITION = "extra_start_position"
        const val EXTRA_EPISODE_TITLE = "extra_episode_title"

        const val RESULT_POSITION = "result_position"
        const val RESULT_NEXT_EPISODE = 101
        const val RESULT_PREV_EPISODE = 102

        /**
         * Builds an explicit intent for this activity; episodeTitle is only put when non-null, so
         * getStringExtra returns null in onCreate and the title keeps no suffix.
         */
        fun createIntent(
            context: Context,
            id: String,
            type: String,
            streamUrl: String,
            title: String,
            startPosition: Long,
            episodeTitle: String? = null
        ): Intent {
            return Intent(context, PlayerActivity::class.java).apply {
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_TYPE, type)
                putExtra(EXTRA_STREAM_URL, streamUrl)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_START_POSITION, startPosition)
                if (episodeTitle != null) putExtra(EXTRA_EPISODE_TITLE, episodeTitle)
            }
        }
    }

    /**
     * Set only when this activity builds its own player and cleared on dispose; it stays null
     * while a shared player is reused, so onStart, onStop, onResume and finish do nothing to that
     * player.
     */
    var exoPlayer: ExoPlayer? = null
    /**
     * Exists only alongside a player this activity built, and is started and stopped from the
     * lifecycle callbacks.
     */
    private var networkHelper: NetworkReconnectionHelper? = null
    /**
     * Fallback position for when the player is gone: set on each progress tick with a known
     * duration and on dispose just before release.
     */
    private var lastPosition: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ImmersiveModeHelper.enterImmersiveMode(this)

        // Missing extras fall back to empty strings and a start position of 0.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val startPosition = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val id = intent.getStringExtra(EXTRA_ID) ?: ""
        val type = intent.getStringExtra(EXTRA_TYPE) ?: ""
        val episodeTitle = intent.getStringExtra(EXTRA_EPISODE_TITLE)
        // A "live" type switches to the live configuration, skips the start seek and skips
        // progress saving.
        val isLive = type == "live"

        // finish here goes through the override, so the caller gets RESULT_OK with position 0,
        // since exoPlayer is still null and lastPosition is 0.
        if (streamUrl.isBlank()) {
            android.util.Log.e("PlayerActivity", "streamUrl is blank! Cannot play.")
            android.widget.Toast.makeText(this, "Link de vídeo indisponível ou inválido", android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // For example, "Show" and "Ep 2" give "Show - Ep 2".
        val titleWithEpisode = if (episodeTitle != null) "$title - $episodeTitle" else title

        setContent {
            val settingsRepo = remember { SettingsRepository(this@PlayerActivity) }
            // Loaded once from settings; the overlay's toggle updates this state and saves it.
            var resizeMode by remember { mutableIntStateOf(settingsRepo.getPlayerResizeMode()) }
            var isBuffering by remember { mutableStateOf(false) }
            
            // This is read on every recomposition, but the Unit-keyed effect below runs once, so
            // only the first composition's shared and isReusingPlayer values take effect.
            val shared = ExoPlayerHelper.getSharedPlayer()
            val isReusingPlayer = shared != null
            val player = remember { mutableStateOf<ExoPlayer?>(shared) }

            DisposableEffect(Unit) {
                if (isReusingPlayer && shared != null) {
                    // A shared player that already holds items keeps them, and this stream URL and
                    // start position are then ignored.
                    if (shared.mediaItemCount == 0 && streamUrl.isNotBlank()) {
                        val mediaItem = MediaItem.fromUri(streamUrl)
                        shared.setMediaItem(mediaItem)
                        if (!isLive && startPosition > 0L) shared.seekTo(startPosition)
                        shared.prepare()
                    }
                    // No listener is added in this branch, so end and error events from a shared
                    // player neither close the activity nor update isBuffering.
                    shared.playWhenReady = true
                    shared.play()
                    player.value = shared
                } else {
                    if (streamUrl.isBlank()) { finish(); return@DisposableEffect onDispose {} }

                    val newPlayer = ExoPlayerHelper.createOptimizedPlayer(this@PlayerActivity)
                    
                    // Keeps live playback 8 s behind the live edge, within 5 to 15 s; equal min
                    // and max speeds of 1.0 stop the player from changing speed to correct drift.
                    val liveConfig = if (isLive) {
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(8000L)
                            .setMinOffsetMs(5000L)    
                            .setMaxOffsetMs(15000L)   
                            .setMinPlaybackSpeed(1.0f)
                            .setMaxPlaybackSpeed(1.0f)
                            .build()
                    } else null

                    // Live streams are forced to the HLS MIME type; for other content the type is
                    // left null so it is inferred from the URI.
                    val mediaItem = MediaItem.Builder()
                        .setUri(streamUrl)
                        .setMimeType(if (isLive) MimeTypes.APPLICATION_M3U8 else null)
                        .apply { if (liveConfig != null) setLiveConfiguration(liveConfig) }
                        .build()

                    newPlayer.setMediaItem(mediaItem)
                    // The seek comes before prepare, so loading begins at the resume point; it is
                    // skipped for live or a start position of 0.
                    if (!isLive && startPosition > 0L) newPlayer.seekTo(startPosition)
                    newPlayer.prepare()
                    newPlayer.playWhenReady = true

                    val listener = object : androidx.media3.common.Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            // Drives the Compose spinner, because PlayerView's own indicator is
                            // turned off.
                            isBuffering = playbackState == androidx.media3.common.Player.STATE_BUFFERING
                            if (playbackState == androidx.media3.common.Player.STATE_ENDED) {
                                val pos = newPlayer.currentPosition
                                val dur = newPlayer.duration
                                // Auto-advance needs a series with more than 3 s played and a
                                // duration over 5 s. An unknown duration is negative and fails the
                                // check, so the activity then closes with RESULT_OK. The next
                                // episode is returned with position 0.
                                if (type == "series" && pos > 3000L && dur > 5000L) {
                                    val next = Intent().apply {
                                        putExtra(RESULT_POSITION, 0L)
                                    }
                                    setResult(RESULT_NEXT_EPISODE, next)
                                    // The override below would replace this result with RESULT_OK
                                    super@PlayerActivity.finish()
                                } else {
                                    // finish is the override, which replaces this plain result
                                    // with RESULT_OK plus the position.
                                    setResult(RESULT_OK)
                                    finish()
                                }
                            }
                        }
                        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                            android.util.Log.e("PlayerActivity", "Playback error: ${error.message}", error)
                            setResult(RESULT_CANCELED)
                            // The override below would replace this result with RESULT_OK
                            super@PlayerActivity.finish()
                        }
                    }
                    newPlayer.addListener(listener)
                    exoPlayer = newPlayer
                    player.value = newPlayer
                    // Bound to this player; it is only started later by ON_START or onResume.
                    networkHelper = NetworkReconnectionHelper(this@PlayerActivity, newPlayer)
                }

                // Only a player this activity built is released, and its position is saved first
                // so finish can still report it; a shared player is left as it is.
                onDispose {
                    if (!isReusingPlayer) {
                        lastPosition = exoPlayer?.currentPosition ?: 0L
                        networkHelper?.stop()
                        exoPlayer?.release()
                        exoPlayer = null
                        player.value = null
                        networkHelper = null
                    }
                }
            }

            // Progress tracking
            val currentPlayer = player.value
            // Keyed on the current player, so the loop restarts when the player changes and is
            // cancelled when the composition leaves.
            LaunchedEffect(currentPlayer) {
                if (player.value == null || isLive) return@LaunchedEffect
                val historyManager = HistoryManager.getInstance(this@PlayerActivity)
                while (true) {
                    kotlinx.coroutines.delay(5000)
                    // continue still waits the next 5 s before checking again.
                    val p = player.value ?: continue
                    val dur = p.duration; val pos = p.currentPosition
                    // Skips unknown (negative) or zero durations, so neither history nor
                    // lastPosition is updated until the length is known.
                    if (dur > 0) {
                        historyManager.updatePlaybackPosition(id, type, pos, dur, streamUrl, episodeTitle)
                        lastPosition = pos
                    }
                }
            }

            // Lifecycle
            val lifecycleOwner = LocalLifecycleOwner.current
            // Re-registered whenever the player changes. Unlike the activity's onStart and onStop,
            // which go through exoPlayer, this observer also plays and pauses a reused shared
            // player.
            DisposableEffect(lifecycleOwner, player.value) {
                val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    when (event) {
                        androidx.lifecycle.Lifecycle.Event.ON_START -> { networkHelper?.start(); player.value?.play() }
                        androidx.lifecycle.Lifecycle.Event.ON_STOP -> { networkHelper?.stop(); player.value?.pause() }
                        else -> {}
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            // Guarda de 600ms: o botão voltar só fecha a Activity depois desse intervalo
            val canClose = remember { mutableStateOf(false) }
            // Only onClose checks this flag; next, previous and the player listener close without
            // waiting.
            LaunchedEffect(Unit) {
                kotlinx.coroutines.delay(600)
                canClose.value = true
            }

            // UI
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {

                // PlayerView, overlay e indicador de buffering só aparecem quando há player
                val currentPlayerValue = player.value
                if (currentPlayerValue != null) {
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                // The factory runs once with the player at that time; the update
                                // block reattaches it and applies resizeMode on later
                                // recompositions.
                                this.player = player.value
                                useController = false
                                this.resizeMode = resizeMode
                                // The built-in controls and buffering view are off; the overlay
                                // and the spinner below replace them.
                                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // Keeps the PlayerView from taking focus.
                                isFocusable = false
                                isFocusableInTouchMode = false
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { pv ->
                            if (pv.player != player.value) pv.player = player.value
                            pv.resizeMode = resizeMode
                        }
                    )

                    // onClose returns RESULT_OK through the override. onNext and onPrevious call
                    // super.finish so their own result codes are not replaced.
                    CustomPlayerOverlay(
                        exoPlayer = currentPlayerValue,
                        title = titleWithEpisode,
                        onClose = { if (canClose.value) finish() },
                        onNext = {
                            val next = Intent().apply { 
                                // Falls back to lastPosition once the player has been released.
                                putExtra(RESULT_POSITION, player.value?.currentPosition ?: lastPosition)
                            }
                            setResult(RESULT_NEXT_EPISODE, next)
                            super.finish()
                        },
                        onPrevious = {
                            val prev = Intent().apply {
                                putExtra(RESULT_POSITION, player.value?.currentPosition ?: lastPosition)
                            }
                            setResult(RESULT_PREV_EPISODE, prev)
                            super.finish()
                        },
                        resizeMode = resizeMode,
                        onToggleResizeMode = { mode ->
                            resizeMode = mode
                            settingsRepo.setPlayerResizeMode(mode)
                        }
                    )

                    // Indicador de Buffering
                    if (isBuffering) {
                        // Remembered inside the buffering branch, so it resets each time buffering
                        // starts again. 12° every 16 ms gives 30 steps, or about 480 ms per turn,
                        // and the reset keeps the angle in [0, 360).
                        var rotation by remember { mutableStateOf(0f) }
                        LaunchedEffect(Unit) {
                            while (true) {
                                rotation += 12f
                                if (rotation >= 360f) rotation = 0f
                                kotlinx.coroutines.delay(16)
                            }
                        }
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Carregando",
                                modifier = Modifier.size(80.dp).graphicsLayer { rotationZ = rotation },
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Only a player this activity built has a helper to restart; the reuse path leaves
        // exoPlayer null.
        if (exoPlayer != null) networkHelper?.start()
    }

    override fun onPause() {
        super.onPause()
        networkHelper?.stop()
    }

    override fun onStart() {
        super.onStart()
        // A player that went idle, for example after an error, must be prepared again before play
        // can load media.
        if (exoPlayer?.playbackState == Player.STATE_IDLE) exoPlayer?.prepare()
        exoPlayer?.play()
    }

    override fun onStop() {
        super.onStop()
        exoPlayer?.pause()
    }

    /**
     * Always reports RESULT_OK with the current position, or with lastPosition once the player is
     * gone. Paths that need another code call super.finish directly so this result does not
     * replace theirs.
     */
    override fun finish() {
        val intent = Intent().apply {
            val pos = exoPlayer?.currentPosition ?: lastPosition
            putExtra(RESULT_POSITION, pos)
        }
        setResult(RESULT_OK, intent)
        super.finish()
    }
}
