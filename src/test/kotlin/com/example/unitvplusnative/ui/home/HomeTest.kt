package com.example.unitvplusnative.ui.home

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.common.MimeTypes
import androidx.test.core.app.ApplicationProvider
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.ui.dashboard.DashboardActivity
import com.example.unitvplusnative.utils.ExoPlayerHelper
import com.example.unitvplusnative.utils.ParentalControlManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeTest {
    /**
     * The empty rule launches nothing, so each test builds its own activities and the rule finds
     * whatever Compose content is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val s = StandIns().also { it.pointAt(context, signedIn = true) }

    @After fun stop() = s.stop()

    /**
     * Polls for up to 15 s until some node contains the text, and fails with a timeout otherwise.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Live TV as the dashboard's "TV ao Vivo" tile starts it
    private fun openLiveTv(): ActivityController<HomeActivity> {
        // Robolectric records the started intent instead of launching it, so the dashboard can be
        // closed before HomeActivity is built from that intent.
        val intent = Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            waitFor("TV ao Vivo")
            compose.onNodeWithText("TV ao Vivo").performClick()
            shadowOf(it.get()).nextStartedActivity
        }
        // The caller owns the returned controller and must close it, which destroys the activity.
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    // A category's channels, a channel plays in the embedded player with its EPG; taps close the drawer and
    // toggle the OSD, double taps cycle the saved resize mode; leaving restores the orientation
    @Test fun pickedCategoryChannelPlaysWithItsEpgAndTapsDriveThePlayer() {
        val c = openLiveTv()
        val activity = c.get()
        waitFor("TV Aurora HD")
        compose.onNodeWithText("Esportes").performClick()
        waitFor("Esporte Total HD")
        compose.onNodeWithText("Esporte Total HD", substring = true).performClick()
        compose.waitForIdle()
        val item = ExoPlayerHelper.getSharedPlayer()!!.currentMediaItem!!.localConfiguration!!
        // The live URL is the panel base, account, password and stream id with no extension, so
        // the HLS type has to come from the item's mime type.
        assertEquals("${s.panelUrl}/${s.panel.username}/${s.panel.password}/201", item.uri.toString())
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        // The playlist is read and its segments fetched
        compose.waitUntil(15_000) { s.panel.requests.any { it.startsWith("/demo/demo123/201/") } }
        waitFor("Futebol ao Vivo: Leões x Tubarões")

        // Touch input takes pixels, so dp are scaled by density; on the 1280 dp wide screen this
        // point is 80 dp from the right edge and 300 dp down.
        val picture = Offset(1200f * activity.resources.displayMetrics.density, 300f * activity.resources.displayMetrics.density)
        compose.onRoot().performTouchInput { click(picture) }
        // The first tap on the picture only closes the category drawer.
        compose.onNodeWithText("Esportes").assertDoesNotExist()
        compose.onRoot().performTouchInput { click(picture) }
        // Now that double taps count, a single tap is known once the double-tap timeout passes
        compose.mainClock.advanceTimeBy(500)
        // The second tap hid the OSD that carried the EPG line.
        compose.onNodeWithText("Futebol ao Vivo", substring = true).assertDoesNotExist()
        // Each double tap is saved at once, so a repository read right after it sees the new mode.
        val modes = (1..3).map {
            compose.onRoot().performTouchInput { doubleClick(picture) }
            compose.waitForIdle()
            SettingsRepository(context).getPlayerResizeMode()
        }
        assertEquals(listOf(4, 3, 0), modes)

        // Playback holds the screen in sensor landscape, and closing the controller must hand
        // orientation back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        c.close()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test fun favouriteToggleIsKeptAcrossStarts() {
        // The two launches share only persisted state, so the second one sees the favourite the
        // first one added.
        openLiveTv().use {
            waitFor("TV Aurora HD")
            compose.onAllNodesWithContentDescription("Adicionar aos favoritos").onFirst().performClick()
            assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast())
        }
        openLiveTv().use {
            waitFor("TV Aurora HD")
            // onNodeWithContentDescription needs exactly one match, so only the channel toggled
            // before may be a favourite.
            compose.onNodeWithContentDescription("Remover dos favoritos").performClick()
            assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast())
        }
    }

    // With no PIN the adult category opens at once; with one set and locked it asks, and only the right PIN opens it
    @Test fun lockedAdultCategoryAsksForThePin() {
        // It uses the same app context as the screen, so a PIN set here applies to the running
        // activity.
        val parental = ParentalControlManager(context)
        openLiveTv().use {
            waitFor("TV Aurora HD")
            compose.onNodeWithText("Adultos +18").performClick()
            waitFor("Noite Adulta")
            compose.onNodeWithText("Canais Abertos").performClick()
            waitFor("TV Aurora HD")
            // The PIN is set after the category already opened once, so the lock is checked on
            // each selection, not only at launch.
            parental.setPin("1234")
            compose.onNodeWithText("Adultos +18").performClick()
            compose.onNodeWithText("Categoria protegida").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("9999")
            compose.onNodeWithText("Confirmar").performClick()
            compose.onNodeWithText("PIN incorreto").assertExists()
            compose.onNodeWithText("Noite Adulta", substring = true).assertDoesNotExist()
            // performTextInput inserts rather than replaces, so this passes only if the field was
            // emptied after the wrong PIN.
            compose.onNode(hasSetTextAction()).performTextInput("1234")
            compose.onNodeWithText("Confirmar").performClick()
            compose.onNodeWithText("Categoria protegida").assertDoesNotExist()
            waitFor("Noite Adulta")
        }
    }
}
