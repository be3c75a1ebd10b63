package com.example.unitvplusnative.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.ClickableSurfaceDefaults

/**
 * Draws the dimmed overlay with the top bar, aspect label, buffering spinner, seek bar, transport
 * buttons and seek preview. It is an extension on AnimatedVisibilityScope, so it is meant to be
 * called inside an AnimatedVisibility block. Every MutableState is owned by the caller: writes
 * here, such as focus flags, controlsVisible and anyControlFocused, are how the overlay reports
 * back.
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
    seekState: MutableState<Long>,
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
    // A 60% black scrim over the whole video keeps the white controls readable.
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
            // The weight on this Row lets the right-hand button cluster keep its natural width.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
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
                // Weighted and limited to one ellipsized line, so a long title is cut short
                // instead of pushing the aspect and cast buttons off screen.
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
                // The aspect button is shown only when a handler is supplied. The cast button
                // below is always shown.
                if (onAspectChange != null) {
                    // Same mode numbers as the centre label, but with short names for the button.
                    // Unknown modes fall back to "Tela".
                    val screenModeLabel = when (aspectMode) {
                        0 -> "Ajustar"
                        3 -> "Esticar"
                        4 -> "Zoom"
                        else -> "Tela"
                    }
                    // Keyed on aspectMode so the click always passes the current mode, not the one
                    // from the first composition. onAspectModeSelected also gets interactionTick
                    // and showAspectLabel, which drive the centre label.
                    val aspectClick = remember(aspectMode, onAspectChange) {
                        {
                            onAspectModeSelected(aspectMode, onAspectChange, interactionTick, showAspectLabel)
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
            // Only modes 0, 3 and 4 have their own text. Any other value shows "Ajustar" here,
            // while the top-bar button shows "Tela" for the same value.
            val label = when (aspectMode) {
                0 -> "Ajustar (Original com Barras)"
                3 -> "Esticar (100% da Tela)"
                4 -> "Zoom (Preencher Tela sem Distorcer)"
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
            val spinnerRotation = remember { mutableFloatStateOf(0f) }
            // Keyed on Unit, so the loop starts once per buffering spell. When isBuffering turns
            // false the block leaves composition, which cancels the loop and drops the rotation.
            // The next spell starts again from 0°.
            LaunchedEffect(Unit) {
                while (true) {
                    // The spinner advances 4° roughly every 16 ms, about 250° per second, or one
                    // turn in about 1.44 s. The modulo keeps the angle in [0, 360) so the float
                    // never grows without bound.
                    spinnerRotation.floatValue = (spinnerRotation.floatValue + 4f) % 360f
                    kotlinx.coroutines.delay(16)
                }
            }
            // Only 270° of the arc is drawn. The gap is what makes the rotation visible.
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
                    // Gaining focus forces the controls visible. Losing focus never hides them
                    // here.
                    if (focused) controlsVisible.value = true
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusable()
                    .focusRequester(seekBarRequester)
                    .onFocusChanged { state ->
                        onControlsFocus(state.isFocused)
                    }
                    .onKeyEvent { keyEvent ->
                        handleKeyEvent(keyEvent, seekKeyTargetRequester, interactionTick, seekState)
                    }
                    .background(
                        color = if (seekBarFocused.value) Color.White.copy(alpha = 0.3f) else Color.Transparent,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both time labels read the hoisted state. They only update when the caller writes
                // positionState and durationState.
                Text(formatTime(positionState.value), color = Color.White, fontSize = 14.sp)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(16.dp)
                        .pointerInput(Unit) {
                            seekOnTap(player, interactionTick, durationState, positionState)
                        }
                        .pointerInput(Unit) {
                            seekOnDrag(player, interactionTick, durationState, positionState)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.DarkGray, RoundedCornerShape(2.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Guards the division: a duration of zero or less gives 0f instead of NaN
                        // or infinity. With 30_000 ms played of 120_000 ms the fraction is 0.25,
                        // so the fill covers a quarter of the track.
                        val progressFraction = if (durationState.value > 0) positionState.value.toFloat() / durationState.value.toFloat() else 0f
                        // coerceIn keeps the fill inside the track when the position is briefly
                        // past the duration or negative.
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
            val previousFocused = remember { androidx.compose.runtime.mutableStateOf(false) }
            val rewindFocused = remember { androidx.compose.runtime.mutableStateOf(false) }
            val playFocused = remember { androidx.compose.runtime.mutableStateOf(false) }
            val forwardFocused = remember { androidx.compose.runtime.mutableStateOf(false) }
            val nextFocused = remember { androidx.compose.runtime.mutableStateOf(false) }

            // Track whether any playback button has focus
            LaunchedEffect(
                previousFocused.value,
                rewindFocused.value,
                playFocused.value,
                forwardFocused.value,
                nextFocused.value
            ) {
                // Recomputed after composition whenever any of the five flags changes, so the
                // caller sees the combined value one frame after focus moves.
                anyControlFocused.value = previousFocused.value ||
                    rewindFocused.value ||
                    playFocused.value ||
                    forwardFocused.value ||
                    nextFocused.value
            }

            // onPreviewKeyEvent on the Row sees D-pad keys before the focused button does. This
            // lets handlePreviewKey move focus between the five requesters, or consume the key,
            // before a button reacts to it.
            Row(
                modifier = Modifier
                    .onPreviewKeyEvent { keyEvent ->
                        handlePreviewKey(
                            keyEvent,
                            forwardRequester,
                            playRequester,
                            rewindRequester,
                            previousRequester,
                            nextRequester,
                            interactionTick,
                            seekState,
                            nextFocused,
                            forwardFocused,
                            playFocused,
                            rewindFocused,
                            previousFocused
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val previousClick = remember(onPrevious) {
                    { onPreviousClick(onPrevious, interactionTick) }
                }
                TouchFriendlyTvSurface(
                    onClick = previousClick,
                    modifier = Modifier
                        .focusable()
                        .focusRequester(previousRequester)
                        .onFocusChanged { state ->
                            previousFocused.value = state.isFocused
                            // Focusing any transport button forces the controls visible, the same
                            // as the seek bar does. None of these handlers ever sets it back to
                            // false.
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
                // Keyed on player only. The interactionTick and positionState captured here are
                // the ones from the first composition with that player.
                val rewindClick = remember(player) {
                    {
                        seekBackClick(player, interactionTick, positionState)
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
                val playClick = remember(player) {
                    {
                        playPauseClick(player, interactionTick, playingState)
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
                    // The icon follows playingState, not the player, so it only changes when
                    // playingState is updated.
                    Icon(
                        imageVector = if (playingState.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = "Play/Pause",
                        modifier = Modifier.padding(8.dp).size(36.dp),
                        tint = if (playFocused.value) Color(0xFF8EE000) else Color.White
                    )
                }
                val forwardClick = remember(player) {
                    {
                        seekForwardClick(player, interactionTick, positionState)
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
                    { onNextClick(onNext, interactionTick) }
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
        // Non-null only while a seek preview is pending.
        if (previewTime != null) {
            // The direction comes from comparing the preview target with the player's live
            // position at composition time. A target equal to the current position counts as
            // rewinding.
            Text(
                text = if (previewTime > player.getCurrentPosition()) "Avançando... ⏩" else "⏪ Retrocedendo...",
                modifier = Modifier.align(Alignment.Center),
                color = Color(0xFF8EE000),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
