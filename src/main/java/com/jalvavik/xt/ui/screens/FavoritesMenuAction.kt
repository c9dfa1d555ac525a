/*
 * Click handler that sets the shared expanded state to false, then invokes onOpenFavorites.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

private class FavoritesMenuAction(
    private val onOpenFavorites: () -> Unit,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onOpenFavorites()
    }
}
