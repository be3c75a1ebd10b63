/*
 * A stateless PIN input. The caller owns both the pin and the error, and this composable only
 * shows them and reports edits. Each edit is cut down to digits, and at most four of them, before
 * onPinChange receives it.
 */
package com.example.unitvplusnative.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Masked 4-digit PIN field with the error, if any, under it. */
@Composable
internal fun PinField(pin: String, onPinChange: (String) -> Unit, error: String?) {
    Column {
        // Example: typing or pasting "12a345" reaches the caller as "1234". The value shown is
        // whatever pin the caller passes back.
        OutlinedTextField(
            value = pin,
            onValueChange = { onPinChange(it.filter(Char::isDigit).take(4)) },
            label = { Text("PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // The error line appears only when error is non-null.
        error?.let { Text(it, color = Color(0xFFFF5252), modifier = Modifier.padding(top = 8.dp)) }
    }
}
