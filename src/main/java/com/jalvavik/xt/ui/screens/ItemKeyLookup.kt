package com.jalvavik.xt.ui.screens

/** Maps a grid slot index to the key of the card at that position. */
class ItemKeyLookup<T, K>(
    private val key: (T) -> K,
    private val items: List<T>
) : (Int) -> K {
    /**
     * Turns a per-item key into index lookup; out-of-range indexes throw.
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): K =
        key(items[index])
}
