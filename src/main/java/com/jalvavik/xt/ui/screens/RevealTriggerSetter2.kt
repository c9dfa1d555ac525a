package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only a value unequal to the current one registers as a change.
 */
internal class RevealTriggerSetter2(val revealTrigger: MutableState<Any?>) : (Any?) -> Unit {
    override operator fun invoke(it: Any?) { revealTrigger.value = it }
}
