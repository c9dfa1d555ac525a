/*
 * Shared click callback that does nothing, used for locked deck tiles.
 */
package com.jalvavik.xt.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
