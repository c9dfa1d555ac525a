/*
 * Factory that creates a fresh mutable state for the drawn card id, starting at null.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DrawnCardIdState : () -> MutableState<String?> {
    override operator fun invoke(): MutableState<String?> { return mutableStateOf<String?>(null) }
}
