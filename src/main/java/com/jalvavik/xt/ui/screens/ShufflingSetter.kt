/*
 * Callback that writes the given shuffling flag into the shared boolean state.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

internal class ShufflingSetter(val isShuffling: MutableState<Boolean>) : (Boolean) -> Unit {
    override operator fun invoke(shuffling: Boolean) { isShuffling.value = shuffling }
}
