package com.example.unitvplusnative.ui.dashboard

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsAndShowsLoginWithNoAccount() {
        Robolectric.buildActivity(DashboardActivity::class.java).setup().use {
            compose.onNodeWithText("Entrar").assertExists()
        }
    }
}
