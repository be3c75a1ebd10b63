/*
 * Click action that asks the view model to toggle a channel's favorite flag, then shows a short
 * toast.
 */
package com.example.unitvplusnative.ui.home

import android.content.Context
import android.widget.Toast

import com.example.unitvplusnative.models.Channel

class FavoriteToggleAction(
    private val viewModel: HomeViewModel,
    private val channel: Channel,
    private val context: Context,
    private val state: HomeUiState
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(channel.id)
        // The captured state still reflects the favorites before the toggle
        val isFav = (state as HomeUiState.Content).favoriteChannelIds.contains(channel.id)
        // If the channel was a favorite before the toggle, the toast announces its removal;
        // otherwise it announces its addition.
        val msg = if (isFav) "Removido dos favoritos" else "Adicionado aos favoritos"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
