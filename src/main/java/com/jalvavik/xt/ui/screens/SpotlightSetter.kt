/*
 * Callback that stores the given integer as the spotlight index in shared int state.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SpotlightSetter(val spotlightIndex: MutableIntState) : (Int) -> Unit {
    override operator fun invoke(index: Int) { spotlightIndex.intValue = index }
}
