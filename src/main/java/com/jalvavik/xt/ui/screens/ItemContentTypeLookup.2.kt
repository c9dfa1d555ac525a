package com.jalvavik.xt.ui.screens

import com.jalvavik.xt.data.JalvaVik

/** Maps a grid slot index to the content type of the card at that position. */
class ItemContentTypeLookup(
    private val contentType: (JalvaVik) -> Any?,
    private val items: List<JalvaVik>,
) : (Int) -> Any? {
    /**
     * The index must lie within the same items list the grid counts.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
