/*
 * Update-check completion callback that clears the checking flag and stores the result in two
 * Compose states.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvavik.xt.data.UpdateResult

internal class SettingsSheetUpdateCheckCallback(private val isCheckingState: MutableState<Boolean>, private val resultState: MutableState<UpdateResult>) : (UpdateResult) -> Unit {
        override fun invoke(r: UpdateResult) {
            // Both states change on each invoke, so their readers recompose.
            isCheckingState.value = false
            resultState.value = r
        }
    }
