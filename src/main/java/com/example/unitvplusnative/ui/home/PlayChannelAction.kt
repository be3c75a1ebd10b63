/*
 * Click action that starts playback of one fixed channel through the view model.
 */
package com.example.unitvplusnative.ui.home

import com.example.unitvplusnative.models.Channel

class PlayChannelAction(
    private val viewModel: HomeViewModel,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        viewModel.playChannel(channel)
    }
}
