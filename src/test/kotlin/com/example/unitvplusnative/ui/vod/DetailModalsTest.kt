package com.example.unitvplusnative.ui.vod

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.models.VodItem
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class DetailModalsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val s = StandIns()

    /**
     * Runs before each test on that test's own StandIns instance.
     */
    @Before fun start() = s.pointAt(context, signedIn = true)

    @After fun stop() = s.stop()

    // One frame of the looper clock per look; players advance with it
    private fun waitUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) = compose.waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        done()
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Calls the node's click action directly without a touch, so it doesn't depend on where the
     * node is drawn.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    // As the dashboard shows them on a title click
    private fun open(item: VodItem, onRelatedItemClick: (VodItem) -> Unit = {}) = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { c ->
        c.get().setContent {
            // Series items get the series modal, which takes no related-item callback.
            if (item.type == "series") SeriesDetailModal(item, onClose = {}) else VodDetailModal(item, onClose = {}, onRelatedItemClick = onRelatedItemClick)
        }
    }

    @Test fun movieShowsPanelDetailsRelatedAndKeepsFavourite() {
        val movie = VodItem("1187", "A Última Fronteira", categoryId = "10",
            streamUrl = "${s.panelUrl}/movie/${s.panel.username}/${s.panel.password}/1187.mp4")
        var opened: VodItem? = null
        open(movie) { opened = it }.use {
            waitFor("Correnteza")
            // Exact-text matches, so the double space before the year must be rendered as written.
            listOf("A Última Fronteira  - 2026", "Marina Albuquerque", "01:58:00", "Ficção Científica, Aventura",
                "Carla Mendes, Rafael Torres, Júlia Prado").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Uma expedição parte", substring = true).assertExists()
            // Opening the modal alone puts the movie first in history.
            assertEquals("1187", HistoryManager.getInstance(context).getHistory().first().id)
            click("Favoritar")
            waitFor("Favorito")
            // A related title past the first four opens too, once the grid has scrolled towards it
            compose.onNodeWithText("A Casa do Farol", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            waitUntil { opened != null }
            assertEquals("1042", opened?.id)
        }
        // A new activity shows the favourite state kept from the first one.
        open(movie).use { waitFor("Favorito") }
    }

    @Test fun seriesListsSeasonsAndEpisodesAndMovesToNextOnEnd() {
        open(VodItem("501", "Os Guardiões do Vale", type = "series", streamUrl = "")).use {
            // The first episode is picked at once; each next one only starts when the one before ends, across seasons.
            // The tone is short, so the whole series may have played by the time the screen is read.
            val episodes = { s.panel.requests.filter { it.startsWith("/series/") }.map { it.substringAfterLast('/').substringBefore('.') }.distinct() }
            // All six episodes must play through one after another, hence the longer 60 s limit.
            waitUntil(60_000) { "7006" in episodes() }
            assertEquals((7001..7006).map { "$it" }, episodes())
            compose.onNodeWithText("Marina Albuquerque").assertExists()
            click("Temporada 1ª")
            // Season chips switch the listed episodes.
            waitFor("E1 - O Chamado")
            click("Temporada 2ª")
            waitFor("E1 - O Retorno")
        }
    }
}
