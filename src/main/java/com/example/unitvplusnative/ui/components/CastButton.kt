/*
 * A self-contained cast trigger. The icon button flips a local flag, and while the flag is set it
 * composes CastDialog with the given URL and title. Closing the dialog clears the flag again.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Cast icon that opens the device picker for streamUrl; an empty URL only lets a device be chosen. */
@Composable
fun CastButton(streamUrl: String = "", title: String, modifier: Modifier = Modifier) {
    // The flag lives in this composable, so each button has its own. It starts false again
    // whenever the button re-enters composition.
    var showDialog by remember { mutableStateOf(false) }
    IconButton(onClick = { showDialog = true }, modifier = modifier) {
        Icon(imageVector = Icons.Default.Cast, contentDescription = "Espelhar", tint = Color.White)
    }
    // CastDialog exists only while shown. Dismissing it removes it from composition.
    if (showDialog) {
        CastDialog(
            onDismissRequest = { showDialog = false },
            streamUrl = streamUrl,
            mediaTitle = title
        )
    }
}
