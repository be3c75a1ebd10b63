package com.example.unitvplusnative.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DlnaRenderer
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class DlnaManagerTest {
    @Test fun refusedSoapCallGivesFalse() = runBlocking {
        val renderer = DlnaRenderer(StandIns.findDataDir())
        try {
            renderer.refuse = true
            // The refusal affects only SOAP actions, so the control URL is still resolved from the
            // renderer's description.
            val controlUrl = DlnaManager.resolveAvTransportControlUrl(renderer.location)!!
            assertFalse(DlnaManager.sendPlayCommand(controlUrl, "http://127.0.0.1/movie/1.mp4"))
            assertNull(renderer.currentUri)
            // The refused first action ends the sequence, and no later action reaches the
            // renderer.
            assertEquals(listOf("SetAVTransportURI"), renderer.actions)
        } finally {
            renderer.stop()
        }
    }
}
