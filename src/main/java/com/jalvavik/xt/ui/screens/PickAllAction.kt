package com.jalvavik.xt.ui.screens

// Picks the tile that draws from all decks.
internal class PickAllAction(val onPickTile: (String) -> Unit) : () -> Unit {
    /**
     * Always passes the same fixed key "_all", whatever the current state.
     */
    override operator fun invoke() { onPickTile("_all") }
}
