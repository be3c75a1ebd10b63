package com.example.unitvplusnative.ui.dashboard

import android.content.Context
import com.example.unitvplusnative.data.SettingsRepository
import com.example.unitvplusnative.data.XtreamRepository
import com.example.unitvplusnative.models.VodItem
import com.example.unitvplusnative.models.XtreamVodInfo

object MetadataUtils {
    /**
     * Fills what a hero item lacks (backdrop, description, year, genre, cast) from the panel;
     * fields it already has are kept. A failed lookup returns the item unchanged.
     */
    suspend fun enrichedItem(item: VodItem, context: Context): VodItem {
        val repo = XtreamRepository(SettingsRepository(context))
        if (item.type == "series") {
            // get_series_info as modelled holds only seasons and episodes: an episode still serves as backdrop
            val still = repo.getSeriesInfo(item.id).getOrNull()?.episodes?.values?.flatten()
                ?.firstNotNullOfOrNull { it.info?.movieImage }
            return item.copy(backdrop = item.backdrop ?: still)
        }
        return fill(item, repo.getVodInfo(item.id).getOrNull()?.info)
    }

    private fun fill(item: VodItem, info: XtreamVodInfo?): VodItem {
        if (info == null) return item
        // "Drama, Ação" -> ["Drama", "Ação"]
        fun list(text: String?) = text?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }
        return item.copy(
            backdrop = item.backdrop ?: info.backdropPath?.firstOrNull() ?: info.movieImage,
            description = item.description ?: info.plot ?: info.description,
            year = if (item.year > 0) item.year else (info.year ?: info.releasedate)?.take(4)?.toIntOrNull() ?: 0,
            genre = item.genre ?: list(info.genre),
            cast = item.cast ?: list(info.cast)
        )
    }
}
