package com.example.unitvplusnative

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns

/**
 * The start (README): the stand-in servers, then DashboardActivity logged in through the login screen with the
 * stand-in's account; prints the dashboard's texts and saves target/dashboard.png. Not a *Test: only the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val standIns = StandIns()
        try {
            standIns.pointAt(ApplicationProvider.getApplicationContext())
            println("Stand-ins: panel ${standIns.panelUrl}, API ${standIns.apiUrl}")
            Robolectric.buildActivity(DashboardActivity::class.java).setup().use { controller ->
                val fields = compose.onAllNodes(hasSetTextAction())
                fields[0].performTextInput(standIns.panel.username)
                fields[1].performTextInput(standIns.panel.password)
                compose.onNodeWithText("Entrar").performClick()
                // The dashboard is filled once the hero shows a title of the panel's catalogue
                compose.waitUntil(timeoutMillis = 30_000) {
                    compose.onAllNodes(hasText("Assistir")).fetchSemanticsNodes().isNotEmpty() &&
                        compose.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isEmpty()
                }
                // The top items' details (year • genre, description) come from the panel a moment later
                runCatching { compose.waitUntil(10_000) { compose.onAllNodes(hasText("•", substring = true)).fetchSemanticsNodes().isNotEmpty() } }
                compose.waitForIdle()
                val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                    .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
                println("Dashboard texts:\n" + texts.joinToString("\n") { "  $it" })
                fun screenshot(path: String) {
                    val file = File(path)
                    file.outputStream().use { controller.get().window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: ${file.absolutePath}")
                }
                screenshot("target/dashboard.png")
                // Down to the promo pager, whose banners carry their words
                compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Top 5"))
                compose.waitForIdle()
                screenshot("target/pager.png")
            }
        } finally {
            standIns.stop()
        }
    }
}
