/*
 * Draws a full-screen control overlay over an ExoPlayer for TV remotes and touch screens, and
 * keeps its on-screen state in step with the player. CustomPlayerOverlay keeps all its state in
 * remembered values. A one-second poll and a playback-state listener read from the player, while
 * key, tap and slider handlers write to it and bump a user-action counter that restarts the
 * four-second auto-hide timer. Slider seeks are debounced through a pending target, double taps
 * seek ten seconds directly, and single taps or the resize button hand the next resize mode to the
 * caller, who passes it back as resizeMode. PlayerOverlayContent lays out another control panel
 * whose state lives entirely in holders owned by its caller, and the private helpers below update
 * those holders, seek, toggle playback and format times.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows the overlay for exoPlayer and reacts to remote keys, touches and slider drags. resizeMode
 * is owned by the caller: the overlay only proposes the next value through onToggleResizeMode, and
 * the label and indicator change once the caller recomposes with the new mode. When
 * onToggleResizeMode is null, the taps and the button still flash the indicator but the mode stays
 * the same. onClose runs from the close button and from Back, Escape or Menu while the controls
 * are hidden. onNext and onPrevious are called from the skip buttons, and any exceptions they
 * throw are swallowed.
 */
@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun CustomPlayerOverlay(
    exoPlayer: ExoPlayer,
    title: String,
    onClose: () -> Unit,
    onNext: () -> Unit = {},
    onPrevious: () -> Unit = {},
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
    onToggleResizeMode: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Starts true so the controls are shown when the player opens. Most effects below are keyed on
    // it, so every flip restarts the auto-hide timer, the progress poll, the focus hand-off and
    // the background focus return.
    var isOverlayVisible by remember { mutableStateOf(true) }
    // Only changes of this counter matter, never its value. It is a key of the auto-hide effect,
    // so any increment (key, tap, slider move, resize) cancels the running four-second delay and
    // starts a new one.
    var userActionCount by remember { mutableIntStateOf(0) }
    // These three start from a snapshot of the player and are refreshed by the one-second poll.
    // Duration is clamped at zero because ExoPlayer reports an unknown duration as a negative
    // value.
    var isPlaying by remember { mutableStateOf(exoPlayer.isPlaying) }
    var currentPosition by remember { mutableStateOf(exoPlayer.currentPosition) }
    var duration by remember { mutableStateOf(exoPlayer.duration.coerceAtLeast(0L)) }
    // Non-null only while a slider seek is waiting out its debounce. While it is set, the slider
    // and the elapsed-time label show it instead of currentPosition, and the poll leaves
    // currentPosition untouched so the thumb does not jump back under the user.
    var seekTargetPosition by remember { mutableStateOf<Long?>(null) }
    // Seeded from the current playback state and afterwards written only by the player listener
    // below. It decides whether the small spinner appears in the top bar.
    var isBuffering by remember { mutableStateOf(exoPlayer.playbackState == Player.STATE_BUFFERING) }
    // Set true by the resize button and by a confirmed single tap. The first effect below turns it
    // off again after 2.2 seconds.
    var showModeIndicator by remember { mutableStateOf(false) }
    
    var overlayFocused by remember { mutableStateOf(false) }
    // True while focus sits on the overlay control box or any control inside it (hasFocus, not
    // isFocused). The outer key handler reads it: Enter or Center toggles playback only when it is
    // false, and otherwise the key is left to the focused control.
    var controlsFocused by remember { mutableStateOf(false) }
    // Drives the slider's highlight colours for the thumb and the active track.
    var isSeekBarFocused by remember { mutableStateOf(false) }
    // Holds "PLAY" or "PROGRESS" from the key press that reveals the hidden overlay until the
    // matching control can take focus. The focus effect then clears it back to null.
    var pendingFocusTarget by remember { mutableStateOf<String?>(null) }

    // The outer Box's requester. The background is where focus rests while the controls are
    // hidden, and several effects pull focus back here. requestFocus throws if the node is not
    // attached, which is why each call is wrapped in try/catch.
    val backgroundFocusRequester = remember { FocusRequester() }
    val progressBarFocusRequester = remember { FocusRequester() }
    val playButtonFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    val nextFocusRequester = remember { FocusRequester() }
    val previousFocusRequester = remember { FocusRequester() }
    val resizeFocusRequester = remember { FocusRequester() }
    
    // Hide mode indicator after delay
    LaunchedEffect(showModeIndicator, resizeMode) {
        // Also keyed on resizeMode, so each real mode change restarts the 2.2 second countdown.
        // Example: modes changed at 0 ms and 1000 ms hide the indicator at 3200 ms. If the caller
        // does not change resizeMode, showModeIndicator is already true, nothing restarts, and the
        // indicator hides at 2200 ms.
        if (showModeIndicator) {
            delay(2200)
            showModeIndicator = false
        }
    }
    
    // Set up Player Listeners to detect buffering
    DisposableEffect(exoPlayer) {
        // Only playback-state changes are watched; isPlaying and position come from the poll loop
        // instead. STATE_BUFFERING sets the flag and any other state clears it.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                isBuffering = (state == Player.STATE_BUFFERING)
            }
        }
        exoPlayer.addListener(listener)
        // Keyed on exoPlayer, so a new player instance removes the listener from the old player
        // before a fresh listener is attached to the new one.
        onDispose {
            exoPlayer.removeListener(listener)
        }
    }
    
    // Background Focus Trap
    LaunchedEffect(Unit) {
        // Runs once after the first composition. Together with the immediate request at the end of
        // this function, the background is asked for focus twice, the second time 150 ms later. A
        // failed request is ignored.
        delay(150)
        try {
            backgroundFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }
    
    // Once the overlay is shown, move focus to the control requested by the
    // key that revealed it, then clear the request.
    LaunchedEffect(isOverlayVisible, pendingFocusTarget) {
        // Runs only when the overlay is visible and a target is pending; both are keys, so setting
        // either one restarts it. The 50 ms wait lets the AnimatedVisibility content compose and
        // attach the requesters, because a request to an unattached requester throws and is
        // swallowed.
        if (!isOverlayVisible || pendingFocusTarget == null) return@LaunchedEffect
        delay(50)
        try {
            if (pendingFocusTarget == "PLAY") {
                playButtonFocusRequester.requestFocus()
            } else if (pendingFocusTarget == "PROGRESS") {
                progressBarFocusRequester.requestFocus()
            }
        } catch (e: Exception) {}
        // Cleared even when the request failed, so the next reveal sets the target again from null
        // and this effect fires anew.
        pendingFocusTarget = null
    }
    
    // Auto-hide after 4s of playback; every user action bumps
    // `userActionCount`, which restarts the timer.
    LaunchedEffect(isOverlayVisible, isPlaying, userActionCount) {
        // While paused, the overlay never hides on its own. Example: playing with no input hides
        // it 4000 ms after it appeared, but a slider move at 3000 ms bumps userActionCount and
        // pushes the hide to 7000 ms.
        if (isOverlayVisible && isPlaying) {
            delay(4000)
            isOverlayVisible = false
            try { backgroundFocusRequester.requestFocus() } catch (e: Exception) {}
        }
    }
    
    // Every hide (timer, Back, H key or close button) reaches this branch. After 500 ms, focus is
    // pulled back to the background so it does not remain on a control inside the fading overlay.
    LaunchedEffect(isOverlayVisible) {
        if (!isOverlayVisible) {
            delay(500)
            try { backgroundFocusRequester.requestFocus() } catch (e: Exception) {}
        }
    }
    
    // Sync progress every 1s; the loop restarts whenever playback state or
    // overlay visibility changes. The position is left alone while a seek is pending.
    LaunchedEffect(isPlaying, isOverlayVisible) {
        // The loop runs until the effect is cancelled by a change of isPlaying or
        // isOverlayVisible. Because the loop itself writes isPlaying, it restarts whenever
        // playback starts or stops, which polls again at once instead of waiting out the second.
        while (isActive) {
            if (seekTargetPosition == null) {
                currentPosition = exoPlayer.currentPosition
            }
            // Duration and play state are refreshed even during a pending seek; only the position
            // is held.
            duration = exoPlayer.duration.coerceAtLeast(0L)
            isPlaying = exoPlayer.isPlaying
            delay(1000)
        }
    }
    
    // Debounced seek: `exoPlayer.seekTo(...)` runs only after `seekTargetPosition`
    // has stayed unchanged for 350ms. A newer target restarts this effect and
    // cancels the pending seek.
    LaunchedEffect(seekTargetPosition) {
        // Null means there is nothing to seek. Setting the target back to null at the end also
        // restarts this effect, which then returns at once. Example: slider moves to 60000 and
        // 62000 within 350 ms cancel the first run, and only seekTo(62000) reaches the player.
        val target = seekTargetPosition ?: return@LaunchedEffect
        delay(350)
        try {
            // A failing seek is ignored; the target is still copied into currentPosition below.
            exoPlayer.seekTo(target)
        } catch (e: Exception) {}
        // Clearing the target lets the slider and time label fall back to currentPosition, set to
        // the target so they do not jump back before the poll updates it again.
        currentPosition = target
        seekTargetPosition = null
    }
    
    // Touch click handler to toggle overlay
    Box(
        modifier = modifier
            .fillMaxSize()
            .focusable()
            .focusRequester(backgroundFocusRequester)
            .onFocusChanged { overlayFocused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Bump userActionCount so the auto-hide timer restarts, then toggle.
                userActionCount++
                isOverlayVisible = !isOverlayVisible
            }
            .pointerInput(Unit) {
                // Reveal handler, keyed on Unit so it lives for the whole composition and reads
                // isOverlayVisible fresh on each event. On the default Main pass, it sees events
                // after the tap-gesture handler further down the chain and before the clickable
                // higher up.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            // Only a press on hidden controls is handled here. A press on visible
                            // controls passes through untouched, leaving the tap-gesture handler's
                            // decision in force.
                            if (!isOverlayVisible) {
                                isOverlayVisible = true
                                userActionCount++
                                // Only the *initial* tap revives the overlay: swallow the event.
                                event.changes.forEach { it.consume() }
                            }
                        } else if (event.type == PointerEventType.Release) {
                            // Every release is consumed, whether the overlay is visible or not, so
                            // the clickable earlier in the chain sees a consumed up and does not
                            // turn the touch into a toggle.
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            }
            .pointerInput(resizeMode) {
                // Detects single and double taps while the overlay is visible. It is keyed on
                // resizeMode because the single-tap job proposes resizeMode + 1 from the captured
                // parameter. A mode change restarts this block, which resets the tap state and,
                // through the coroutineScope, cancels any pending job.
                coroutineScope {
                    // State of the last completed tap, local to this run: its release time, and
                    // whether its single-tap action is still waiting in pendingSingleTapJob.
                    var lastTapTime = 0L
                    var singleTapPending = false
                    var pendingSingleTapJob: Job? = null

                    awaitPointerEventScope {
                        while (true) {
                            val downEvent = awaitPointerEvent()
                            if (downEvent.type != PointerEventType.Press) {
                                continue
                            }

                            val down = downEvent.changes.firstOrNull() ?: continue
                            // Only the first pointer of the press is tracked; a change that is not
                            // pressed is skipped.
                            if (!down.pressed) continue
                            // A press on hidden controls only reveals them (handler above, which
                            // sees the press after this one).
                            if (!isOverlayVisible) continue

                            // Waits up to 400 ms for the same pointer id to lift. Changes from
                            // other pointers and moves of this one are skipped, and a press held
                            // longer than that returns null.
                            val upEvent = withTimeoutOrNull(400) {
                                var event: PointerEvent? = null
                                while (event == null) {
                                    val incoming = awaitPointerEvent()
                                    val matched = incoming.changes.any {
                                        it.id == down.id && !it.pressed
                                    }
                                    if (matched) event = incoming
                                }
                                event
                            }

                            // This event is consumed so the outer clickable does not fire alongside.
                            upEvent?.changes?.forEach { it.consume() }
                            downEvent.changes.forEach { it.consume() }

                            // A press held past 400 ms is treated as neither tap. It also clears
                            // singleTapPending, so a single-tap job still waiting from an earlier
                            // tap finds the flag false and does nothing.
                            if (upEvent == null) {
                                singleTapPending = false
                                lastTapTime = 0L
                                continue
                            }

                            // Tap times are measured at release, not at press.
                            val now = System.currentTimeMillis()
                            // Double tap: the second release came while the first tap's job had
                            // not yet fired. The job clears singleTapPending after 200 ms, so that
                            // wait sets the window in practice. Example: releases at 0 ms and 150
                            // ms seek. Releases at 0 ms and 300 ms toggle the resize mode at 200
                            // ms, and the second tap then starts a new single tap.
                            if (singleTapPending && now - lastTapTime <= 450L) {
                                pendingSingleTapJob?.cancel()
                                singleTapPending = false

                                // The tap position is compared with the middle of this Box's
                                // width, so the left half seeks back and the right half seeks
                                // forward.
                                val isLeftSide = down.position.x < (size.width / 2f)
                                if (isLeftSide) {
                                    // Ten seconds back, clamped at 0; for example, at 7000 ms the
                                    // target is 0. These seeks call seekTo directly, skipping the
                                    // slider debounce, and set currentPosition so the slider moves
                                    // before the next poll.
                                    val target = (exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L)
                                    exoPlayer.seekTo(target)
                                    currentPosition = target
                                } else {
                                    // A non-positive duration means the length is unknown, so the
                                    // forward seek is not clamped. Example: at 95000 ms of 100000
                                    // ms, the target is 100000.
                                    val maxDuration = exoPlayer.duration
                                    val target = if (maxDuration > 0) {
                                        (exoPlayer.currentPosition + 10_000L).coerceAtMost(maxDuration)
                                    } else {
                                        exoPlayer.currentPosition + 10_000L
                                    }
                                    exoPlayer.seekTo(target)
                                    currentPosition = target
                                }

                                userActionCount++
                            } else {
                                // First tap: remember it and schedule its action 200 ms later. The
                                // job is launched in the coroutineScope of this pointerInput
                                // block, so restarting the block cancels it.
                                singleTapPending = true
                                lastTapTime = now
                                pendingSingleTapJob?.cancel()
                                pendingSingleTapJob = launch {
                                    delay(200L)
                                    if (singleTapPending) {
                                        // Proposes the next mode with (resizeMode + 1) % 5,
                                        // cycling through the five values 0 to 4; for example,
                                        // mode 4 becomes 0. The indicator is shown even when the
                                        // callback is null.
                                        onToggleResizeMode?.invoke((resizeMode + 1) % 5)
                                        showModeIndicator = true
                                        userActionCount++
                                        singleTapPending = false
                                    }
                                }
                            }
                        }
                    }
                }
            }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                
                // This preview handler runs on the way down from the root to the focused node, so
                // it sees every key before the slider or any button inside this Box. Only KeyDown
                // events get this far. Returning true stops the key, and false lets the focused
                // control handle it.
                when (keyEvent.key) {
                    Key.DirectionUp -> {
                        if (!isOverlayVisible) {
                            // Held keys repeat with a repeatCount above 0. Only the first press
                            // reveals the controls, yet every repeat is consumed, so a held Up
                            // does not move focus as the controls appear. Up asks for focus on the
                            // play button.
                            if (keyEvent.nativeKeyEvent.repeatCount == 0) {
                                isOverlayVisible = true
                                userActionCount++
                                pendingFocusTarget = "PLAY"
                            }
                            return@onPreviewKeyEvent true
                        }
                        false
                    }
                    // Same as Up, but the reveal sends focus to the progress slider. While the
                    // controls are visible, both keys return false and are left to the focused
                    // control.
                    Key.DirectionDown -> {
                        if (!isOverlayVisible) {
                            if (keyEvent.nativeKeyEvent.repeatCount == 0) {
                                isOverlayVisible = true
                                userActionCount++
                                pendingFocusTarget = "PROGRESS"
                            }
                            return@onPreviewKeyEvent true
                        }
                        false
                    }
                    // Unlike Up and Down, there is no repeat check here: every press on hidden
                    // controls reveals them, bumps the timer and targets the slider.
                    Key.DirectionLeft, Key.DirectionRight, Key.DirectionCenter, Key.Enter -> {
                        if (!isOverlayVisible) {
                            isOverlayVisible = true
                            userActionCount++
                            pendingFocusTarget = "PROGRESS"
                            return@onPreviewKeyEvent true
                        }
                        
                        // If overlay is visible, let the slider and buttons
                        // handle left/right themselves
                        when (keyEvent.key) {
                            Key.DirectionCenter, Key.Enter -> {
                                try {
                                    when {
                                        // A control has focus, so return false and let the key
                                        // reach that control, for example the slider's own
                                        // handler, which toggles playback itself.
                                        controlsFocused -> { false }
                                        else -> {
                                            // No control has focus: toggle play/pause
                                            exoPlayer.playWhenReady = !exoPlayer.playWhenReady
                                            return@onPreviewKeyEvent true
                                        }
                                    }
                                } catch (e: Exception) {
                                    return@onPreviewKeyEvent false
                                }
                                false
                            }
                            else -> false // Let DirectionLeft/Right naturally bubble to the focused Slider/Button
                        }
                    }
                    // H toggles visibility from any state and restarts the timer. After hiding,
                    // the effect on isOverlayVisible returns focus to the background.
                    Key.H -> {
                        isOverlayVisible = !isOverlayVisible
                        userActionCount++
                        true
                    }
                    // Two presses are needed to leave: the first hides visible controls, and the
                    // second, on hidden controls, calls onClose. The hide does not bump
                    // userActionCount.
                    Key.Escape, Key.Back, Key.Menu -> {
                        if (isOverlayVisible) {
                            isOverlayVisible = false
                            return@onPreviewKeyEvent true
                        } else {
                            onClose()
                            true
                        }
                    }
                    // Play/pause keys toggle playWhenReady whether or not the controls are
                    // showing, and without touching the timer counter. The play icon catches up at
                    // the next poll.
                    Key.P, Key.MediaPlayPause -> {
                        exoPlayer.playWhenReady = !exoPlayer.playWhenReady
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Main Control Overlay Container
        AnimatedVisibility(
            visible = isOverlayVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Inner control box. Its hasFocus feeds controlsFocused, and the 60% black background
            // dims the video behind the controls while they are shown.
            Box(
                Modifier
                    .fillMaxSize()
                    .onFocusChanged { controlsFocused = it.hasFocus }
                    .focusProperties {
                        // Keep directional focus inside the overlay
                        exit = { 
                            if (it == FocusDirection.Up || it == FocusDirection.Down || it == FocusDirection.Left || it == FocusDirection.Right) {
                                FocusRequester.Cancel
                            } else FocusRequester.Default 
                        }
                    }
                    .background(Color.Black.copy(alpha = 0.6f))
            ) {
                // Top Bar (Title & Actions)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .focusable(false),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black.copy(alpha = 0.45f))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = title,
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    
                    Spacer(modifier = Modifier.width(12.dp))
                    
                    // Buffering indicator
                    if (isBuffering) {
                        // Shown beside the close button only while isBuffering is true.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                    }
                    
                    // Close hides the overlay and moves focus to the background before calling
                    // onClose, so focus is already off this button when onClose runs.
                    IconButton(
                        onClick = {
                            // Hide the overlay first.
                            isOverlayVisible = false
                            
                            // Move focus to the background before closing.
                            try {
                                backgroundFocusRequester.requestFocus()
                            } catch (e: Exception) { }


                            onClose()
                        },
                        modifier = Modifier
                            .focusRequester(closeFocusRequester)
                            .size(40.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }

                // Center Playback Controls!
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .focusable(false),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Previous Button
                    Surface(
                        onClick = {
                            try {
                                // Exceptions thrown by onPrevious are caught and dropped. Neither
                                // skip button bumps userActionCount, so the auto-hide countdown
                                // keeps running.
                                onPrevious()
                            } catch (e: Exception) {}
                        },
                        modifier = Modifier
                            .focusRequester(previousFocusRequester)
                            .size(56.dp),
                        shape = ClickableSurfaceDefaults.shape(CircleShape),
                        colors = ClickableSurfaceDefaults.colors(
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                            containerColor = Color.White.copy(alpha = 0.12f),
                            contentColor = Color.White
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Icon(Icons.Default.SkipPrevious, "Previous", Modifier.size(28.dp))
                        }
                    }
                    
                    // Main Play/Pause Button
                    Surface(
                        onClick = {
                            exoPlayer.playWhenReady = !exoPlayer.playWhenReady
                        },
                        modifier = Modifier
                            .focusRequester(playButtonFocusRequester)
                            .size(72.dp),
                        shape = ClickableSurfaceDefaults.shape(CircleShape),
                        colors = ClickableSurfaceDefaults.colors(
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                            containerColor = Color.White.copy(alpha = 0.15f),
                            contentColor = Color.White
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.15f)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            // isPlaying is copied from the player only by the poll loop. After
                            // playWhenReady is toggled, this icon changes at the next poll, up to
                            // about a second later.
                            Icon(
                                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "Play/Pause",
                                modifier = Modifier.size(38.dp)
                            )
                        }
                    }
                    
                    // Next Button
                    Surface(
                        onClick = {
                            try {
                                onNext()
                            } catch (e: Exception) {}
                        },
                        modifier = Modifier
                            .focusRequester(nextFocusRequester)
                            .size(56.dp),
                        shape = ClickableSurfaceDefaults.shape(CircleShape),
                        colors = ClickableSurfaceDefaults.colors(
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                            containerColor = Color.White.copy(alpha = 0.12f),
                            contentColor = Color.White
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                            Icon(Icons.Default.SkipNext, "Next", Modifier.size(28.dp))
                        }
                    }
                }

                // Bottom Bar (Progress & Resize Mode)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Progress Slider
                    Slider(
                        value = seekTargetPosition?.toFloat() ?: currentPosition.toFloat(),
                        onValueChange = { newPosition ->
                            // Only updates the visual target. Actual seeking
                            // will be triggered by the cancellable LaunchedEffect
                            // `seekTargetPosition` once the thumb has been
                            // stationary for 350ms.
                            seekTargetPosition = newPosition.toLong()
                            userActionCount++
                        },
                        valueRange = 0f..(duration.coerceAtLeast(1L).toFloat()),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(progressBarFocusRequester)
                            .onFocusChanged { isSeekBarFocused = it.isFocused }
                            .focusProperties {
                                // Keep focus on the slider in every direction
                                exit = { direction ->
                                    when (direction) {
                                        FocusDirection.Left,
                                        FocusDirection.Right,
                                        FocusDirection.Down,
                                        FocusDirection.Up -> { FocusRequester.Cancel }
                                        else -> { FocusRequester.Default }
                                    }
                                }
                            }
                            .onPreviewKeyEvent { keyEvent ->
                                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                
                                when (keyEvent.key) {
                                    // Up and Down are not consumed here, yet the exit rule above
                                    // cancels them, so focus stays on the slider. The outer Box's
                                    // handler has already passed them on, because the controls are
                                    // visible.
                                    Key.DirectionUp, Key.DirectionDown -> false
                                    Key.DirectionLeft, Key.DirectionRight -> {
                                        false // Let Slider handle it
                                    }
                                    // Reached only after the outer Box's preview handler let the
                                    // key pass, which it does because controlsFocused is true
                                    // while the slider has focus. Enter or Center on the slider
                                    // toggles playback and stops the key, so the Slider itself
                                    // never sees it.
                                    Key.Enter, Key.DirectionCenter -> {
                                        exoPlayer.playWhenReady = !exoPlayer.playWhenReady
                                        true
                                    }
                                    else -> false
                                }
                            },
                        colors = SliderDefaults.colors(
                            thumbColor = if (isSeekBarFocused) Color(0xFF0969da) else Color.White,
                            activeTrackColor = if (isSeekBarFocused) Color(0xFF0969da) else Color.White,
                            inactiveTrackColor = Color.White.copy(alpha = 0.3f)
                        )
                    )
                    
                    // Time Display
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Shows the pending seek target while one exists, so the label follows the
                        // thumb during a drag instead of showing the player's old position.
                        Text(
                            text = formatTime(seekTargetPosition ?: currentPosition),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                        Text(
                            text = formatTime(duration),
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                    
                    // Resize Mode Button
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The resize button uses the same (resizeMode + 1) % 5 step as a single
                        // tap: mode 2 becomes 3, and mode 4 wraps to 0. It also restarts the
                        // auto-hide timer and flashes the centre indicator.
                        Surface(
                            onClick = {
                                // Cycle to the next resize mode
                                val nextMode = (resizeMode + 1) % 5
                                onToggleResizeMode?.invoke(nextMode)
                                showModeIndicator = true
                                userActionCount++
                            },
                            modifier = Modifier.focusRequester(resizeFocusRequester),
                            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                            colors = ClickableSurfaceDefaults.colors(
                                focusedContainerColor = Color.White,
                                focusedContentColor = Color.Black,
                                containerColor = Color.White.copy(alpha = 0.15f),
                                contentColor = Color.White
                            ),
                            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.AspectRatio,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Modes without a name of their own in getResizeModeLabel show
                                // "Tela".
                                Text(
                                    text = getResizeModeLabel(resizeMode),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                    }

                }

                // Mode indicator (hidden again by the showModeIndicator effect)
                AnimatedVisibility(
                    visible = showModeIndicator,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 32.dp)
                        .zIndex(5f)
                ) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        colors = SurfaceDefaults.colors(
                            containerColor = Color.Black.copy(alpha = 0.65f),
                            contentColor = Color.White
                        )
                    ) {
                        // Repeats the current mode's short label. It reflects a new mode only once
                        // the caller passes it back as resizeMode.
                        Text(
                            text = "Modo Vídeo: ${getResizeModeLabel(resizeMode)}",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }

    // Give the background initial focus as soon as the overlay is composed
    LaunchedEffect(Unit) {
        // Asks for background focus right after the first composition, before the 150 ms request
        // near the top; failures are ignored.
        try {
            backgroundFocusRequester.requestFocus()
        } catch (e: Exception) {}
    }
}

/**
 * Builds a TV control panel in which every piece of state is a MutableState, MutableIntState or
 * FocusRequester handed in by the caller, so the caller can read and reset it. Clicks, focus
 * changes and key handlers write back through those holders, bump interactionTick and set
 * controlsVisible when a control gains focus. It extends AnimatedVisibilityScope, so it can only
 * be called with such a receiver, for example inside an AnimatedVisibility content block.
 */
@Composable
private fun AnimatedVisibilityScope.PlayerOverlayContent(
    player: ExoPlayer,
    onBack: () -> Unit,
    title: String,
    onAspectChange: ((Int) -> Unit)?,
    aspectMode: Int,
    interactionTick: MutableIntState,
    showAspectLabel: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    seekBarRequester: FocusRequester,
    seekBarFocused: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    seekKeyTargetRequester: FocusRequester,
    // The pending focus target ("PLAY"/"PROGRESS") that the key handlers below set.
    pendingFocusTarget: MutableState<String?>,
    positionState: MutableState<Long>,
    durationState: MutableState<Long>,
    anyControlFocused: MutableState<Boolean>,
    forwardRequester: FocusRequester,
    playRequester: FocusRequester,
    rewindRequester: FocusRequester,
    previousRequester: FocusRequester,
    nextRequester: FocusRequester,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    playingState: MutableState<Boolean>,
    seekPreviewState: MutableState<Long?>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
    ) {
        // ── Top Bar ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // remember keyed on onBack keeps the same click lambda across recompositions until
                // the callback changes.
                val backClick = remember(onBack) {
                    {
                        onBack()
                    }
                }
                TouchFriendlyTvSurface(
                    onClick = backClick,
                    modifier = Modifier.size(38.dp),
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(24.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Black.copy(alpha = 0.45f),
                        contentColor = Color.White
                    )
                ) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (onAspectChange != null) {
                    // The aspect button appears only when onAspectChange is supplied; without it,
                    // the mode cannot be changed from this panel.
                    val screenModeLabel = getResizeModeLabel(aspectMode)
                    // Keyed on aspectMode so the click always passes the current mode, not the one
                    // from the first composition. cycleAspectMode also gets interactionTick
                    // and showAspectLabel, which drive the centre label.
                    val aspectClick = remember(aspectMode, onAspectChange) {
                        {
                            cycleAspectMode(aspectMode, onAspectChange, interactionTick, showAspectLabel)
                        }
                    }
                    TouchFriendlyTvSurface(
                        onClick = aspectClick,
                        modifier = Modifier.height(38.dp),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(20.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = Color(0xFF1E262C).copy(alpha = 0.9f),
                            contentColor = Color.White
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(imageVector = Icons.Default.AspectRatio, contentDescription = "Modo de Tela", modifier = Modifier.size(18.dp), tint = Color(0xFF00B8B4))
                            Text(text = screenModeLabel, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                CastButton(title = title, modifier = Modifier.size(38.dp))
            }
        }

        // Aspect mode label
        AnimatedVisibility(
            visible = showAspectLabel.value,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Long label for the centre indicator. Any mode other than fit, fill or zoom is
            // described as "Ajustar" here, while the top-bar button labels it "Tela".
            val label = when (aspectMode) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> "Ajustar (Original com Barras)"
                AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Esticar (100% da Tela)"
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom (Preencher Tela sem Distorcer)"
                else -> "Ajustar"
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = Icons.Default.AspectRatio, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF00B8B4))
                    Text(text = label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Loading indicator
        if (isBuffering.value) {
            // Declared inside the if, so the rotation and its animation loop exist only while
            // buffering. They leave the composition when buffering ends, which cancels the loop,
            // and the next buffering spell starts again from 0 degrees.
            val spinnerRotation = remember { mutableFloatStateOf(0f) }
            LaunchedEffect(Unit) {
                while (true) {
                    // 4 degrees every 16 ms is about 250 degrees a second, so 90 steps (roughly
                    // 1.44 seconds) make a full turn. The modulo keeps the angle within 0 to 360.
                    spinnerRotation.floatValue = (spinnerRotation.floatValue + 4f) % 360f
                    delay(16)
                }
            }
            // The arc spans 270 of 360 degrees, so the gap makes the rotation visible.
            Canvas(
                modifier = Modifier
                    .size(64.dp)
                    .align(Alignment.Center)
                    .rotate(spinnerRotation.floatValue),
                onDraw = {
                    drawArc(
                        color = Color.White,
                        startAngle = 0f,
                        sweepAngle = 270f,
                        useCenter = false,
                        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Seek Bar ──
            val onControlsFocus = remember {
                { focused: Boolean ->
                    seekBarFocused.value = focused
                    // Focus reaching the seek row reveals the controls. Losing focus only clears
                    // the highlight and never hides them.
                    if (focused) controlsVisible.value = true
                }
            }
            // The whole seek row is one focusable target, highlighted while focused. Its keys go
            // to a handler built by BackgroundKeyHandler on each event, and that handler's Boolean
            // result decides whether the key is consumed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusable()
                    .focusRequester(seekBarRequester)
                    .onFocusChanged { state ->
                        onControlsFocus(state.isFocused)
                    }
                    .onKeyEvent { keyEvent ->
                        BackgroundKeyHandler(seekKeyTargetRequester, interactionTick, pendingFocusTarget)(keyEvent)
                    }
                    .background(
                        color = if (seekBarFocused.value) Color.White.copy(alpha = 0.3f) else Color.Transparent,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(formatTime(positionState.value), color = Color.White, fontSize = 14.sp)
                // Touch seeking is delegated to two pointerInput blocks built from
                // PlayerTapSeekHandler and PlayerDragSeekHandler. They are keyed on Unit, so they
                // are not restarted on recomposition. Because they receive the state holders
                // rather than values, they still see the current duration and position.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(16.dp)
                        .pointerInput(Unit, PlayerTapSeekHandler(player, interactionTick, durationState, positionState))
                        .pointerInput(Unit, PlayerDragSeekHandler(player, interactionTick, durationState, positionState)),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.DarkGray, RoundedCornerShape(2.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Fill fraction of the track: position over duration, 0 when the duration
                        // is not positive, then clamped to 0..1. Example: 30000 of 120000 ms fills
                        // a quarter, and a position past the duration fills the whole track.
                        val progressFraction = if (durationState.value > 0) positionState.value.toFloat() / durationState.value.toFloat() else 0f
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(Color(0xFF00B8B4), RoundedCornerShape(2.dp))
                        )
                    }
                }
                Text(formatTime(durationState.value), color = Color.White, fontSize = 14.sp)
            }
            Spacer(modifier = Modifier.height(12.dp))

            val focusManager = LocalFocusManager.current

            // ── Control Buttons ──
            val previousFocused = remember { mutableStateOf(false) }
            val rewindFocused = remember { mutableStateOf(false) }
            val playFocused = remember { mutableStateOf(false) }
            val forwardFocused = remember { mutableStateOf(false) }
            val nextFocused = remember { mutableStateOf(false) }

            // Track whether any playback button has focus
            LaunchedEffect(
                previousFocused.value,
                rewindFocused.value,
                playFocused.value,
                forwardFocused.value,
                nextFocused.value
            ) {
                // Runs after any of the five focus flags changes and writes their OR into
                // anyControlFocused for the caller. The value is set in an effect, so it follows
                // the focus change after composition.
                anyControlFocused.value = previousFocused.value ||
                    rewindFocused.value ||
                    playFocused.value ||
                    forwardFocused.value ||
                    nextFocused.value
            }

            // onPreviewKeyEvent on the Row sees D-pad keys before the focused button does. This
            // lets PlayerButtonsKeyHandler move focus between the five requesters, or consume the key,
            // before a button reacts to it.
            Row(
                modifier = Modifier
                    .onPreviewKeyEvent { keyEvent ->
                        PlayerButtonsKeyHandler(
                            forwardRequester,
                            playRequester,
                            rewindRequester,
                            previousRequester,
                            nextRequester,
                            interactionTick,
                            pendingFocusTarget,
                            nextFocused,
                            forwardFocused,
                            playFocused,
                            rewindFocused,
                            previousFocused
                        )(keyEvent)
                    },
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each click counts as a user action: runAndCount bumps interactionTick before
                // calling onPrevious.
                val previousClick = remember(onPrevious) {
                    { runAndCount(onPrevious, interactionTick) }
                }
                // Every button follows the same pattern. Its focus change sets its own flag, which
                // feeds anyControlFocused and the icon tint, and gaining focus sets
                // controlsVisible.
                TouchFriendlyTvSurface(
                    onClick = previousClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(previousRequester)
                        .onFocusChanged { state ->
                            previousFocused.value = state.isFocused
                            if (state.isFocused) controlsVisible.value = true
                        },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(32.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0xFF8EE000).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.SkipPrevious,
                        contentDescription = "Anterior",
                        modifier = Modifier.padding(8.dp).size(24.dp),
                        tint = if (previousFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
                // Rewind and forward share seekStep with opposite directions. The lambda is
                // rebuilt only when the player changes.
                val rewindClick = remember(player) {
                    {
                        seekStep(player, false, interactionTick, positionState)
                    }
                }
                TouchFriendlyTvSurface(
                    onClick = rewindClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(rewindRequester)
                        .onFocusChanged { state ->
                            rewindFocused.value = state.isFocused
                            if (state.isFocused) controlsVisible.value = true
                        },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(32.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0xFF8EE000).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.FastRewind,
                        contentDescription = "Retroceder 10s",
                        modifier = Modifier.padding(8.dp).size(24.dp),
                        tint = if (rewindFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
                // Toggles playback with togglePlayPause, which also writes playingState so the
                // icon swaps at once.
                val playClick = remember(player) {
                    {
                        togglePlayPause(player, interactionTick, playingState)
                    }
                }
                TouchFriendlyTvSurface(
                    onClick = playClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(playRequester)
                        .onFocusChanged { state ->
                            playFocused.value = state.isFocused
                            if (state.isFocused) controlsVisible.value = true
                        },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(32.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0xFF8EE000).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = if (playingState.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = "Play/Pause",
                        modifier = Modifier.padding(8.dp).size(36.dp),
                        tint = if (playFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
                val forwardClick = remember(player) {
                    {
                        seekStep(player, true, interactionTick, positionState)
                    }
                }
                TouchFriendlyTvSurface(
                    onClick = forwardClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(forwardRequester)
                        .onFocusChanged { state ->
                            forwardFocused.value = state.isFocused
                            if (state.isFocused) controlsVisible.value = true
                        },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(32.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0xFF8EE000).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.FastForward,
                        contentDescription = "Avançar 10s",
                        modifier = Modifier.padding(8.dp).size(24.dp),
                        tint = if (forwardFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
                val nextClick = remember(onNext) {
                    { runAndCount(onNext, interactionTick) }
                }
                TouchFriendlyTvSurface(
                    onClick = nextClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(nextRequester)
                        .onFocusChanged { state ->
                            nextFocused.value = state.isFocused
                            if (state.isFocused) controlsVisible.value = true
                        },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(32.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color(0xFF8EE000).copy(alpha = 0.2f)
                    )
                ) {
                    Icon(
                        imageVector = Icons.Default.SkipNext,
                        contentDescription = "Próximo",
                        modifier = Modifier.padding(8.dp).size(24.dp),
                        tint = if (nextFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
            }
        }

        // ── Seek Preview Indicator ──
        val previewTime = seekPreviewState.value
        // Shown while the caller holds a preview time. The direction is judged against the
        // player's position read during this composition, so a preview equal to that position
        // reads as rewinding.
        if (previewTime != null) {
            Text(
                text = if (previewTime > player.currentPosition) "Avançando... ⏩" else "⏪ Retrocedendo...",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF8EE000),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Advances the resize mode in a fixed three-step cycle: zoom, fill, fit and back to zoom. Any
 * other mode, including fixed width or fixed height, goes to zoom. It bumps the counter first so
 * the caller's auto-hide timer restarts, then hands the new mode to onSelect and shows the aspect
 * label panel. Unlike the main overlay's (mode + 1) % 5 step, this cycle skips the two fixed
 * modes.
 */
private fun cycleAspectMode(
    mode: Int,
    onSelect: (Int) -> Unit,
    counter: MutableIntState,
    panelVisible: MutableState<Boolean>
) {
    setCounter(counter, counter.intValue + 1)
    // Maps the current resize mode to the next one handed on to onSelect
    val nextMode = when (mode) {
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    // onSelect runs before the panel is made visible. The label shown is the one for the
    // aspectMode the caller passes back in.
    onSelect(nextMode)
    panelVisible.value = true
}

private fun readFloatState(state: MutableFloatState): Float = state.floatValue

private fun writeFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Shared by runAndCount and cycleAspectMode for the counter bumps.
 */
private fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun isControlsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNullableLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun isSpeedMenuShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSpeedMenuShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSeekPanelShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSeekPanelShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setStringState(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun isLockShown(state: MutableState<Boolean>): Boolean = state.value

private fun setLockShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSettingsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Bumps the counter before running the action, so the auto-hide timer restarts even if the action
 * throws.
 */
private fun runAndCount(action: () -> Unit, counter: MutableIntState) {
    setCounter(counter, counter.intValue + 1)
    action()
}

/**
 * Decides from player.isPlaying rather than playWhenReady, so a player that is paused or still
 * buffering gets play(). The counter bump comes first through runAndCount, and the state is
 * refreshed from the player right after the call.
 */
private fun togglePlayPause(
    player: ExoPlayer,
    autoHideTrigger: MutableIntState,
    isPlaying: MutableState<Boolean>
) {
    runAndCount({
        if (player.isPlaying) player.pause() else player.play()
        isPlaying.value = player.isPlaying
    }, autoHideTrigger)
}

/**
 * Moves the player ten seconds in the chosen direction and mirrors the target into positionState,
 * so the bar and label update before any poll. Forward is capped at player.duration and backward
 * at 0. Example: at 95000 of 100000 ms, forward gives 100000; at 4000 ms, backward gives 0.
 */
private fun seekStep(
    player: ExoPlayer,
    isForwardAction: Boolean,
    autoHideTrigger: MutableIntState,
    positionState: MutableState<Long>
) {
    runAndCount({
        val nextPos = if (isForwardAction) {
            (player.currentPosition + 10_000).coerceAtMost(player.duration)
        } else {
            (player.currentPosition - 10_000).coerceAtLeast(0)
        }
        player.seekTo(nextPos)
        positionState.value = nextPos
    }, autoHideTrigger)
}

/**
 * Formats milliseconds as mm:ss, or as h:mm:ss once an hour is reached. A negative input, such as
 * an unknown duration, shows 00:00. Example: 3725000 ms is 3725 s, giving 1:02:05, and 65000 ms
 * gives 01:05.
 */
private fun formatTime(ms: Long): String {
    if (ms < 0L) return "00:00"
    // Integer division drops the milliseconds, so 59999 ms shows 00:59.
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

/** Short name of a resize mode; unknown modes fall back to "Tela". */
internal fun getResizeModeLabel(mode: Int): String = when (mode) {
    AspectRatioFrameLayout.RESIZE_MODE_FIT -> "Ajustar"
    AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Esticar"
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Zoom"
    else -> "Tela"
}
