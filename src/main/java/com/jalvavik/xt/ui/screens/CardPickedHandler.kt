/*
 * Handles a picked card in one step: stores its id as the drawn card, sets the flip phase to
 * FRONT, and sets the reveal trigger to that same id.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.runtime.MutableState

import com.jalvavik.xt.data.JalvaVik
import com.jalvavik.xt.ui.components.FlipPhase

internal class CardPickedHandler(val drawnCardId: MutableState<String?>, val phase: MutableState<FlipPhase>, val revealTrigger: MutableState<Any?>) : (JalvaVik) -> Unit {
    override operator fun invoke(card: JalvaVik) {
        drawnCardId.value = card.id
        phase.value = FlipPhase.FRONT
        revealTrigger.value = card.id
    }
}
