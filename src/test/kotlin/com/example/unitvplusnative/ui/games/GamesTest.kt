/*
 * Checks the Jogos screen of a signed-in dashboard. Standings from the API must keep their order,
 * started matches must show their score, and a match's Assistir button must start PlayerActivity
 * on that match's live channel. The order is read from the children of the scrolling node that
 * holds the "Pts" header, and the started activity is read from the Robolectric shadow.
 */
package com.example.unitvplusnative.ui.games

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import com.example.unitvplusnative.ui.player.PlayerActivity
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GamesTest {
    /**
     * The default dispatcher is used here, as this screen needs no dialog on the main thread.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val s = StandIns().apply { pointAt(ApplicationProvider.getApplicationContext(), signedIn = true) }

    @After fun stop() = s.stop()

    @Test fun showsStandingsInOrderAndMatchesAndWatchPlaysTheChannel() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use { ac ->
            compose.onNodeWithContentDescription("Jogos").performClick()
            // The "Pts" header showing means the standings table has rendered.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Pts").fetchSemanticsNodes().isNotEmpty() }
            val teams = listOf("Leões do Norte", "Tubarões FC", "Falcões", "Águias Douradas", "Panteras EC",
                "Lobos da Serra", "Touros", "Corsários")
            // Collects the text of each direct child of the standings list in screen order.
            // Children with no text are dropped.
            val shown = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Pts"))).onChildren()
                .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
            // Filtering to team names drops headers and figures, so only the order of the eight
            // teams is compared.
            assertEquals(teams, shown.filter { it in teams })
            // Started matches show their score; channels by name
            listOf("2 x 0", "1 x 1", "Arena Sports 2").forEach { compose.onNodeWithText(it).assertExists() }
            // The first match (Falcões x Águias Douradas) is on channel 202
            compose.onAllNodesWithText("Assistir").onFirst().performClick()
            val shadow = shadowOf(ac.get())
            // The player starts after the click returns, so the test waits until an intent is
            // queued.
            compose.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
            val intent = shadow.nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, intent.component?.className)
            assertEquals("live", intent.getStringExtra(PlayerActivity.EXTRA_TYPE))
            // A live stream URL is the panel URL, the username, the password and the channel id,
            // with no type segment. Example: panelUrl/demo/demo123/202.
            assertEquals("${s.panelUrl}/${s.panel.username}/${s.panel.password}/202", intent.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        }
    }
}
