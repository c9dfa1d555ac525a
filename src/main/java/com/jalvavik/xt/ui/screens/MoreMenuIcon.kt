package com.jalvavik.xt.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalvavik.xt.ui.theme.SoulInkTokens

/**
 * Icon content of the "more" menu button: the settings glyph tinted with the ink's secondary colour.
 */
class MoreMenuIcon(private val ink: SoulInkTokens) {
    @Composable
    operator fun invoke() {
        // With a null contentDescription, accessibility services skip this icon, so any spoken
        // label must come from the enclosing button.
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            tint = ink.secondary,
        )
    }
}
