package com.jalvavik.xt.ui.screens

private class ItemKeyLookupSecond(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Turns a per-item key into index lookup; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
