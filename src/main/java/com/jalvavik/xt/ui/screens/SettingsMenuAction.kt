/*
 * Click handler that sets the shared expanded state to false, then invokes onOpenSettings.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

private class SettingsMenuAction(
    private val onOpenSettings: () -> Unit,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onOpenSettings()
    }
}
