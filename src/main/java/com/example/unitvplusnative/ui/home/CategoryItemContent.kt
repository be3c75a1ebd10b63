/*
 * Renders one row of the category drawer for the category at a given index, and highlights it when
 * its id matches the current category in the content state. A tap usually selects the category
 * through the view model right away. For an adult category, while the parental lock is active and
 * a real PIN is set, it instead stores the category in pendingCategory and raises showPinModal, so
 * a PIN dialog can finish the selection. Each row is followed by a thin divider.
 */
package com.example.unitvplusnative.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.example.unitvplusnative.models.ChannelCategory
import com.example.unitvplusnative.utils.AdultContentFilter
import com.example.unitvplusnative.utils.ParentalControlManager

// Category row in the drawer list; adult categories ask for the PIN when one is set and the lock is active.
class CategoryItemContent(
    private val items: List<ChannelCategory>,
    private val state: HomeUiState,
    private val parentalManager: ParentalControlManager,
    private val viewModel: HomeViewModel,
    private val pendingCategory: MutableState<ChannelCategory?>,
    private val showPinModal: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Requires state to be HomeUiState.Content; any other state makes this cast throw.
        val isSelected = cat.id == (state as HomeUiState.Content).currentCategory?.id

        val background = if (isSelected) {
            Color(0xFFFF5722).copy(alpha = 0.15f)
        } else {
            Color.Transparent
        }
        val textColor = if (isSelected) {
            Color(0xFFFF5722)
        } else {
            Color.White.copy(alpha = 0.7f)
        }

        // Keyed on the category and its collaborators so the click lambda is reused across
        // recompositions. The lock and the PIN are read when the tap happens, not when the row is
        // composed.
        val onClick: () -> Unit = remember(cat, parentalManager, viewModel) {
            {
                if (AdultContentFilter.isAdultCategory(cat.name) &&
                    !parentalManager.isUnlocked()) {
                    val pin = parentalManager.getPin()
                    // A PIN of "0000" or an empty PIN counts as unset, so the adult category opens
                    // directly. Any other PIN hands the selection to whatever handles the modal
                    // and reads pendingCategory.
                    if (pin != "0000" && pin.isNotEmpty()) {
                        pendingCategory.value = cat
                        showPinModal.value = true
                    } else {
                        viewModel.selectCategory(cat)
                    }
                } else {
                    viewModel.selectCategory(cat)
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(background)
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 28.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = cat.name,
                color = textColor,
                fontSize = 18.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // Divider drawn below each row, outside the clickable box, so it is not part of the tap
        // target.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.04f)))
    }
}
