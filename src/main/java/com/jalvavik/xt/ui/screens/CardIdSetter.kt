/*
 * Callback that writes a given card id, or null, into the shared drawn-card state.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

internal class CardIdSetter(val drawnCardId: MutableState<String?>) : (String?) -> Unit {
    override operator fun invoke(id: String?) { drawnCardId.value = id }
}
