package com.example.unitvplusnative.ui.dashboard

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.DataCache
import com.example.unitvplusnative.data.HistoryManager
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.models.HistoryItem
import com.example.unitvplusnative.utils.ParentalControlManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

// Portrait and tall enough for the whole options list (a PIN dialog never settles in landscape under Robolectric)
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h900dp")
class ProfileTest {
    // Screen coroutines resume on the main thread, as they do in the app (the default test dispatcher
    // resumes them on the network thread, where a dialog can't be shown)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val s = StandIns().also { it.pointAt(context, signedIn = true) }

    @After fun stop() = s.stop()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    private fun onProfile(block: () -> Unit) = Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
        compose.onNodeWithContentDescription("Perfil").performClick()
        waitFor("Minha Conta")
        block()
    }

    // The saved account is shown; clear empties the cache and history, reload the cache and shows the dashboard
    // again; exit forgets the account and returns to login
    @Test fun accountClearReloadAndExit() = onProfile {
        compose.onNodeWithText("Usuário: demo").assertExists()
        HistoryManager.getInstance(context).addHistoryItem(HistoryItem("1203", "movie", "Correnteza", ""))
        DataCache.vodCategories["x"] = emptyList()
        compose.onNodeWithText("Limpar Dados").performClick()
        click("Limpar Agora")
        assertTrue(HistoryManager.getInstance(context).getHistory().isEmpty())
        assertFalse("x" in DataCache.vodCategories)
        assertEquals("Dados limpos", ShadowToast.getTextOfLatestToast())

        DataCache.vodCategories["x"] = emptyList()
        compose.onNodeWithText("Recarregar Conteúdo").performClick()
        click("Recarregar Agora")
        assertFalse("x" in DataCache.vodCategories)
        waitFor("Top 5")

        compose.onNodeWithContentDescription("Perfil").performClick()
        compose.onNodeWithText("Sair da Conta").performClick()
        click("Sair Agora")
        compose.onNodeWithText("Entrar").assertExists()
        assertNull(SettingsRepository(context).username)
    }

    // A newer version on the API is offered in the checker's dialog; with the API down the dialog says so
    @Test fun checkUpdates() = onProfile {
        // The checker's dialog comes from the main looper, which the wait does not run by itself
        val alerts = { shadowOf(Looper.getMainLooper()).idle(); ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>() }
        compose.waitUntil(15_000) { alerts().size == 1 } // the check at start
        compose.onNodeWithText("Verificar Atualizações").performClick()
        click("Verificar Atualizações")
        compose.waitUntil(15_000) { alerts().size == 2 }
        assertEquals("Versão 2 disponível para download.", shadowOf(alerts().last()).message.toString())

        s.api.stop()
        compose.onNodeWithText("Verificar Atualizações").performClick()
        click("Verificar Atualizações")
        waitFor("Não foi possível verificar atualizações.")
    }

    // A PIN turns the control on and keeps the manager locked until that PIN; a wrong PIN does not turn it off
    @Test fun parentalControlLocksUntilItsPin() = onProfile {
        compose.onNodeWithText("Controle Parental").performClick()
        click("Ativar Controle")
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        click("Confirmar")
        waitFor("Ativado: categorias adultas pedem o PIN.")
        val manager = ParentalControlManager(context)
        assertTrue(manager.isEnabled() && !manager.isUnlocked())
        assertFalse(manager.unlock("4321"))
        assertFalse(ParentalControlManager(context).isUnlocked())
        assertTrue(manager.unlock("1234") && ParentalControlManager(context).isUnlocked())

        click("Desativar Controle")
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        click("Confirmar")
        waitFor("PIN incorreto")
        assertTrue(ParentalControlManager(context).isEnabled())
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        click("Confirmar")
        waitFor("Desativado: categorias adultas abrem sem PIN.")
        assertFalse(ParentalControlManager(context).isEnabled())
    }

    // Ping, download and upload against the stand-in end in FINISHED with figures above zero; with it down, a failure
    @Test fun speedTestFinishesWithFigures() = onProfile {
        compose.onNodeWithText("Teste de Velocidade").performClick()
        waitFor("Teste concluído")
        for (label in listOf("Ping", "Download", "Upload")) {
            val text = compose.onAllNodesWithText("$label: ", substring = true).fetchSemanticsNodes().single()
                .config[SemanticsProperties.Text][0].text
            assertTrue(text, Regex("[0-9.,]+").find(text)!!.value.replace(',', '.').toFloat() > 0f)
        }
        click("Fechar")
        s.speedTest.stop()
        compose.onNodeWithText("Teste de Velocidade").performClick()
        waitFor("Falha no teste. Verifique sua conexão.")
    }
}
