package com.example.unitvplusnative.ui.dashboard

import androidx.compose.ui.graphics.Color

// Secondary text, e.g. the dismissing labels of the profile dialogs
val TextSec: Color = Color(0xFF9AA4AE)
