/*
 * Tests PlayerActivity directly from intents built by createIntent. A blank URL must toast and
 * finish, and a real panel stream must play, save its position into HistoryManager and return it
 * as the activity result when it ends. Tap handling on the hidden controls is checked against the
 * resize mode stored in SettingsRepository. Its own waitUntil steps both the Compose clock and the
 * main looper, so playback and UI effects move forward together.
 */
package com.example.unitvplusnative.ui.player

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.models.HistoryItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // Playback follows the looper clock, the screen's effects the compose clock: both move 100 ms a step
    private fun waitUntil(condition: () -> Boolean) {
        // The deadline is wall-clock time, so the 15 s limit holds however far the fake clocks are
        // moved.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Gives threads outside the main looper some real time between steps.
            Thread.sleep(10)
        }
    }

    @Test fun blankUrlShowsToastAndFinishes() {
        // A URL of only whitespace counts as missing.
        val intent = PlayerActivity.createIntent(context, "1187", "movie", " ", "Filme", 0L)
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().use {
            assertEquals("Link de vídeo indisponível ou inválido", ShadowToast.getTextOfLatestToast())
            assertTrue(it.get().isFinishing)
        }
    }

    @Test fun playsStreamSavesPositionAndReturnsIt() {
        val s = StandIns()
        try {
            s.pointAt(context, signedIn = true)
            val url = "${s.panelUrl}/movie/${s.panel.username}/${s.panel.password}/1187.mp4"
            val history = HistoryManager.getInstance(context)
            // The entry exists before playback so that first { } below cannot throw before the
            // first save.
            history.addHistoryItem(HistoryItem("1187", "movie", "A Última Fronteira", ""))
            val intent = PlayerActivity.createIntent(context, "1187", "movie", url, "A Última Fronteira", 0L)
            Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().use { c ->
                val activity = c.get()
                assertEquals(url, activity.exoPlayer?.currentMediaItem?.localConfiguration?.uri.toString())
                // Saved every 5 s while playing
                waitUntil { history.getHistory().first { it.id == "1187" }.let { it.duration == 6000L && it.currentTime > 0 } }
                // At the end of the movie the player closes itself and hands back where it stopped
                waitUntil { activity.isFinishing }
                assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
                // The returned position is at least the 6000 ms duration reported for the stream.
                assertTrue(shadowOf(activity).resultIntent.getLongExtra(PlayerActivity.RESULT_POSITION, -1) >= 6000L)
                // The panel sees exactly one request: the movie file.
                assertEquals(listOf("/movie/demo/demo123/1187.mp4"), s.panel.requests)
            }
        } finally {
            s.stop()
        }
    }

    // A tap on the hidden controls only brings them back; each later tap moves the video to the next resize mode
    @Test fun tapShowsHiddenControlsThenEachTapCyclesResizeMode() {
        val s = StandIns()
        try {
            s.pointAt(context, signedIn = true)
            val url = "${s.panelUrl}/movie/${s.panel.username}/${s.panel.password}/1187.mp4"
            val intent = PlayerActivity.createIntent(context, "1187", "movie", url, "A Última Fronteira", 0L)
            Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().use { c ->
                c.get().exoPlayer!!.pause()
                val settings = SettingsRepository(context)
                val first = settings.getPlayerResizeMode()
                val controlsShown = { compose.onAllNodesWithText("A Última Fronteira").fetchSemanticsNodes().isNotEmpty() }
                compose.mainClock.advanceTimeBy(300)
                // Back with the controls showing hides them instead of leaving.
                c.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                waitUntil { !controlsShown() }
                val modes = (1..3).map {
                    compose.onRoot().performTouchInput { click(percentOffset(0.5f, 0.3f)) }
                    compose.mainClock.advanceTimeBy(300)
                    assertTrue(controlsShown())
                    settings.getPlayerResizeMode()
                }
                // The first tap only shows the controls; the next two each advance the mode modulo
                // 5, so a start of 4 gives 4, 0, 1.
                assertEquals(listOf(first, (first + 1) % 5, (first + 2) % 5), modes)
            }
        } finally {
            s.stop()
        }
    }
}
