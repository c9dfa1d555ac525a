/*
 * Factory that creates a new mutable flip-phase state; each call returns a separate state that
 * starts at DECK_BACK.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.jalvavik.xt.ui.components.FlipPhase

internal object PhaseState : () -> MutableState<FlipPhase> {
    override operator fun invoke(): MutableState<FlipPhase> { return mutableStateOf(FlipPhase.DECK_BACK) }
}
