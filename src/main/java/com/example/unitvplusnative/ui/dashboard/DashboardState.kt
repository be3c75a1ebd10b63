package com.example.unitvplusnative.ui.dashboard

import com.example.unitvplusnative.models.VodItem

data class DashboardState(
    val isLoading: Boolean = false,
    val top: List<VodItem> = emptyList(),
    val discover: List<VodItem> = emptyList(),
    val extra: List<VodItem> = emptyList(),
    val error: String? = null
) {
    // The hero shows the top titles, so it follows them as they are enriched
    val heroItems: List<VodItem>
        get() = top
}
