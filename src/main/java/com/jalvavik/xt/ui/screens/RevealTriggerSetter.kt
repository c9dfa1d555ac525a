/*
 * Callback that stores any value, including null, as the current reveal trigger.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

internal class RevealTriggerSetter(val revealTrigger: MutableState<Any?>) : (Any?) -> Unit {
    override operator fun invoke(trigger: Any?) { revealTrigger.value = trigger }
}
