package com.example.unitvplusnative.ui.dashboard

import android.content.Context
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.models.splitList

object MetadataUtils {
    /**
     * Fills what a hero item lacks (backdrop, description, year, genre, cast) from the panel;
     * fields it already has are kept. A failed lookup returns the item unchanged.
     */
    suspend fun enrichedItem(item: VodItem, context: Context): VodItem {
        val repo = XtreamRepository(SettingsRepository(context))
        if (item.type == "series") {
            val info = repo.getSeriesInfo(item.id).getOrNull()?.info ?: return item
            return fill(item, info.backdropPath?.firstOrNull() ?: info.cover, info.plot, info.releaseDate, info.genre, info.cast)
        }
        val info = repo.getVodInfo(item.id).getOrNull()?.info ?: return item
        return fill(item, info.backdropPath?.firstOrNull() ?: info.movieImage, info.plot ?: info.description,
            info.year ?: info.releasedate, info.genre, info.cast)
    }

    // date: a year or a "yyyy-mm-dd" date
    private fun fill(item: VodItem, backdrop: String?, description: String?, date: String?, genre: String?, cast: String?): VodItem {
        return item.copy(
            backdrop = item.backdrop ?: backdrop,
            description = item.description ?: description,
            year = if (item.year > 0) item.year else date?.take(4)?.toIntOrNull() ?: 0,
            genre = item.genre ?: splitList(genre)?.takeIf { it.isNotEmpty() },
            cast = item.cast ?: splitList(cast)?.takeIf { it.isNotEmpty() }
        )
    }
}
