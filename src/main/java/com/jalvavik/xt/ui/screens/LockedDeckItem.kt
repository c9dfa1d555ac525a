/*
 * Renders the locked deck at a grid index as a never-selected HomeGridTile with a click that does
 * nothing. The tile gets the shares the deck still lacks, computed against the store's current
 * unlockPoints.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.ui.components.HomeGridTile
import com.jalvavik.xt.ui.components.HomeGridTileKind

internal class LockedDeckItem(
    private val items: List<CardDeck>,
    private val store: AppStore
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val deck = items[index]
        // For example, unlockShareCount 5 with 3 unlockPoints gives 2, while 7 points give -2,
        // which is clamped to 0.
        HomeGridTile(
            // shares still needed to unlock this deck, never below zero
            kind = HomeGridTileKind.Locked(
                (deck.unlockShareCount - store.state.value.unlockPoints).coerceAtLeast(0),
            ),
            isSelected = false,
            onClick = NoOpAction,
        )
    }
}
