package com.jalvavik.xt.ui.screens

// Picks the tile that draws from all decks.
internal class PickAllAction(val onPickTile: (String) -> Unit) : () -> Unit {
    /**
     * Always passes the same fixed key ALL_FILTER_ID, whatever the current state.
     */
    override operator fun invoke() { onPickTile(ALL_FILTER_ID) }
}
