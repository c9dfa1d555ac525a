package com.jalvavik.xt.ui.screens

/** Default content type for the favourites grid items: every item has no content type. */
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content-type pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
