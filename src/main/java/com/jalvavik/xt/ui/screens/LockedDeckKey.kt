/*
 * Keys a deck as locked_ plus its id, distinct from DeckIdSelector's bare id.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.CardDeck

internal object LockedDeckKey : (CardDeck) -> String {
    override fun invoke(deck: CardDeck): String = "locked_${deck.id}"
}
