/*
 * Stores the watch history as one JSON array string under a single preferences key, and reads or
 * rewrites that array whole on every change. addHistoryItem and updatePlaybackPosition each load
 * the list, drop the entry with the same id and type, put the new or merged entry first and save
 * at most 50. So the order is the most recently changed first. getInstance hands out one instance
 * per process, and its mutating methods are synchronized, so their read-modify-write steps do not
 * interleave.
 */
package com.example.unitvplusnative.data

import android.content.Context
import com.example.unitvplusnative.models.HistoryItem
import com.google.gson.Gson

/**
 * Watch history kept as JSON in SharedPreferences, newest first, one entry per id and type.
 */
class HistoryManager private constructor(context: Context) {
    /**
     * Its own "history" preferences file, apart from the "settings" file.
     */
    private val prefs = context.getSharedPreferences("history", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getHistory(): List<HistoryItem> {
        // With nothing saved yet, the history is empty.
        val json = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            gson.fromJson(json, Array<HistoryItem>::class.java).toList()
        } catch (e: Exception) {
            // JSON that cannot be parsed reads as an empty history, and the next save overwrites
            // it.
            emptyList()
        }
    }

    private fun save(items: List<HistoryItem>) {
        // Trimming happens on write. When a 51st distinct entry is put first, the oldest (last)
        // one is dropped. apply() writes to disk later, but the in-memory preferences change at
        // once, so the next getHistory already sees the list.
        prefs.edit().putString(KEY_ITEMS, gson.toJson(items.take(MAX_ITEMS))).apply()
    }

    // Re-adding moves the entry to the front; an item without a position keeps the saved one
    @Synchronized
    fun addHistoryItem(item: HistoryItem) {
        val items = getHistory()
        val old = items.find { it.id == item.id && it.type == item.type }
        // Example: an entry saved at 120000 of 3600000 ms, re-added with duration 0, keeps those
        // two values and its old url and episode title if the new item has none. Any item with
        // duration > 0 replaces the old entry as given.
        val merged = if (old == null || item.duration > 0) item else item.copy(
            streamUrl = item.streamUrl ?: old.streamUrl,
            currentTime = old.currentTime,
            duration = old.duration,
            episodeTitle = item.episodeTitle ?: old.episodeTitle
        )
        // The merged entry goes to the front, and the previous copy is filtered out, so each id
        // and type appears once.
        save(listOf(merged) + items.filterNot { it.id == item.id && it.type == item.type })
    }

    @Synchronized
    fun updatePlaybackPosition(
        id: String,
        type: String,
        currentTime: Long,
        duration: Long,
        streamUrl: String?,
        episodeTitle: String? = null
    ) {
        val items = getHistory()
        // Without an existing entry nothing is saved. Positions are only stored for items added
        // first through addHistoryItem.
        val old = items.find { it.id == id && it.type == type } ?: return
        // The timestamp is refreshed, so the entry also moves to the front.
        val updated = old.copy(
            currentTime = currentTime,
            duration = duration,
            streamUrl = streamUrl ?: old.streamUrl,
            episodeTitle = episodeTitle ?: old.episodeTitle,
            timestamp = System.currentTimeMillis()
        )
        save(listOf(updated) + items.filterNot { it.id == id && it.type == type })
    }

    @Synchronized
    fun clearHistory() {
        prefs.edit().remove(KEY_ITEMS).apply()
    }

    companion object {
        private const val KEY_ITEMS = "items"
        private const val MAX_ITEMS = 50

        @Volatile
        private var instance: HistoryManager? = null

        fun getInstance(context: Context): HistoryManager =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton holds no Activity.
                instance ?: HistoryManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
