/*
 * Plays a movie through the cast button in a bare ComponentActivity, backed by the servers of
 * StandIns. The DLNA renderer that StandIns exposes has a refuse switch, and the test flips it
 * between two choices of the same renderer. This checks three things: a refused command gives an
 * error toast and keeps the dialog open, a later accepted command gives a success toast, and the
 * renderer's recorded actions show both attempts.
 */
package com.example.unitvplusnative.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CastDialogTest {
    // A queued dispatcher resumes the dialog's coroutines on the main thread, as the app's does (its toasts need the looper)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    // The movie modal's "Espelhar" button: the dialog lists the renderer found by SSDP and choosing it plays the movie there;
    // a renderer that refuses the command is reported and stays listed
    @Test fun castButtonSendsTheMovieToTheListedRenderer() {
        val s = StandIns()
        try {
            // The URL follows the panel's movie path, built from the panel's username, password
            // and stream id 101. It must equal the URI that the renderer finally receives.
            val url = "${s.panelUrl}/movie/${s.panel.username}/${s.panel.password}/101.mp4"
            Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
                s.pointAt(controller.get())
                controller.get().setContent { CastButton(streamUrl = url, title = "Filme") }
                compose.onNodeWithContentDescription("Espelhar").performClick()
                compose.waitUntil(timeoutMillis = 15_000) {
                    compose.onAllNodesWithText("TV da Sala (DLNA)").fetchSemanticsNodes().isNotEmpty()
                }
                // Refusal is turned on only after the renderer is listed, so discovery still
                // succeeds and only the play command fails.
                s.dlna.refuse = true
                compose.onNodeWithText("TV da Sala (DLNA)").performClick()
                compose.waitUntil(timeoutMillis = 15_000) { ShadowToast.getTextOfLatestToast() != null }
                assertEquals("⚠️ Erro DLNA: TV da Sala (DLNA) recusou o comando", ShadowToast.getTextOfLatestToast())
                s.dlna.refuse = false
                // The renderer's name is still on screen after the refusal, which shows the dialog
                // stays open for another try.
                compose.waitUntil(timeoutMillis = 15_000) {
                    compose.onAllNodesWithText("TV da Sala (DLNA)").fetchSemanticsNodes().isNotEmpty()
                }
                compose.onNodeWithText("TV da Sala (DLNA)").performClick()
                // The count reaching 2 (the error, then the success) tells that the second choice
                // has finished.
                compose.waitUntil(timeoutMillis = 15_000) { ShadowToast.shownToastCount() == 2 }
                compose.onNodeWithText("TV da Sala (DLNA)").assertDoesNotExist()
                assertEquals(url, s.dlna.currentUri)
                // The refused try still logs one SetAVTransportURI with no Play, and the accepted
                // try logs SetAVTransportURI then Play. That gives three entries.
                assertEquals(listOf("SetAVTransportURI", "SetAVTransportURI", "Play"), s.dlna.actions)
                assertTrue(s.dlna.playing)
                assertEquals("✅ Transmitindo via DLNA para TV da Sala (DLNA)", ShadowToast.getTextOfLatestToast())
            }
        } finally {
            // The servers stop in finally, so a failed assertion does not leave them running for
            // later tests.
            s.stop()
        }
    }
}
