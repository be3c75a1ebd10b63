package com.example.unitvplusnative.ui.karaoke

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.media3.ui.PlayerView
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
class KaraokeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val s = StandIns().apply { pointAt(ApplicationProvider.getApplicationContext(), signedIn = true) }

    @After fun stop() = s.stop()

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Depth-first search of the view tree that returns the first PlayerView, or null when there is
     * none.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    /**
     * A missing item gives the string "null", so comparisons fail instead of throwing.
     */
    private fun PlayerView.uri() = player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test fun playsFirstClipSwitchesToRelatedAndGoesFullscreen() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use { ac ->
            waitText("Karaokê")
            compose.onNodeWithText("Karaokê").performClick()
            waitText("Noite de Luar")
            val activity = ac.get()
            val view = activity.window.decorView.playerView()!!
            assertEquals("${s.apiUrl}media/k101.mp4", view.uri())
            // The playing clip is not among the related ones
            assertEquals(1, compose.onAllNodesWithText("Noite de Luar").fetchSemanticsNodes().size)
            listOf("Coração de Estrada", "Samba da Esquina", "Mar de Saudade").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("Samba da Esquina").performClick()
            // The switch to the picked clip happens asynchronously, so the test waits up to 5 s
            // for the new URI.
            compose.waitUntil(5_000) { view.uri() == "${s.apiUrl}media/k103.mp4" }

            val bars = WindowInsets.Type.systemBars()
            // Masks the requested visible types down to the system bars: 0 means both bars are
            // hidden, and the full mask means both are shown.
            fun visibleBars() = activity.window.insetsController!!.requestedVisibleTypes and bars
            compose.onNodeWithText("Tela Cheia").performClick()
            compose.waitForIdle()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
            assertEquals(0, visibleBars())
            // Back leaves fullscreen first, then closes the modal
            activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
            assertEquals(bars, visibleBars())
            compose.onNodeWithText("Tela Cheia").assertExists()
            activity.onBackPressedDispatcher.onBackPressed()
            // "Tempo" is a dashboard tile, so seeing it shows the second Back closed the karaoke
            // modal.
            waitText("Tempo")
        }
    }
}
