package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.JalvaVik

/** Content of one favourites grid cell: a [MiniCard] that opens the card's preview when tapped. */
class FavoriteGridItemContent(
    private val items: List<JalvaVik>,
    private val store: AppStore,
    private val preview: MutableState<JalvaVik?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val card = items[i]
        // The tap lambda captures this cell's card, so the preview shows the tapped card; its deck
        // is looked up by deckId.
        MiniCard(card, store.library.deck(card.deckId), onClick = { preview.value = card })
    }
}
