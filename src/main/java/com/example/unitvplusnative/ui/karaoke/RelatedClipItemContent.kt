/*
 * Draws one entry of a lazy list of related clips as a card in a fixed 160 dp wide box; tapping
 * the card passes that clip to the click callback.
 */
package com.example.unitvplusnative.ui.karaoke

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.unitvplusnative.models.KaraokeClip

class RelatedClipItemContent(
    private val clips: List<KaraokeClip>,
    private val onRelatedClipClick: (KaraokeClip) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        it: Int,
    ) {
        // The index comes from the lazy list and must be below clips.size.
        val clip = clips[it]
        Box(modifier = Modifier.width(160.dp)) {
            KaraokeClipCard(
                clip,
                { onRelatedClipClick(clip) },
            )
        }
    }
}
