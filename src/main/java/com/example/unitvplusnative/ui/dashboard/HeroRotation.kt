package com.example.unitvplusnative.ui.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Focus and emptiness are checked once; afterwards this loops until its coroutine is cancelled.
 */
suspend fun rotateHeroItems(
    state: State<DashboardState>,
    heroFocused: MutableState<Boolean>,
    currentHeroIndex: MutableIntState
) {
    // Não ciclar se não houver itens ou se o usuário estiver focado no Hero
    if (state.value.heroItems.isEmpty() || heroFocused.value) return
    
    // Wait a bit before starting auto-rotate automatically
    delay(5000)
    
    while (true) {
        // Wraps around, e.g. with 3 items index 2 becomes 0.
        currentHeroIndex.intValue = (currentHeroIndex.intValue + 1) % state.value.heroItems.size
        delay(5000) // Rotate every 5 seconds
    }
}
