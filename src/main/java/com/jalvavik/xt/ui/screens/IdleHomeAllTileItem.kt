package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvavik.xt.ui.components.HomeGridTile
import com.jalvavik.xt.ui.components.HomeGridTileKind

/**
 * Click handler is remembered per onPickTile, so recompositions reuse one PickAllAction until the
 * callback itself changes.
 */
internal class IdleHomeAllTileItem(
    private val selectedDeckId: String,
    private val onPickTile: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        HomeGridTile(
            kind = HomeGridTileKind.AllFilter,
            // ALL_FILTER_ID marks the filter that shows every deck
            isSelected = selectedDeckId == ALL_FILTER_ID,
            onClick = remember(onPickTile) { PickAllAction(onPickTile) },
        )
    }
}
