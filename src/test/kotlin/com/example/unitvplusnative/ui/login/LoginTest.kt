package com.example.unitvplusnative.ui.login

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * pointAt is called without signedIn, so the dashboard opens on the login form.
     */
    private val s = StandIns().apply { pointAt(context) }
    private val settings = SettingsRepository(context)

    @After fun stop() = s.stop()

    /**
     * The first text field is taken as the username and the second as the password, following
     * their order in the semantics tree.
     */
    private fun login(username: String, password: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(username)
        fields[1].performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun loginReachesDashboard() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            login("demo", "demo123")
            waitForText("Assistir")
            compose.onNodeWithText("Entrar").assertDoesNotExist()
            // A successful login stores the credentials and the panel URL it used.
            assertEquals(listOf("demo", "demo123", s.panelUrl), listOf(settings.username, settings.password, settings.dnsUrl))
        }
    }

    @Test fun wrongPasswordStaysOnLoginWithItsMessage() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            login("demo", "errada")
            waitForText("Usuário ou senha inválidos")
            compose.onNodeWithText("Entrar").assertExists()
            // A rejected login stores no username.
            assertNull(settings.username)
        }
    }

    @Test fun trialLogsInAndItsButtonGoesWhenNoneIsLeft() {
        // Exactly one trial is allowed, so the second request below is refused.
        s.api.trialsLeft = 1
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            compose.onNodeWithText("Gerar Teste Grátis").performClick()
            waitForText("Assistir")
            assertTrue(settings.username!!.startsWith("teste"))
        }
        // Without clearing the account, the second launch would skip the login form.
        settings.clearAccount()
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            compose.onNodeWithText("Gerar Teste Grátis").performClick()
            // After the refused trial, the trial button is removed while the login form stays.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Gerar Teste Grátis").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Entrar").assertExists()
            assertNull(settings.username)
        }
    }
}
