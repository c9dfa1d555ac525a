package com.jalvavik.xt.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality covers all six fields, colors and icon included.
 */
private data class WelcomePage(
    val title:     String,
    val body:      String,
    val primary:   Color,
    val secondary: Color,
    val deepAccent: Color,
    val icon:      ImageVector,
)
