/*
 * Composable content that draws the filled FavoriteBorder icon tinted with the secondary ink
 * token. Its contentDescription is null, so accessibility services treat the icon as decorative.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalvavik.xt.ui.theme.SoulInkTokens

private class FavoriteIconContent(
    private val ink: SoulInkTokens
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.FavoriteBorder,
            contentDescription = null,
            tint = ink.secondary,
        )
    }
}
