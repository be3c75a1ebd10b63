package com.example.unitvplusnative.ui.dashboard

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.SettingsRepository
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIns

// Wide and tall enough for the whole top row and every row of the list
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class DashboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val s = StandIns().also { it.pointAt(context, signedIn = true) }

    @After fun stop() = s.stop()

    // Each look moves the looper clock on, so the view model's pauses and the hero's timer run
    private fun waitFor(timeout: Long = 15_000, step: Long = 16, done: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        done()
    }

    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun open(block: (DashboardActivity) -> Unit) = Robolectric.buildActivity(DashboardActivity::class.java).setup().use { block(it.get()) }

    // Top 5: the three newest releases and two Netflix series, numbered 1 to 5, the hero showing one of them with
    // its description from get_vod_info or get_series_info; the next releases in Descubra and the series in Séries;
    // a movie opens its details, Back closes them; a series opens its episodes
    @Test fun showsCatalogueAndOpensDetails() = open { activity ->
        waitFor { count("Cidade Submersa") > 0 }
        waitFor { listOf("Uma jornalista", "Dois irmãos", "Uma expedição", "Os últimos moradores", "Guardiões de um").any { count(it) > 0 } }
        (1..5).forEach { compose.onNodeWithText("$it").assertExists() }
        listOf("O Segredo da Serra", "Correnteza", "A Última Fronteira", "Os Guardiões do Vale", "Cidade Submersa").forEach {
            assertTrue(it, compose.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty())
        }
        listOf("A Casa do Farol", "Sinal Verde").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Correnteza").performClick()
        waitFor { count("Paulo Nogueira") > 0 }
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertEquals(0, count("Paulo Nogueira"))
        compose.onNode(hasText("Cidade Submersa") and hasClickAction()).performClick()
        waitFor { count("E1 - Pressão") > 0 }
    }

    // With the panel down the error shows; once it is up, retry loads the catalogue
    @Test fun panelDownShowsErrorAndRetryLoads() {
        SettingsRepository(context).dnsUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        open {
            waitFor(30_000) { count("Erro ao carregar conteúdo") > 0 }
            SettingsRepository(context).dnsUrl = s.panelUrl
            compose.onNodeWithText("Tentar Novamente").performClick()
            waitFor { count("Cidade Submersa") > 0 }
        }
    }

    // The bell shows the API's notice until OK; Back asks before leaving: Cancelar stays, Sair finishes
    @Test fun notificationAndExitDialogs() = open { activity ->
        compose.onNodeWithContentDescription("Notificações").performClick()
        waitFor { count("Novidades da semana") > 0 }
        compose.onNodeWithText("OK").performClick()
        assertEquals(0, count("Novidades da semana"))
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Cancelar").performClick()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNode(hasText("Sair") and hasClickAction()).performClick()
        assertTrue(activity.isFinishing)
    }
}
