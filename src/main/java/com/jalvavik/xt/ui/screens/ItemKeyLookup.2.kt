package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.JalvaVik

/** Maps a grid slot index to the key of the card at that position. */
class ItemKeyLookup(
    private val key: (JalvaVik) -> Any?,
    private val items: List<JalvaVik>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
