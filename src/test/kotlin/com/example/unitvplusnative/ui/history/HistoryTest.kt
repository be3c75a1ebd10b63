/*
 * Exercises the history screen of a signed-in dashboard against StandIns. Entries are added
 * straight through HistoryManager, or by watching a movie in the real player. Playback is started
 * through the shadow's started-for-result intents, and results are fed back with receiveResult.
 * The first test checks that the newest entry comes first and resumes at its saved position, and
 * that series or stream-less movies open details. The second checks that a series resumes at an
 * episode and that RESULT_NEXT_EPISODE moves on to the next one, across a season boundary.
 */
package com.example.unitvplusnative.ui.history

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.models.HistoryItem
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import com.example.unitvplusnative.ui.player.PlayerActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val s = StandIns().also { it.pointAt(context, signedIn = true) }
    /**
     * JUnit builds a new instance for each test, so history is cleared before every test begins.
     */
    private val history = HistoryManager.getInstance(context).apply { clearHistory() }

    @After fun stop() = s.stop()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Searches the view tree depth-first and returns the first PlayerView, or null when none is
     * attached.
     */
    private fun View.playerView(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    // Empty history says so; a movie watched from Explorar comes first and resumes in the player at its saved
    // position, then at the one the player hands back; a series, or a movie with no stream yet, opens its details
    @Test fun watchedTitleIsListedFirstAndResumesAtItsSavedPosition() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use { c ->
            val activity = c.get()
            compose.onNodeWithContentDescription("Histórico").performClick()
            compose.onNodeWithText("Nenhum histórico").assertExists()
            compose.onNodeWithContentDescription("Voltar").performClick()
            // These two are added in this order before the movie is watched. The expected list
            // later is newest first: the watched movie, then Correnteza, then the series.
            history.addHistoryItem(HistoryItem("501", "series", "Os Guardiões do Vale", ""))
            history.addHistoryItem(HistoryItem("1203", "movie", "Correnteza", ""))

            compose.onNodeWithContentDescription("Explorar").performClick()
            waitFor("A Última Fronteira")
            compose.onNodeWithText("A Última Fronteira").performClick()
            // Each look moves the main looper clock 100 ms, so playback moves on until the player
            // reports more than one second.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                (activity.window.decorView.playerView()?.player?.currentPosition ?: 0) > 1000
            }
            // Two Back presses leave playback. After that, the first history entry holds the
            // position the player saved.
            activity.onBackPressedDispatcher.onBackPressed().also { compose.waitForIdle() }
            activity.onBackPressedDispatcher.onBackPressed().also { compose.waitForIdle() }
            val saved = history.getHistory().first()

            compose.onNodeWithContentDescription("Histórico").performClick()
            val names = listOf("A Última Fronteira", "Correnteza", "Os Guardiões do Vale")
            // Matches any of the three titles at once, so the on-screen order of those nodes is
            // compared against the expected list.
            assertEquals(names, compose.onAllNodes(names.map { hasText(it) }.reduce { a, b -> a or b }).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][0].text })

            compose.onNodeWithText("A Última Fronteira").performClick()
            // Reading the next started-for-result intent removes it from the shadow's queue, so
            // each later read sees only newer starts.
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(PlayerActivity::class.java.name, started.component?.className)
            assertEquals("1187", started.getStringExtra(PlayerActivity.EXTRA_ID))
            assertEquals("${s.panelUrl}/movie/demo/demo123/1187.mp4", started.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
            assertTrue(saved.currentTime > 1000)
            // The start position sent to the player must equal the currentTime stored in history.
            assertEquals(saved.currentTime, started.getLongExtra(PlayerActivity.EXTRA_START_POSITION, -1))
            // Feeds back the player's result with position 4321. The next launch must resume there
            // rather than at the earlier saved time.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra(PlayerActivity.RESULT_POSITION, 4321L))
            compose.onNodeWithText("A Última Fronteira").performClick()
            assertEquals(4321L, shadowOf(activity).nextStartedActivityForResult.intent.getLongExtra(PlayerActivity.EXTRA_START_POSITION, -1))

            compose.onNodeWithText("Os Guardiões do Vale").performClick()
            waitFor("Temporada 1ª")
            activity.onBackPressedDispatcher.onBackPressed().also { compose.waitForIdle() }
            compose.onNodeWithText("Correnteza").performClick()
            waitFor("Paulo Nogueira")
            // Null here means neither the series nor Correnteza, which has no saved stream,
            // started the player. Each one opened its details instead.
            assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        }
    }

    // A series episode resumes in the player at its position; the player's "next" plays the following episode, across seasons
    @Test fun seriesEpisodeResumesAndMovesToTheNext() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use { c ->
            val activity = c.get()
            val url = { id: Int -> "${s.panelUrl}/series/demo/demo123/$id.mp4" }
            history.addHistoryItem(HistoryItem("501", "series", "Os Guardiões do Vale", ""))
            // Saves position 5000 of 60000 ms on episode stream 7003, labelled S1 E3. Opening the
            // entry must resume that stream at 5000.
            history.updatePlaybackPosition("501", "series", 5000L, 60_000L, url(7003), "S1 E3")
            compose.onNodeWithContentDescription("Histórico").performClick()
            compose.onNodeWithText("Os Guardiões do Vale").performClick()
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(url(7003), started.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
            assertEquals(5000L, started.getLongExtra(PlayerActivity.EXTRA_START_POSITION, -1))
            // RESULT_NEXT_EPISODE carries no position and asks for the following episode.
            shadowOf(activity).receiveResult(started, PlayerActivity.RESULT_NEXT_EPISODE, Intent())
            var next: Intent? = null
            // The next launch is posted to the main looper, so each look idles it before checking
            // for a new intent.
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(activity).nextStartedActivityForResult?.intent
                next != null
            }
            // Stream 7004 is the episode after 7003, and the history label below shows it is the
            // first episode of season 2. A new episode starts at 0.
            assertEquals(url(7004), next!!.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
            assertEquals(0L, next!!.getLongExtra(PlayerActivity.EXTRA_START_POSITION, -1))
            assertEquals("S2 E1" to url(7004), history.getHistory().first().let { it.episodeTitle to it.streamUrl })
        }
    }
}
