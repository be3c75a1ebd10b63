package com.example.unitvplusnative.ui.weather

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class WeatherTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val s = StandIns().apply { pointAt(ApplicationProvider.getApplicationContext(), signedIn = true) }

    @After fun stop() = s.stop()

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun search(name: String) {
        // Replacement rather than input, so a later search doesn't append to the earlier text.
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onNodeWithText("Buscar").performClick()
    }

    private fun openWeather(test: () -> Unit) = Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
        waitText("Tempo")
        compose.onNodeWithText("Tempo").performClick()
        waitText("Buscar")
        test()
    }

    @Test fun searchListsMatchingPlacesAndSelectingShowsWeather() = openWeather {
        search("são")
        waitText("São José dos Campos")
        // The lowercase query still finds "São …" names, and places without it are left out.
        compose.onNodeWithText("Rio de Janeiro").assertDoesNotExist()
        compose.onNodeWithText("São Paulo").performClick()
        waitText("Parcialmente nublado")
        listOf("São Paulo, Brasil", "24.5°C", "Umidade: 68%", "Vento: 11.2 km/h").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun noMatchShowsEmptyResultAndEmptySearchAsksNothing() = openWeather {
        search("Atlântida")
        waitText("Nenhum local encontrado")
        // The request count after a real search is the baseline for the blank search.
        val asked = s.weather.requests.size
        search("  ")
        waitText("Digite o nome de uma cidade")
        assertEquals(asked, s.weather.requests.size)
    }
}
