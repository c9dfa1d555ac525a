/*
 * Factory that creates a fresh mutable state for the selected deck id, starting at null.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedDeckIdState : () -> MutableState<String?> {
    override operator fun invoke(): MutableState<String?> { return mutableStateOf<String?>(null) }
}
