/*
 * Describes one discovered TV by name and description, optionally linking a DLNA device or media
 * route.
 */
package com.example.unitvplusnative.ui.components

import androidx.mediarouter.media.MediaRouter
import com.example.unitvplusnative.util.DlnaDevice

data class DiscoveredTvItem(
    val name: String,
    val description: String,
    val dlnaDevice: DlnaDevice? = null,
    val route: MediaRouter.RouteInfo? = null
)
