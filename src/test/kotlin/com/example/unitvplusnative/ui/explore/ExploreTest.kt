/*
 * Opens Explorar from a signed-in dashboard and walks the catalogue: categories, posters, details
 * and back. The first category's posters load without a tap. Choosing Comédia replaces them with
 * that category's titles, and a title opens details whose cast names show up. The Séries tab then
 * lists series categories, and a series opens its episodes.
 */
package com.example.unitvplusnative.ui.explore

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The account is saved before the activity is built, so the dashboard starts signed in instead
     * of at login.
     */
    private val s = StandIns().also { it.pointAt(ApplicationProvider.getApplicationContext<Context>(), signedIn = true) }

    @After fun stop() = s.stop()

    /**
     * Waits up to 15 seconds for any node with exactly this text, since the panel answers
     * asynchronously.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Dashboard -> Explorar: the panel's categories and each one's posters, which open their details
    @Test fun listsCategoriesAndPostersThatOpenTheirDetails() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use { c ->
            compose.onNodeWithContentDescription("Explorar").performClick()
            // The first category's name appearing shows the category list has loaded from the
            // panel.
            waitFor("Lançamentos 2026")
            listOf("Ação e Aventura", "Comédia", "Infantil").forEach { compose.onNodeWithText(it).assertExists() }
            waitFor("Correnteza")
            compose.onNodeWithContentDescription("Correnteza").assertExists() // the singleton's poster
            compose.onNodeWithText("Comédia").performClick()
            waitFor("Tio Jorge Vai à Praia")
            // The first category's poster being gone proves the grid was replaced, not appended
            // to.
            compose.onNodeWithText("Correnteza").assertDoesNotExist()
            compose.onNodeWithText("Tio Jorge Vai à Praia").performClick()
            waitFor("Caio Brandão")
            // Back closes the details view so the Séries tab can be reached again.
            c.get().onBackPressedDispatcher.onBackPressed().also { compose.waitForIdle() }
            compose.onNodeWithText("Séries").performClick()
            waitFor("Séries Netflix")
            waitFor("Os Guardiões do Vale")
            compose.onNodeWithText("Os Guardiões do Vale").performClick()
            // An episode title shows that the series' episode list was fetched and opened.
            waitFor("E1 - O Chamado")
        }
    }
}
