/*
 * Renders the deck at a grid index as a HomeGridTile. The tile is marked selected when its id
 * equals selectedDeckId, and its clicks are routed through DeckTileClick to onPickTile.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalvavik.xt.data.BackgroundCatalog
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.ui.components.HomeGridTile
import com.jalvavik.xt.ui.components.HomeGridTileKind

internal class DeckItem(
    private val items: List<CardDeck>,
    private val selectedDeckId: String,
    private val onPickTile: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list throws IndexOutOfBoundsException.
        val deck = items[index]
        // The cover is looked up by deck id on each composition.
        val firstCover = BackgroundCatalog.firstCover(deck.id)
        HomeGridTile(
            kind = HomeGridTileKind.Deck(deck, firstCover),
            isSelected = selectedDeckId == deck.id,
            onClick = DeckTileClick(onPickTile, deck),
        )
    }
}
