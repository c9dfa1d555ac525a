/*
 * Shows a modal bottom sheet for choosing which deck cards come from, or a cross-deck random mode
 * that is reported as null. DeckSwitcherSheet reads the unlocked and locked decks from the store
 * and builds an ordered list of DeckTile models. It draws each model in a two-column grid through
 * RandomTile or RealDeckTile. A choice goes back only through onPick, and the sheet never
 * dismisses itself, so the caller decides whether to close it with onDismiss. Unlock points and
 * seen-card IDs come from the store's state flow, so the tiles redraw when that state changes.
 */
package com.jalvavik.xt.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvavik.xt.data.AppStore
import com.jalvavik.xt.data.CardDeck
import com.jalvavik.xt.ui.theme.DeckPalette
import com.jalvavik.xt.ui.theme.LocalInk

/**
 * Deck switcher bottom sheet.
 *
 * Grid of deck tiles: "Today's Card" (随机) plus the unlocked decks and up to two locked decks.
 * Tapping the random tile picks null, tapping an unlocked deck picks it; tapping a locked tile does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeckSwitcherSheet(
    store: AppStore,
    deck: CardDeck?,
    onPick: (CardDeck?) -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height instead of
    // stopping at a half-open state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val tokens = LocalInk.current
    // Collecting the flow makes this composable recompose when unlock points or seen cards change.
    // Neither unlockedDecks nor the locked list is remembered, so both are computed again on every
    // recomposition.
    val appState by store.state.collectAsState()
    val unlocked = store.unlockedDecks()
    // Only the first two locked decks in library order are previewed, and the list is empty once
    // everything is unlocked. For example, a library of 8 decks with 3 unlocked yields 1 random
    // tile, 3 unlocked tiles and 2 locked tiles, which is 6 in all.
    val locked = store.library.decks.filter { !store.isUnlocked(it) }.take(2)

    // tile models in order: today's random + unlocked + next locked
    val tiles: List<DeckTile> = buildList {
        // Because the random tile is added first, it always sits in the top-left cell.
        add(DeckTile.Random)
        unlocked.forEach { add(DeckTile.Real(it, unlocked = true)) }
        locked.forEach { add(DeckTile.Real(it, unlocked = false)) }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = tokens.surfaceBase,
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 28.dp)) {
            Text("选个卡组", color = tokens.primary, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            // The counter compares the unlocked count with the full library size, so locked decks
            // beyond the two previewed still count. For example, 3 unlocked decks out of 8 shows 3
            // / 8.
            Text(
                "已解锁 ${unlocked.size} / ${store.library.decks.size}",
                color = tokens.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(14.dp))

            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // The key lambda gives each grid item a stable identity across recompositions. The
                // random tile counts as current only when deck is null. Real tiles compare ids
                // rather than objects, so an equal deck instance still shows as current. Locked
                // tiles are guarded twice: the lambda checks tile.unlocked, and RealDeckTile also
                // disables clickable.
                items(
                    items = tiles,
                    key = { it.key },
                ) { tile ->
                    when (tile) {
                        is DeckTile.Random -> RandomTile(
                            isSelected = deck == null,
                            onClick = { onPick(null) },
                        )
                        is DeckTile.Real -> RealDeckTile(
                            deck = tile.deck,
                            unlocked = tile.unlocked,
                            isSelected = deck?.id == tile.deck.id,
                            unlockPoints = appState.unlockPoints,
                            seenIds = appState.seenCardIds,
                            onClick = { if (tile.unlocked) onPick(tile.deck) },
                        )
                    }
                }
            }
        }
    }
}

/** Random tile — DeckPalette.all gradient, its center symbol, "今天的卡". */
@Composable
private fun RandomTile(isSelected: Boolean, onClick: () -> Unit) {
    // fillMaxWidth plus a 2:3 aspectRatio sizes each tile from its grid cell, so a 150dp-wide cell
    // becomes 225dp tall. Clipping before background and clickable keeps both the gradient and the
    // ripple inside the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(listOf(DeckPalette.all.primary, DeckPalette.all.secondary)),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                DeckPalette.all.centerSymbol,
                contentDescription = null,
                modifier = Modifier.padding(2.dp),
                tint = Color.White,
            )
            Text("今天的卡", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(
                "跨卡组随机",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The spacer sits inside the condition, so tiles that are not selected get no extra
            // gap under the subtitle.
            if (isSelected) {
                Spacer(Modifier.height(4.dp))
                Text("当前", color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** A real-deck grid tile — palette gradient when unlocked, grey + lock when locked. */
@Composable
private fun RealDeckTile(
    deck: CardDeck,
    unlocked: Boolean,
    isSelected: Boolean,
    unlockPoints: Int,
    seenIds: Set<String>,
    onClick: () -> Unit,
) {
    // The palette is looked up by deck id, so a deck keeps the same colors wherever it appears in
    // the grid.
    val palette = DeckPalette.palette(deck.id)
    // Padding is applied after clickable, so the whole tile, margin included, stays the touch
    // target while the content sits inset at the bottom-left.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (unlocked) {
                    Brush.linearGradient(listOf(palette.primary, palette.secondary))
                } else {
                    Brush.linearGradient(listOf(Color(0xFF8E8B91), Color(0xFF5F5C66)))
                },
            )
            .clickable(enabled = unlocked, onClick = onClick)
            .padding(14.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        Column {
            if (unlocked) {
                Text(deck.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                // Only cards of this deck whose id appears in seenIds are counted, and ids seen in
                // other decks are ignored. For example, a 12-card deck with 5 of its ids seen
                // shows 5 / 12.
                val seen = deck.cards.count { it.id in seenIds }
                Text(
                    "$seen / ${deck.cards.size}",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (isSelected) {
                    Spacer(Modifier.height(2.dp))
                    Text("当前", color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            } else {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.padding(2.dp),
                    tint = Color.White,
                )
                Spacer(Modifier.height(4.dp))
                // The remaining count is the deck's unlockShareCount minus the current
                // unlockPoints. For example, a requirement of 5 with 2 points shows 3.
                Text(
                    "再 ${deck.unlockShareCount - unlockPoints} 次",
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
