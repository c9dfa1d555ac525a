/*
 * Callback that writes a new flip phase into the shared phase state, replacing whatever phase was
 * there.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

import com.jalvavik.xt.ui.components.FlipPhase

internal class PhaseSetter(val phase: MutableState<FlipPhase>) : (FlipPhase) -> Unit {
    override operator fun invoke(newPhase: FlipPhase) { phase.value = newPhase }
}
