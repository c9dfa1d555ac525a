/*
 * Function object that maps each CardDeck to its id string.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.CardDeck

internal object DeckIdSelector : (CardDeck) -> String {
    override fun invoke(deck: CardDeck): String = deck.id
}
