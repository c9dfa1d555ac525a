package com.jalvavik.xt.ui.screens

/** Maps a grid slot index to the content type of the card at that position. */
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must exist in items; a null contentType result passes through.
     * The index must lie within the same items list the grid counts.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
