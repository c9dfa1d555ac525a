/*
 * Disposal result that cancels any running draw job and then clears its slot back to null.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class DrawJobDisposer(val drawJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        drawJob.value?.cancel()
        drawJob.value = null
    }
}
