package com.example.unitvplusnative.models

/**
 * One watched item. The position fields are filled by HistoryManager.updatePlaybackPosition.
 */
data class HistoryItem(
    val id: String,
    val type: String,
    val name: String,
    val thumbnail: String,
    val streamUrl: String? = null,
    val currentTime: Long = 0L,
    val duration: Long = 0L,
    val episodeTitle: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
