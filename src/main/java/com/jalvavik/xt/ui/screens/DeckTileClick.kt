/*
 * Click callback bound to one deck; invoking it passes that deck's id to onPickTile.
 */
package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.CardDeck

internal class DeckTileClick(
    private val onPickTile: (String) -> Unit,
    private val deck: CardDeck
) : () -> Unit {
    override fun invoke() {
        onPickTile(deck.id)
    }
}
