package com.jalvavik.xt.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must exist in items; a null contentType result passes through.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
