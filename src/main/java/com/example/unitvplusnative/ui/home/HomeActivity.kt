/*
 * Hosts live TV in a fragment-capable activity whose only setup is installing one shared
 * composable as its content.
 */
package com.example.unitvplusnative.ui.home

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

/**
 * Live TV: HomeScreen inside the TV theme.
 */
class HomeActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsHomeActivity.homeThemed)
    }
}
