package com.example.unitvplusnative.data

import com.example.unitvplusnative.models.ChannelCategory
import com.example.unitvplusnative.models.VodCategory

// In-memory cache of the category lists, filled by XtreamRepository
object DataCache {
    val liveCategories: MutableList<ChannelCategory> = mutableListOf()
    val vodCategories: MutableMap<String, List<VodCategory>> = mutableMapOf()

    fun clear() {
        liveCategories.clear()
        vodCategories.clear()
    }
}
