/*
 * Represents a tile as either a real deck with an unlocked flag or one shared random tile, each
 * with a string key.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.CardDeck

sealed interface DeckTile {
    val key: String
    data class Real(val deck: CardDeck, val unlocked: Boolean) : DeckTile {
        override val key: String = deck.id
    }
    object Random : DeckTile {
        /**
         * This key stays apart from real tiles only if no deck id equals it.
         */
        override val key: String = "__random__"
    }
}
